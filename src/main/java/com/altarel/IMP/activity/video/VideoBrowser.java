/*
 * A list screen of video files for one category, taken from the launching Intent's "category" and
 * "fullpath" extras. invalidateView runs on every resume and after a delete. It builds a new
 * VideoListAdapter, fills it from DataStore through doInitPlaylist, and wires the list's click and
 * context-menu listeners. Tapping an item or choosing Play starts VideoPlayer with the file path,
 * its position and the list length; Delete removes the file, its DataStore records and its
 * thumbnail; Share passes the path to IMPUtil. A search bar swaps with the title header and sends
 * the typed words to SearchActivity, and usage events go to DLPStatsManager.
 */
package com.altarel.IMP.activity.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.adapter.VideoListAdapter;
import com.altarel.IMP.photo.MediaViewer;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.ArrayList;

public class VideoBrowser extends MediaViewer implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
    private static String TAG = "RP-VideoBrowser";

    /**
     * Replaced on every invalidateView; positions from clicks and context menus index this
     * adapter's playlist.
     */
    private VideoListAdapter mAdapter;

    protected static final int VIDEO_PLAY = 11;
    protected static final int VIDEO_DELETE = 12;
    protected static final int VIDEO_SHARE = 13;
    protected static final int VIDEO_FACEBOOK = 14;

    protected int pos; 
    /**
     * Position of the last video started, sent to VideoPlayer as "currentPosition".
     */
    private int currrentPosition;
    protected int mSelectedVideoID = -1;
    protected String mSelectedVideoTitle = null;
    protected int mSelectedVideoPos = -1;
    protected Cursor mVideosCursor = null;
    private String mCategoryName = null;
    private String mFullPath = null;
    /**
     * Set only when doInitPlaylist finds files, so a reload that finds none keeps the previous
     * count.
     */
    private int videoFileListLength;
    
    private SharedPreferences mPrefs;

    /**
     * First file of the last non-empty load; while no load has found files it is null and Play All
     * starts nothing.
     */
    private FileListItem firstItem;
    
    private View headView = null;
    private TextView topText = null;
    private TextView titleText = null;

    // search
    private RelativeLayout searchLayout;
    /**
     * True while the search bar replaces the header; Back then closes the bar instead of finishing
     * the activity.
     */
    private boolean searchEntryOn = false;
    private EditText searchText;
    /**
     * Mirrors the search field's text through the TextWatcher set in loadSearch.
     */
    private String search_key_words;
    
    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        // This must come first: loadSearch and the findViewById calls below look up views in this
        // layout.
        setContentView(R.layout.tracks_browser);
        // mMediaView is declared in MediaViewer and is cast to ListView wherever it is used.
        mMediaView = (ListView) findViewById(R.id.MediaItemListView);
        topText = (TextView) findViewById(R.id.TopText);
        titleText = (TextView) findViewById(R.id.TitleText);
        headView = findViewById(R.id.secondLevelActivityTitle);
        
        // search
        loadSearch();

        // The category picks which DataStore query doInitPlaylist runs, and the full path decides
        // between internal and external storage.
        mCategoryName = getIntent().getStringExtra("category");
        mFullPath = getIntent().getStringExtra("fullpath");
        Log.d(TAG, "mCategoryName is " + mCategoryName);
        Log.d(TAG, "mFullPath is " + mFullPath);
        topText = (TextView)findViewById(R.id.TopText);
        topText.setText(R.string.video_title);
        titleText.setText(mCategoryName);

    	// Build.VERSION.SDK is a string and is parsed here; on API 14 or later without a hardware
    	// menu key, an on-screen button opens the options menu.
    	if (Integer.parseInt(Build.VERSION.SDK) >= 14 
    			&& !ViewConfiguration.get(this).hasPermanentMenuKey()) {
    		showMenuButton();
    	}
    }
 
    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume");
        // Reloading on each resume picks up files added or deleted while away, then restores the
        // saved list position.
        invalidateView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    	System.gc();
    	Runtime.getRuntime().gc();  
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the search bar if it is open and otherwise finishes; both handled
                // keys return true, and other keys return false without calling super.
                if (searchEntryOn) {
                    toggleSearch();
                } else {
                    finish();
                }
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                toggleSearch();
                return true;
        }
        return false;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_default_menu, menu);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Play All starts VideoPlayer at position 0 with the "playAll" extra; the item is
            // reported handled even when firstItem is null and nothing starts.
            case R.id.playAll: {
                if(firstItem != null ){
                    Intent intent = new Intent(VideoBrowser.this,VideoPlayer.class);
                    String dataPath = firstItem.getPath();
                    intent.putExtra("VideoFile", dataPath);
                    intent.putExtra("videoFileListLength", videoFileListLength);     
                    intent.putExtra("currentPosition", 0);        
                    intent.putExtra("categoryName", mCategoryName);
                    intent.putExtra("playAll", true);
                    startActivity(intent);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateView() {
        // The fresh adapter is filled by doInitPlaylist before setAdapter; when no files are
        // found, doInitData is never called on it.
        mAdapter = new VideoListAdapter(this, (ListView) mMediaView);
        doInitPlaylist(mCategoryName);
        ((ListView)mMediaView).setAdapter(mAdapter);
        ((ListView)mMediaView).setOnItemClickListener(this);
        ((ListView)mMediaView).setOnCreateContextMenuListener(this);
        ((ListView)mMediaView).setFastScrollEnabled(true);
        restoreSavedListPos();
    }

    /*
     *  call the video player when user clicks the item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Playback needs mounted external storage; otherwise only a toast is shown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
     	    Toast.makeText(this, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<FileListItem>  playlists = mAdapter.getPlaylists();
            // The clicked position indexes the adapter's playlist and is kept in currrentPosition
            // for VideoPlayer.
            FileListItem item = playlists.get(position);
            currrentPosition = position;
            Log.d(TAG, "current playing video file is" + item.getPath());
            playVideo(item);
            Log.d(TAG, item.getTopDirName() + " == " + item.getParentPath());
            // report stats to DLP.
            String curPathCategory = FileUtils.getCurDirName(mFullPath);
            if ("DCIM".equalsIgnoreCase(curPathCategory)) {
            	DLPStatsManager.getInstance(this).trackEvent("fpc", 1);
            } else {
            	DLPStatsManager.getInstance(this).trackEvent("fpv", 1);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
        Log.d(TAG,"onCreateContextMenu");
        // These item IDs are the ones matched in onContextItemSelected.
        menu.add(0, VIDEO_PLAY, 0, R.string.play);
        menu.add(0, VIDEO_DELETE, 0, R.string.delete);
        menu.add(0, VIDEO_SHARE, 0, R.string.share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The long-pressed row's position indexes the same adapter playlist that item clicks use.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ArrayList<FileListItem>  playlists = mAdapter.getPlaylists();
        FileListItem fileItem = playlists.get(menuInfo.position);
        switch(item.getItemId()){
            case VIDEO_PLAY:
                currrentPosition = menuInfo.position;
                playVideo(fileItem);       
                // report stats to DLP.
                DLPStatsManager.getInstance(this).trackEvent("pv", 1);
                break;
            // The file is deleted only from the confirmation dialog's positive button.
            case VIDEO_DELETE:
                deleteVideoAlert(fileItem);
                break;
            case VIDEO_SHARE:
                IMPUtil.shareContent(this, fileItem.getPath(), IMPUtil.VideoType);
                // report stats to DLP.
                DLPStatsManager.getInstance(this).trackEvent("sv", 1);
                break; 
            default:
                break;
        }
        return true;
    }

    /**
     * Chooses one of three DataStore queries by comparing the category name, case-insensitively,
     * with string resources: the all-videos title, the my-videos title, or any other name taken as
     * a top directory. It returns true and fills the adapter, firstItem and videoFileListLength
     * only when a non-empty list comes back. It returns false otherwise, including when the path
     * lies on external storage that FileUtils reports absent.
     */
    private boolean doInitPlaylist( String categoryName) {
        ArrayList<FileListItem> videoFileList = null;
    	String extStorePath = IMPUtil.getPref(this, "extSDCardRootPath", null);
    	boolean isExtStore = FileUtils.getExtStoreExist(extStorePath);
        if (getResources().getString(R.string.allvideos).equalsIgnoreCase(categoryName)) {
            if (isExtStore) {
            	videoFileList = DataStore.getInstance(this).getAllSubFileListAtSDRootDir(true); 
            } else {
            	videoFileList = DataStore.getInstance(this).getAllSubFileListAtSDRootDir(false); 
            }
        } else if (getResources().getString(R.string.my_videos).equalsIgnoreCase(categoryName)) {
        	// find out mouted external or internal
            if (extStorePath != null	// config is set, from setting.
            		&& mFullPath.startsWith(extStorePath)) {
            	// Returning here leaves the fresh adapter without data, so the list shows nothing.
            	if (!isExtStore) {
            		return false;
            	}
        		videoFileList =  DataStore.getInstance(this).getFileListAtSDRootDir(extStorePath, true); 
            } else {
        		videoFileList =  DataStore.getInstance(this).getFileListAtSDRootDir(IMPUtil.getExternalStoragePath(), false);
            }
        } else {
            if (extStorePath != null	// config is set, from setting.
            		&& mFullPath.startsWith(extStorePath)) {
            	if (!isExtStore) {
            		return false;
            	}
        		videoFileList =  DataStore.getInstance(this).getFileListAtTopDir(categoryName, true); 
            } else {
        		videoFileList =  DataStore.getInstance(this).getFileListAtTopDir(categoryName, false);
            }
        }
        
        // A null or empty result leaves firstItem and videoFileListLength from the previous load.
        if (videoFileList != null && videoFileList.size() > 0) {
            firstItem = videoFileList.get(0);
            videoFileListLength = videoFileList.size();
            mAdapter.doInitData(videoFileList);
            return true;
        }
        return false;
    }

    private void deleteVideoAlert(final  FileListItem curItem) {
        final AlertDialog deleteConfirmDlg = new AlertDialog.Builder(this).create();
        // The dialog title is the file name without its extension; Cancel only dismisses the
        // dialog.
        deleteConfirmDlg.setTitle(FileUtils.trimExtension(curItem.getName()));
        deleteConfirmDlg
                .setMessage(getString(R.string.video_delete_alert));
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideoFile(curItem);
                        // deleteVideoFile already reloads through updateUI; invalidateView then
                        // builds a new adapter and restores the list position.
                        invalidateView();
                        VideoMainActivity.mRefresh = true;
                    }
                });
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        deleteConfirmDlg.show();
    }
    
    private void toggleSearch() {
        // Each toggle clears the text; opening hides the header, and closing restores it and hides
        // the soft keyboard.
        searchEntryOn = !searchEntryOn;
        searchText.getEditableText().clear();
        if (searchEntryOn) {
            searchLayout.setVisibility(View.VISIBLE);
            headView.setVisibility(View.GONE);
        } else {
            headView.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
        }
    }
    
    /**
     * Wires the search views of the current layout: the search button toggles the bar, the query
     * button and the Enter key launch the search, the cancel button clears the text, and a
     * TextWatcher keeps search_key_words in step with the field.
     */
    private void loadSearch() {
        Button searchButton = (Button) findViewById(R.id.btn_search);
        searchLayout = (RelativeLayout) findViewById(R.id.screen_search_layout_tb2);
        Button searchCancelButton = (Button) findViewById(R.id.title_13_btn_1x1);
        Button searchQueryButton = (Button) findViewById(R.id.title_13_imgbtn_1x2);
        searchText = (EditText) findViewById(R.id.title_13_inputfield_1x1);      
        
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
               toggleSearch();
            }
        });

        searchQueryButton.setVisibility(View.VISIBLE);      
        searchQueryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    startSearchActivity();
            }
        });
        
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    searchText.getEditableText().clear();
            }
        });
        
        searchText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down Enter is handled; startSearchActivity returns false, so the event
                // is not consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            return startSearchActivity();
                    }
                }
                return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            public void afterTextChanged(Editable s) {
                search_key_words = s.toString();
            }
        });

    }
    
    private boolean startSearchActivity() {
        // Blank or whitespace-only text starts nothing. Otherwise the words go as the "query"
        // extra, the field is reset to null and the bar closes. Clearing the text in toggleSearch
        // fires afterTextChanged, which sets search_key_words to an empty string again.
        if ( (search_key_words != null  && !search_key_words.trim().equals("")) ) {
            Intent intent = new Intent();
            intent.setClass(this, SearchActivity.class);
            intent.putExtra("query", search_key_words);
            startActivity(intent);
            search_key_words = null;
            toggleSearch();
        }
        return false;
    }
    
    /**
     * Callers set currrentPosition before calling this; unlike Play All, no "playAll" extra is
     * sent.
     */
    private void playVideo(FileListItem item) {
        Intent intent = new Intent(VideoBrowser.this,VideoPlayer.class);
        String dataPath = item.getPath();
        intent.putExtra("VideoFile", dataPath);
        intent.putExtra("currentPosition", currrentPosition);
        intent.putExtra("videoFileListLength", videoFileListLength);
        intent.putExtra("categoryName", mCategoryName);
        startActivity(intent);   
    }

    private void deleteVideoFile(FileListItem curItem) {
        String path = curItem.getPath();
     
        if (path == null) {
            Toast.makeText(this, getString(R.string.video_delete_toast,
                    curItem.getName()), Toast.LENGTH_SHORT).show();
        }
        // On success the list record is removed, the thumbnail file and its record are removed,
        // the list reloads, and "dv" is tracked; on failure only a toast is shown.
        boolean isSuccess = FileUtils.deleteFile(path);
        if (isSuccess) {
            DataStore.getInstance(this).delFileListItem(path);
            // The thumbnail is looked up by the video path, so this must run before
            // delThumbnailItem drops that record.
            String thumbnailPath = DataStore.getInstance(this).getThumbnailByPath(path);
            if (thumbnailPath != null)
                FileUtils.deleteFile(thumbnailPath);
            DataStore.getInstance(this).delThumbnailItem(path);
            updateUI();
            Toast.makeText(this, getString(R.string.video_delete_toast,
                    curItem.getName()), Toast.LENGTH_SHORT).show();
            // report stats to DLP.
            DLPStatsManager.getInstance(this).trackEvent("dv", 1);
        } else {
            Toast.makeText(this, R.string.meta_artwork_dialog_title,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refills the current adapter in place and notifies the list; mAdapter is not replaced here.
     */
    private void updateUI() {
        doInitPlaylist(mCategoryName);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the on-screen menu button if the layout has one, and moves the search button to sit
     * left of it; passing 0 to addRule removes the ALIGN_PARENT_RIGHT rule.
     */
    private  void  showMenuButton() {
        Button menuButton = (Button) findViewById(R.id.btn_menu);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        }
        Button searchButton = (Button) findViewById(R.id.btn_search);
        if (searchButton != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
            params.rightMargin = 0;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
            searchButton.setLayoutParams(params);
        }
    }
}
