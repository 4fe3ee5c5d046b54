/*
 * Shows the device's videos from MediaStore in an expandable list. The list has an all-videos
 * group (present only when it has rows), a separator and one group per category, and is rebuilt
 * from fresh cursors whenever the SD card, network or media state changes. Startup and the
 * SD/network callbacks each pick one of three screens: the video list, the list with a placeholder
 * group appended, or a NoSDCardView. A background task fills empty CATEGORY values from each
 * file's top folder and then rebuilds the list. Group cursors are tracked both in the group models
 * and in `cursors`, and are closed whenever groups are cleared. A context menu on a video row
 * plays or deletes it, and two Handlers refresh the adapter or show media-scan progress.
 */
package com.altarel.IMP.activity.video;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.GeneralSettings;
import com.altarel.IMP.activity.NoSDCardView;
import com.altarel.IMP.activity.core.IMPTabActivity;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.adapter.CommonVideoExListAdapter;
import com.altarel.IMP.model.VideoChildrenModel;
import com.altarel.IMP.model.VideoGroupModel;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.ReportingManager;
import com.altarel.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VideoListView extends IMPTabActivity {

    private static final String TAG = "RP-VideoMainActivity";
    /**
     * Created once in onCreate and reused by every rebuild; only its adapter is swapped.
     */
    private IMPVideoView elv = null;
    /**
     * Replaced on every rebuild and null until the first one, which is why the handlers check it.
     */
    CommonVideoExListAdapter mVideoAdapter;
    /**
     * Message codes acted on by VideoHandler: 0 refreshes the adapter and 1 shows a toast.
     */
    public static final int VIDEO_ADAPTOR_DATASET_CHANGED = 0;
    public static final int GENERATING_THUMBNAILS = 1;
    /**
     * Acts on messages only while mIsForeground is true; see VideoHandler.
     */
    final Handler mHandler = new VideoHandler();
    /**
     * Must stay in the same order as the adapter's groups, because onGroupClick looks groups up
     * here by position.
     */
    private List<VideoGroupModel> mVideoGroupList;
    /**
     * Every group cursor is added here; onResume requeries them all and onDestroy closes the rest.
     */
    private List<Cursor> cursors = new ArrayList<Cursor> ();
    private Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * Set by initAllVideosCursor and stay -1 until it finds a cursor. playVideo uses them on
     * category cursors too, which works because every video query uses mProjection and so gets the
     * same column order.
     */
    private int mDataColumnIndex = -1;
    private int mIdColumnIndex = -1;
    /**
     * Uses value 2, next to the public codes 0 and 1 handled by the same VideoHandler.
     */
    private static final int MOBITV_SEARCHING = 2;
    /**
     * Shared by the all-videos and per-category queries, so the cached column indices fit both.
     */
    private String[] mProjection = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.CATEGORY,
            MediaStore.Video.VideoColumns.DATA
    };
    private Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * mIsForeground gates VideoHandler; mDestroyed stops the categorizing task from rebuilding a
     * destroyed activity.
     */
    private boolean mIsForeground=true;
    private boolean mDestroyed=false;
    /**
     * Item ids for the Play and Delete entries of the row context menu.
     */
    private final int VIDEO_PLAY = 11;
    private final int VIDEO_DELETE = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Run first so the column indices are set before any rebuild; the cursor it returns stays
        // managed by the activity.
        initAllVideosCursor();

        elv = new IMPVideoView(this);
        // A cache color hint of 0 marks the list background as transparent.
        elv.setCacheColorHint(0);

        Log.v(TAG, "Video MAIN;");
        // One delayed refresh after 1 s; VideoHandler ignores it if the activity has gone to the
        // background by then.
        mHandler.sendEmptyMessageDelayed(MOBITV_SEARCHING, 1000);

        // With a card mounted: known videos lead to the list plus background categorizing; no
        // videos but a network leads to the list with a no-video placeholder; otherwise a
        // NoSDCardView is shown.
        if ( isSDMounted() )
        {
           DataStore dataStore = DataStore.getInstance(getApplicationContext());

           if  ( dataStore.hasVideoFiles() )
           {
               reloadView();
               new CheckViedoCategoryTask().execute();
           }
           else if ( isNetworkConnected() )
           {
               // getVideoGroups still yields the separator and any category groups; the
               // placeholder is appended after them.
               List<VideoGroupModel> list=getVideoGroups();
               list.add(noVideoView());
               mVideoAdapter = new CommonVideoExListAdapter(this, list);
               elv.setAdapter(mVideoAdapter);
               restartViewStack(elv);
           }
           else
           {
               NoSDCardView nsv = new NoSDCardView(this, getString(R.string.no_video));
               restartViewStack(nsv);
           }

           // The context menu is registered only on this branch; onDestroy unregisters it whenever
           // elv exists.
           registerForContextMenu(elv);
        }
        else
        {
            onSDCardUnmounted();
        }

        // The page view is reported on every branch.
        ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/videoBrowser");
   }

    @Override
    protected void onResume ()
    {
        super.onResume();

        Log.d(TAG, "onResume");

        mIsForeground = true;
        checkNetworkConnectivity();
        checkSDCardStateWithChangeActions();

        // Refreshes every tracked group cursor so counts and rows reflect media changes made while
        // paused.
        for ( Cursor c : cursors) {c.requery();}
    }

    @Override
    public void onPause ()
    {
    	Log.d(TAG, "onPause");
        // From here on VideoHandler drops incoming messages until onResume.
        mIsForeground = false;

        super.onPause();
    }

    /**
     * Follows the same three branches as onCreate, but does not start categorizing or register the
     * context menu.
     */
    protected void onSDCardMounted()
    {
        super.onSDCardMounted();
        if  (DataStore.getInstance(getApplicationContext()).hasVideoFiles() )
        {
            reloadView();
        }
        else if ( isNetworkConnected() )
        {
            List<VideoGroupModel> list=getVideoGroups();
            list.add(noVideoView());
            mVideoAdapter = new CommonVideoExListAdapter(this, list);
            elv.setAdapter(mVideoAdapter);
            restartViewStack(elv);
        }
        else {
            NoSDCardView nsv = new NoSDCardView(this, getString(R.string.no_video));
            restartViewStack(nsv);
        }
    }

    /**
     * With a network the list stays, showing a no-SD placeholder group; without one the whole view
     * is replaced.
     */
    protected void onSDCardUnmounted()
    {
        super.onSDCardUnmounted();

        if ( isNetworkConnected() ) {
            noSDwithNetwork();
        } else {
            noSDnoNetwork();
        }
    }

    /**
     * Acts only when no card is mounted; with a card the current list is left as it is.
     */
    protected void onNetworkConnected()
    {
        super.onNetworkConnected();
        if ( !isSDMounted())
        {
            noSDwithNetwork();
        }
    }

    protected void onNetworkDisconnected()
    {
        super.onNetworkDisconnected();
        if ( !isSDMounted())
        {
            noSDnoNetwork();
        }
    }

    /**
     * For each group that owns a cursor, the cursor is detached from activity management before
     * closing, so the activity never requeries or closes it again. It is then dropped from
     * `cursors` so onResume and onDestroy skip it. Separator and placeholder groups have no cursor
     * and are skipped; the group list itself is left intact.
     */
    private void stopManagingAllCursors()
    {
    	if (mVideoGroupList != null)
    	{
    		for(VideoGroupModel vgm:mVideoGroupList){
    			Cursor c = vgm.getCursor();
    			if(c!=null) {
    				stopManagingCursor(c);
    				c.close();
    				cursors.remove(c);
    			}
    		}
    	}
    }
	/**
	 * Releases the current cursors, rebuilds the groups from MediaStore and appends the no-SD
	 * placeholder as the last group.
	 */
	private void noSDwithNetwork()
	{
        stopManagingAllCursors();
		List<VideoGroupModel> list=getVideoGroups();
		list.add(noSDCardView());
		mVideoAdapter = new CommonVideoExListAdapter(this, list);
		elv.setAdapter(mVideoAdapter);
       	restartViewStack(elv);
	}

	private void noSDnoNetwork()
	{
        NoSDCardView nsv = new NoSDCardView(this, getString(R.string.no_sdcard_video));
        restartViewStack(nsv);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
         // The list is built with setSaveEnabled(false), so its checked position is saved here
         // instead.
         if (elv!=null && outState != null)
            outState.putInt("highlightedItem", elv.getCheckedItemPosition());
		super.onSaveInstanceState(outState);
	}

    /**
     * Queries all external videos sorted by upper(TITLE), which makes the order case-insensitive.
     * A null cursor leaves the cached indices unchanged.
     */
    private Cursor initAllVideosCursor() {
        Cursor c = managedQuery(mVideoUri, mProjection, null, null,"upper("+MediaStore.Video.VideoColumns.TITLE+")");
        if(c != null) {
        	mDataColumnIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            mIdColumnIndex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
        }
        return c;
	}

	/**
	 * Builds the groups in order: all-videos (only if it has rows), the separator, then one group
	 * per non-null category. The same list object is stored in mVideoGroupList and returned, so a
	 * placeholder appended by a caller also lands there and group positions stay aligned with
	 * onGroupClick.
	 */
	private List<VideoGroupModel> getVideoGroups()
	{
        Log.d(TAG, "Start getVideoGroups");
        // Old groups are cleared and their cursors closed before new cursors are opened.
        if(mVideoGroupList != null) {
        	clearVideoGroupList();
        }
		List<VideoGroupModel> list = new ArrayList<VideoGroupModel>();

		Log.d(TAG, "\t1. All Videos group");

		VideoGroupModel vgm = new VideoGroupModel();
		Cursor c = initAllVideosCursor();

		// An empty result makes no group, so the list then starts with the separator.
		if ( c != null && (c.getCount()>0) )
		{
            cursors.add(c);
			vgm.setCursor(c);
			vgm.setGroupName(getResources().getString(R.string.allvideos));
			vgm.setGroupExtText(String.valueOf(c.getCount()));
			// Icons are decoded again on each rebuild; clearVideoGroupList frees them through
			// clearGroupIcon.
			vgm.setGroupIcon(BitmapFactory.decodeResource(getResources(), R.drawable.video_default_icon));
			list.add(vgm);
		}

		list.add(UserVideosSeparator());
		Log.d(TAG, "\t5. User video groups");

		List<String> categories = getVideoCategories();
		if(categories!=null) {
		    for (String category: categories) {
                if(category!=null) {
                    vgm = buildVideoGroup(category);
                    if(vgm!= null) {
                        list.add(vgm);
                    }
                }
			}
		}
		mVideoGroupList = list;
		Log.d(TAG, "End getVideoGroups");
		return list;
    }

    /**
     * Returns distinct categories, using a projection prefixed with DISTINCT, or null if the query
     * fails. The camcorder name is moved to the front and the unknown name to the end; the rest
     * keep upper() order. Example: rows Movies, camcorder, Music and unknown give [camcorder,
     * Movies, Music, unknown]. A NULL category is added as null and later skipped by
     * getVideoGroups.
     */
    private List<String> getVideoCategories() {
        Log.d(TAG, "\t\tgetVideoCategories");
        List<String> categories = null;
        String[] projection = {"DISTINCT " + MediaStore.Video.VideoColumns.CATEGORY};
        Cursor c = managedQuery(video_uri, projection, null, null, "upper("+MediaStore.Video.VideoColumns.CATEGORY+")");
        if(c != null) {
            categories = new ArrayList<String>(); 
            boolean hasUnknown = false;
            int index = c.getColumnIndex(MediaStore.Video.VideoColumns.CATEGORY);
            String camcorder = getResources().getString(R.string.camcorder);
            String unknown = getResources().getString(R.string.unknown);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run.
            c.moveToFirst();
            while(!c.isAfterLast()) {
                String category = c.getString(index);
                if(camcorder.equals(category)) {
                    categories.add(0 , category);
                } else if(unknown.equals(category)) {
                    hasUnknown = true;
                } else {
                    categories.add(category);
                }
                c.moveToNext();
            }
            if(hasUnknown) {
                categories.add(getResources().getString(R.string.unknown));
            }
            // The cursor came from managedQuery, so it is detached from the activity before being
            // closed.
            stopManagingCursor(c);
            c.close();
        }
        return categories;
    }

    /**
     * Runs on the AsyncTask thread. It selects rows whose CATEGORY is NULL, derives a name from
     * the path segment under the storage root, and writes it back row by row with an update keyed
     * on _ID. The plain, unmanaged query is closed here.
     */
    private void checkVideoCategory()
    {
        Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.CATEGORY,
                MediaStore.Video.VideoColumns.DATA
        };

        StringBuffer whereClause = new StringBuffer(MediaStore.Video.VideoColumns.CATEGORY);
        whereClause.append(" ISNULL");

        Log.d(TAG, "Start categorizing videos");

        Cursor c = getContentResolver().query(video_uri, projection,whereClause.toString(),null,null);

        if(c != null) {
            int dataIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            int idIndex = c.getColumnIndex(MediaStore.Video.VideoColumns._ID);
            c.moveToFirst();
            while(!c.isAfterLast()) {
                String category;
                String data= c.getString(dataIndex);
                String id= c.getString(idIndex);
                // The name is the path segment after the storage root, as in MediaScannerService:
                // with the root "/mnt/sdcard", "/mnt/sdcard/Movies/clip.mp4" gives "Movies".
                int indexOffset=Environment.getExternalStorageDirectory().getPath().length() + 1;
                // The slash is searched from just past the root. With root "/mnt/sdcard" the
                // offset is 12; "/mnt/sdcard/clip.mp4" has no later slash, so it becomes unknown.
                // "/mnt/sdcard/DCIM/Camera/a.mp4" gives substring(12,16) = "DCIM", which is mapped
                // to the camcorder name in any letter case.
                int end=data.indexOf('/',indexOffset);
                if(-1==end) {
                    category=getResources().getString(R.string.unknown);
                }
                else {
                    category=data.substring(indexOffset, end);
                    if(category.equalsIgnoreCase("DCIM")) {
                        category=getResources().getString(R.string.camcorder);    
                    }
                }
                // Each row is updated on its own through an _ID equality clause.
                StringBuffer where = new StringBuffer(MediaStore.Video.VideoColumns._ID);
                where.append(" = ");
                where.append(id);                
                ContentValues categoryValue = new ContentValues();
                categoryValue.put(MediaStore.Video.VideoColumns.CATEGORY, category);
                getContentResolver().update(video_uri,  categoryValue, where.toString(), null);
                c.moveToNext();
            }
            c.close();
        }
        Log.d(TAG, "Done categorizing videos");
    }    
    
	/**
	 * Always returns a group. If the query fails, the group has no cursor, name or icon. The
	 * unknown category is shown under the my_videos name, and the row count, possibly 0, becomes
	 * the extra text.
	 */
	private VideoGroupModel buildVideoGroup(String category)
	{
        Log.d(TAG, "\t\tbuildVideoGroup:"+category);
		VideoGroupModel vgm= new VideoGroupModel();

		Cursor c = initVideoCategoryCursor(category);
		if (c != null)
		{
            cursors.add(c);
			vgm.setCursor(c);
			if ( category.equals(getResources().getString(R.string.unknown)) )
			{
				vgm.setGroupName(getResources().getString(R.string.my_videos));
			}
			else
			{
				vgm.setGroupName(category);
			}
			vgm.setGroupExtText(String.valueOf(c.getCount()));
			vgm.setGroupIcon(BitmapFactory.decodeResource(getResources(), R.drawable.folder_up_icon_norm));
		}
		return vgm;
	}

    private Bitmap getFirstChildThumbnailFromCursor(Cursor c)
    {
        Bitmap b = null;
        if(c != null && c.getCount()>0)
        {
	        c.moveToFirst();
	        String videoPath = c.getString(mDataColumnIndex);
            DataStore dataStore = DataStore.getInstance(this);
            b=dataStore.getOrCreateVideoThumbnail(videoPath);
        }

        return b;
    }

	/**
	 * Matches rows whose CATEGORY equals the category, escaped by DataStore.escapeSQL and wrapped
	 * in single quotes. It uses the shared projection and the same title order as the all-videos
	 * cursor.
	 */
	private Cursor initVideoCategoryCursor(String category)
	{
        StringBuffer where = new StringBuffer(MediaStore.Video.VideoColumns.CATEGORY);
        where.append(" = '");
        where.append(DataStore.escapeSQL(category));
        where.append("'");

        return managedQuery(mVideoUri, mProjection, where.toString(), null,"upper("+MediaStore.Video.VideoColumns.TITLE+")");
	}

	/**
	 * A name-only group with no cursor; it marks where the category groups begin.
	 */
	private VideoGroupModel UserVideosSeparator()
	{
		VideoGroupModel vgm= new VideoGroupModel();
		vgm.setGroupName(getResources().getString(R.string.videos_by_folder));
		return vgm;
	}

	/**
	 * Placeholder groups carry only a name and no cursor, like the separator.
	 */
	private VideoGroupModel noSDCardView()
	{
		VideoGroupModel vgm= new VideoGroupModel();
		vgm.setGroupName(getResources().getString(R.string.no_sdcard_video));
		return vgm;
	}

	private VideoGroupModel noVideoView()
	{
		VideoGroupModel vgm= new VideoGroupModel();
		vgm.setGroupName(getResources().getString(R.string.no_video));
		return vgm;
	}

    /**
     * Adds Play and Delete only for child rows whose cursor has rows, titled with that row's
     * TITLE. If the menu info is not an expandable-list info, it returns without calling super.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        ExpandableListView.ExpandableListContextMenuInfo mi;

        try {
        	mi = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;

        } catch (ClassCastException e) {
            Log.e(TAG, "Exception: "+ "onCreateContextMenu " + e.getMessage());
            return;
        }

        int itemtype = ExpandableListView.getPackedPositionType(mi.packedPosition);
        int gpos = ExpandableListView.getPackedPositionGroup(mi.packedPosition);
        int cpos = ExpandableListView.getPackedPositionChild(mi.packedPosition);


    		if(itemtype==ExpandableListView.PACKED_POSITION_TYPE_CHILD)
    		{

    			if ( mVideoAdapter != null )
    			{
    					// The adapter's child is read as a Cursor, and its current row supplies
    					// the header title.
    					Cursor cursor = (Cursor) mVideoAdapter.getChild(gpos, cpos);
    					if(cursor != null && cursor.getCount() > 0){
	    			        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE)));
	    			        menu.add(0, VIDEO_PLAY, 0,  R.string.play);
	    			        menu.add(0, VIDEO_DELETE, 0,  R.string.delete);
    					}
    			}
    		}

       	super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Resolves the same child cursor as onCreateContextMenu, then runs Play or Delete; other ids
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

		ExpandableListView.ExpandableListContextMenuInfo info;
		// Handle item selection
		try{
		         info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		}catch(ClassCastException e){
		         android.util.Log.e(TAG,"bad menuInfo",e);
		         return false;
		}

		int gpos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int cpos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		Cursor cursor = (Cursor) mVideoAdapter.getChild(gpos, cpos);
		boolean consumed=false;

        switch (item.getItemId()) {
            case VIDEO_PLAY:
            {
                playVideo(cursor, gpos, cpos);
                consumed=true;
                break;
            }
            case VIDEO_DELETE:
            {
            	// The id and title are read now, so the dialog no longer needs the cursor, which
            	// reloadView will close.
            	deleteVideoAlert(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)),
            			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)), gpos);
                consumed=true;
                break;
            }
            default:
            {
                consumed=super.onContextItemSelected(item);
                break;
            }
        }
        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general_setting_menu, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    /**
     * Always shows the menu as inflated, without calling the superclass.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
       boolean consumed=false;
       switch (item.getItemId()) {
            case R.id.general_settings: {
                Intent intent = new Intent(getApplication(), GeneralSettings.class);
                startActivity(intent);
                consumed=true;
                break;
            }
            default: {
                consumed=super.onOptionsItemSelected(item);
                break;
            }
        }
        return consumed;
    }

    /**
     * mDestroyed stops a pending categorizing task from rebuilding. Group cursors are closed
     * through clearVideoGroupList, then any still tracked are closed and the list emptied.
     */
    public void onDestroy()
    {
    	super.onDestroy();
        mDestroyed = true;

        clearVideoGroupList();
        if(elv!=null) {
            unregisterForContextMenu(elv);
        }
        for (Cursor c : cursors) {
            c.close();
        }
        cursors.clear();
    }

    public void onStop()
    {
    	super.onStop();
    }

    /**
     * Builds a new adapter over freshly queried groups and puts elv back as the only view. It is
     * used after startup, mount, delete, scans and categorizing.
     */
    private void reloadView()
    {
        Log.d(TAG, "reloadView()");
    	mVideoAdapter = new CommonVideoExListAdapter(this, getVideoGroups());
    	elv.setAdapter(mVideoAdapter);
       	restartViewStack(elv);
    }

    /**
     * Starts VideoPlayer with the current row's path URI-encoded except for slashes, every _ID of
     * the group in cursor order, and cpos as the index into that list. Example: a group with ids
     * 7, 3, 9 and the second row tapped sends videoList [7,3,9] and position 1.
     */
    private void playVideo(Cursor c, int gpos, int cpos)
    {
        Intent intent = new Intent(this, VideoPlayer.class);

        // The path is read before the id loop moves the cursor away from the tapped row.
        String dataPath = c.getString(mDataColumnIndex);
        if (dataPath != null)
        	dataPath = Uri.encode(dataPath,"/");

        intent.putExtra("VideoFile", dataPath);

        // Pass list of current videos
        int[] list = new int[c.getCount()];
        int i = 0;
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	list[i++] = c.getInt(mIdColumnIndex);
        	c.moveToNext();
        }
        intent.putExtra("videoList", list);
        intent.putExtra("position", cpos);
        startActivity(intent);

    }

	/**
	 * Closes group cursors, frees icons, empties child lists and the group list, then sets it to
	 * null so the next getVideoGroups starts fresh.
	 */
	private void clearVideoGroupList()
	{
		Log.v(TAG, "clearVideoGroupList");
        if (mVideoGroupList!=null)
        {
        	stopManagingAllCursors();
        	for( VideoGroupModel vgm : mVideoGroupList)
        	{
        		vgm.clearGroupIcon();
                  if (vgm.hasChildren()) {
                    List<VideoChildrenModel> vcmList=vgm.getChildren();
                    if (vcmList!=null) vcmList.clear();
                  }
            }
            mVideoGroupList.clear();
        }
        mVideoGroupList=null;
	}

	/**
	 * Asks for confirmation before deleting. Cancel only closes the dialog. Delete removes the
	 * video through DataStore, shows a toast and rebuilds the list.
	 */
	private void deleteVideoAlert(final int id, final String title, final int groupPosition)
    {
    	AlertDialog deleteConfirmDlg= new AlertDialog.Builder(this).create();
    	deleteConfirmDlg.setTitle(title);
    	deleteConfirmDlg.setMessage(getString(R.string.video_delete_alert));
    	deleteConfirmDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "Delete "+id+": "+title);
				DataStore.getInstance(VideoListView.this).deleteVideo(id);
				Toast.makeText(VideoListView.this, getString(R.string.video_delete_toast, title), Toast.LENGTH_SHORT).show();
				// The child count is taken from the old adapter before reloadView replaces it. A
				// count above 1 means rows remain, so the group is reopened; for example 3 becomes
				// 2 rows, expanded, while 1 leaves the group collapsed.
				int mChildrenCount = mVideoAdapter.getChildrenCount(groupPosition);
				reloadView();
				if(mChildrenCount>1){
					elv.expandGroup(groupPosition);
					elv.setSelection(groupPosition);
			   }
			}
		});
    	deleteConfirmDlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    	deleteConfirmDlg.show();
    }

    /**
     * Categorizes on a worker thread, then rebuilds the list on the UI thread unless the activity
     * was destroyed meanwhile.
     */
    private class CheckViedoCategoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            checkVideoCategory();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (!mDestroyed) reloadView();
        }
        
    }

  	/**
  	 * The list used as a view-stack child. Of its ViewAnimatorChild methods only setTitleBar does
  	 * anything; the menu and destroy hooks do nothing.
  	 */
  	private class IMPVideoView extends ExpandableListView implements ViewAnimatorChild {

		public IMPVideoView(Context context) {
			super(context);
	        initView();
		}

        public void initView()
        {
            // The list keeps no saved state of its own; onSaveInstanceState stores the checked
            // position instead.
            setSaveEnabled(false);
            setGroupIndicator(null);
            setFastScrollEnabled(true);


		setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
		            	// Looks groups up in mVideoGroupList by position. Only cursor-less groups
		            	// whose name matches a resource string launch another app, and matches()
		            	// treats that string as a regex. Returning false keeps the normal expand
		            	// and collapse.
		            	VideoGroupModel vgm=mVideoGroupList.get(groupPosition);
		            	if(vgm.getCursor()==null && vgm.getGroupName().matches(getResources().getString(R.string.youtube)))
		            	{
		            		// YouTube by component name
		            		Intent youtube = new Intent();
		            		// Opens an external app through an explicit component with
		            		// ACTION_VIEW.
		            		ComponentName comp=new ComponentName("com.google.android.youtube",
		            				"com.google.android.youtube.HomeActivity");
		            		youtube.setComponent(comp);
		            		youtube.setAction(Intent.ACTION_VIEW);
		            		startActivity(youtube);
		            	}
		            	else if(vgm.getCursor()==null && vgm.getGroupName().matches(getResources().getString(R.string.blockbuster)))
		            	{
		            		// Opens a custom-scheme URI; if no app handles it, the exception is
		            		// swallowed and the click does nothing more.
		            		try {
		            			Intent bb = new Intent(Intent.ACTION_VIEW);
		            			String uri = "bbapp://";
		            			bb.setData(Uri.parse(uri));
		            			startActivity(bb);
		            		} catch (ActivityNotFoundException e) {
		            		}
		            	}
					return false;
				}});
        }

    	/**
    	 * Sets the activity's title bar to the video title string.
    	 */
    	public void setTitleBar() {
    		VideoListView.this.setTitleBar(R.string.video_title);
    	}

    	public void onCreateContextMenu(ContextMenu menu, View v,
    			ContextMenu.ContextMenuInfo menuInfo) {
		}

    	public void destroyView() {
		}

    	public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		}

    	public boolean onOptionsItemSelected(MenuItem item) {
    		return false;
		}

	public boolean onContextItemSelected(MenuItem item) {
    		return false;
		}
	}

	/**
	 * MEDIA_SCANNING shows a progress dialog; MEDIA_SCANNED dismisses it and rebuilds the screen
	 * for the current SD and network state.
	 */
	private final int MEDIA_SCANNING = 1;
    private final int MEDIA_SCANNED = 2;
    private ProgressDialog mProgressDialog = null;
    private Handler mMediaScanHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
        	switch (msg.what)
        	{
            	case MEDIA_SCANNING:
                	// Created only once, so repeated scanning messages show the same dialog.
                	if(mProgressDialog == null)
                	{
                		mProgressDialog = new ProgressDialog(VideoListView.this);
                		mProgressDialog.setMessage(VideoListView.this.getResources().getString(R.string.media_scanning));
                		mProgressDialog.setIndeterminate(true);
                		mProgressDialog.setCancelable(true);
                	}
                	mProgressDialog.show();
                	break;

            	case MEDIA_SCANNED:
                	if(mProgressDialog != null)
                	{
                		mProgressDialog.dismiss();
                		mProgressDialog = null;
                	}
                	// A missing card leads to the no-SD list or a NoSDCardView depending on the
                	// network; a mounted card always leads to reloadView.
                	if(isNetworkConnected())
                	{
                		if(!isSDMounted()) {
                			noSDwithNetwork();
                		} else {
                			reloadView();
                		}
                	}
                     	else
                	{
                		if(!isSDMounted()) {
                			noSDnoNetwork();
                		} else {
                			reloadView();
                		}
                	}
                	break;
                default:
            }
        }
    };

    /**
     * Drops every message that arrives while the activity is in the background, without queuing it
     * again, and passes each message to the base class either way.
     */
    class VideoHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.d(TAG, "VideoHandler received a message:" + msg +" while in " + (mIsForeground?"front":"back"));
            if(mIsForeground) {
               
                switch (msg.what)
                {
                    case VIDEO_ADAPTOR_DATASET_CHANGED:
                    {
                        if (mVideoAdapter!=null) 
                           mVideoAdapter.notifyDataSetChanged();                
                        break;
                    }
                    case GENERATING_THUMBNAILS:
                    {
                       Toast.makeText(VideoListView.this, R.string.generating_thumbnails, Toast.LENGTH_LONG).show();
                       break;
                    }
                    case MOBITV_SEARCHING:
                    {
                       // Redraws the visible rows and makes the adapter report its data again.
                       elv.invalidateViews();
                       if(mVideoAdapter!=null) 
                          mVideoAdapter.notifyDataSetChanged();     
                       break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    }
}
