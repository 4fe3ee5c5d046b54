/*
 * Shows a full-screen dialog for browsing folders under the base storage path
 * DataStore.EXTERNAL_STORAGE_DIR and choosing media folders. Each location is held as
 * mParentFolder plus mCurrentFolder, and each row name is a last path segment with its leading
 * slash, so joining the three gives a full path. Media type 0 is single choice and stores the
 * chosen folder in a shared preference. Types 1 and 2 are multiple choice and keep in-memory sets
 * of imported and blocked folders, read from and written back to DataStore. getDialog must run
 * before switchToFolder, because it finds the views that the navigation and list code use.
 */
package com.altarel.RealPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Set;

/** 
 * This class is responsible for launching the FolderBrowser Dialog used for
 * selecting media folders.  
 *  
 */
public class FolderBrowser
{

	private static final String TAG = "RP-FolderBrowser";
	/**
	 * Base storage folder. The up button never goes above it, and the root listing shows only this
	 * folder, as a single row.
	 */
	private static final String defFolder = DataStore.EXTERNAL_STORAGE_DIR;
	
	private TextView	mFolderPath;
	private ListView	mFolderListView;
	private ArrayAdapter<String> mFolderAdapter;
	/**
	 * Row names of the current listing, each a final segment with its leading slash, such as
	 * /Music. The adapter, the long tap listener and the positive button all index it by list
	 * position.
	 */
	private String[]	fileNames;
	private ImageButton upFolderButton;
	private ImageButton upFolderButtonGrayed;
	/**
	 * Path up to, but not including, the displayed folder. It is empty when the displayed folder
	 * sits directly under the file system root.
	 */
	private String	mParentFolder		= "";
	/**
	 * Last segment of the displayed folder with its leading slash, so mParentFolder +
	 * mCurrentFolder is the folder whose contents are listed.
	 */
	private String	mCurrentFolder		= "";
	/**
	 * For type 0 it holds the saved folder's last segment (with slash) while a saved choice is
	 * restored, but a row tap stores a full path here instead.
	 */
	private String	mSelectedFolder		= "";
	/**
	 * Saved type 0 folder path; updateFolderUI compares it with the listed location to decide
	 * which row to check.
	 */
	private String	mPersistedAbsFolderPath = "";
	/**
	 * Set by the up button so that switchToFolder(String) lists mParentFolder instead of
	 * descending; it is cleared once the move completes.
	 */
	boolean goToPreviousFolder = false;

	private Activity mActivity;
	/**
	 * 0 picks a playback folder; 1 and 2 manage video and photo import folders, matching the
	 * preference keys and media checks used below.
	 */
	private final int mediaType;
	private String	   mMediaPref;
	private DataStore  mDataStore;
	/**
	 * For types 1 and 2, the folders excluded and included by the user. They are loaded in the
	 * constructor, edited by taps and the check-all buttons, and written back only by the positive
	 * button. They stay null for type 0.
	 */
	private Set<String>     mBlockedFolders = null;
    private Set<String>     mImportedFolders = null;
    private Dialog mDialog;
    /**
     * Row layout: a dropdown item for single choice, otherwise a multiple-choice item with a
     * checkbox.
     */
    private int mTextViewResId = android.R.layout.simple_list_item_multiple_choice;

	/**
	 * Constructor
	 * 
	 * @param activity - Activity from where the FolderBrowser is invoked
	 * @param mediaType - mediaType of the folder to be imported 
	 */
	public FolderBrowser(Activity activity, int mediaType)
	{
		mActivity = activity;
		this.mediaType = mediaType;
		mDataStore = DataStore.getInstance();

		// Any mediaType other than 0, 1 or 2 leaves mMediaPref and both folder sets null.
		switch (mediaType)
		{
			case 0:
				mMediaPref = "pref_playBackFolder";
				mTextViewResId = android.R.layout.simple_spinner_dropdown_item;
				break;

			case 1:
				mMediaPref = "pref_videoImport";
                mTextViewResId = android.R.layout.simple_list_item_multiple_choice;
                // The boolean picks which set DataStore returns: false for blocked folders, true
                // for imported ones.
                mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);                                                  
                mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
				break;

			case 2:
				mMediaPref = PhotoSettings.PREF_PHOTO_IMPORT;                
                mTextViewResId = android.R.layout.simple_list_item_multiple_choice;
                mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);                                                  
                mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
                break;
		}
	}

	/**
	 * Reset the FolderBrowser 
	 */
	public void reset()
	{
		// Clears only the location; the next switchToFolder() call recomputes it from the saved
		// preference or the base folder.
		mParentFolder = "";
		mCurrentFolder = "";
	}
	
	/**
	 * Destroy the FolderBrowser
	 */
	public void destroy()
	{
		// Clears and releases the sets, cancels any open dialog and drops the activity and store
		// references. getDialog and the listeners dereference these, so the instance is not usable
		// afterwards.
		if (mBlockedFolders != null)
		{
			mBlockedFolders.clear();
			mBlockedFolders = null;
		}
		if (mImportedFolders != null)
		{
			mImportedFolders.clear();
			mImportedFolders = null;
		}
		if (mDialog != null)
		{
			mDialog.cancel();
			mDialog = null;
		}
		mActivity = null;
		mDataStore = null;
	}
	
	/**
	 * Get the FolderBrowser dialog
	 * 
	 * @return Dialog instance
	 */
	public Dialog getDialog()
	{
		// The dialog and its views are built once and then reused, so every later call returns
		// this instance and the listeners keep working on the first inflated view.
		if (mDialog != null)
			return mDialog;
		
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		// Inflated without a parent; the view is attached to the dialog at the end with explicit
		// fill-parent layout params.
		View v = layoutInflater.inflate(R.layout.folder_browser, null);

		mFolderPath = (TextView) v.findViewById(R.id.folderPath);
		mFolderListView = (ListView) v.findViewById(R.id.folderList);
		upFolderButton = (ImageButton) v.findViewById(R.id.upFolderButton);
		upFolderButtonGrayed = (ImageButton) v.findViewById(R.id.upFolderButtonGrayed);
		RelativeLayout checkUncheckAll = (RelativeLayout) v.findViewById(R.id.checkUncheckAll);
		Button checkAllButton = (Button) v.findViewById(R.id.checkAllButton);
		Button uncheckAllButton = (Button) v.findViewById(R.id.uncheckAllButton);		
		Button positiveButton = (Button) v.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) v.findViewById(R.id.negativeButton);

		// Only the multiple-choice types get the check-all and uncheck-all bar.
		if (mediaType != 0)
		    {
		        checkUncheckAll.setVisibility(View.VISIBLE);
		        
	            checkAllButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        StringBuilder sb = new StringBuilder();
                        if (mFolderAdapter != null)
                        {
                            // Checks every row of the current listing and applies the same set
                            // update as a single-row check. Each visible folder ends up in the
                            // imported set, with nothing beneath it left in either set.
                            for (int i = 0; i < mFolderAdapter.getCount(); i++)
                            {
                                String folderPath = mFolderAdapter.getItem(i);
                                mFolderListView.setItemChecked(i, true);
                                sb.delete(0, sb.length());
                                // Builds the row's full path. For example, mParentFolder
                                // /mnt/sdcard, mCurrentFolder /Music and row /Rock give
                                // /mnt/sdcard/Music/Rock.
                                sb = sb.append(mParentFolder).append(mCurrentFolder).append(folderPath);
                                folderPath = sb.toString();
                                // Clearing both sets first lets the folder's new state override
                                // any earlier choice made for it or for its subfolders.
                                removeSubfolders(folderPath, mBlockedFolders);
                                removeSubfolders(folderPath, mImportedFolders);
                                // Needs non-null sets, which holds for types 1 and 2 until destroy
                                // runs.
                                mImportedFolders.add(folderPath);
                            }
                        }
                    }
                });
	            
	            uncheckAllButton.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View arg0)
                    {
                        StringBuilder sb = new StringBuilder();
                        if (mFolderAdapter != null)
                        {
                            // Mirror of check all: every visible folder, with everything beneath
                            // it, moves into the blocked set instead.
                            for (int i = 0; i < mFolderAdapter.getCount(); i++)
                            {
                                String folderPath = mFolderAdapter.getItem(i);
                                mFolderListView.setItemChecked(i, false);
                                sb.delete(0, sb.length());
                                sb = sb.append(mParentFolder).append(mCurrentFolder).append(folderPath);
                                folderPath = sb.toString();
                                removeSubfolders(folderPath, mBlockedFolders);
                                removeSubfolders(folderPath, mImportedFolders);
                                mBlockedFolders.add(folderPath);
                            }
                        }
                    }                               
                });
		    }
		
		mFolderListView.setItemsCanFocus(false);

		mDialog = new Dialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Type 0 allows one checked row, which the positive button reads by position; types 1 and
		// 2 allow several.
		switch(mediaType)
		{
		    case 0:
		        mFolderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        break;
		    
		    case 1:
		        mFolderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        break;
		    
		    case 2:
		        mFolderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		        break;
		}

        upFolderButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0)
            {
                // At the base folder the up button reloads the root listing; anywhere else it
                // moves to mParentFolder.
                String currFolder = mParentFolder + mCurrentFolder;
                if (currFolder.equals(defFolder)) { //do not traverse outside sd card base folder
                    switchToFolder();
                } else {
                    // new File normalizes the path string. When it is empty or just "/", nothing
                    // happens. Otherwise the segment passed only has to be non-empty, because with
                    // goToPreviousFolder set, switchToFolder(String) lists mParentFolder and
                    // ignores its argument.
                    String parentFolder = new File(mParentFolder).getPath();
                    if (parentFolder != null && parentFolder.length() != 0)
                    {
                        if (parentFolder.equals(defFolder))
                        {
                            goToPreviousFolder = true;
                            switchToFolder(parentFolder.substring(parentFolder.lastIndexOf("/")));
                        }
                        else if (!parentFolder.equals("/") && !parentFolder.equals(""))
                        {
                            goToPreviousFolder = true;
                            switchToFolder(parentFolder.substring(parentFolder.lastIndexOf("/")));
                        }
                    }   
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor ed = sh.edit();
                switch (mediaType)
                {
                    case 0:
                        // Single choice saves the full path of the checked row, built as
                        // mParentFolder + mCurrentFolder + its name. With no row checked, nothing
                        // is written.
                        int checkedPos = mFolderListView.getCheckedItemPosition();
                        if (checkedPos != ListView.INVALID_POSITION)
                        {
                            ed.putString(mMediaPref, mParentFolder + mCurrentFolder + fileNames[checkedPos]);
                            ed.commit();
                        }
                        break;
                    case 1:
                    case 2:
                        // When any folder is blocked, the preference is set to the base folder.
                        // Both sets are then written to DataStore, with the boolean again
                        // selecting blocked or imported.
                        if(mBlockedFolders.size() > 0)
                        {
                            ed.putString(mMediaPref, defFolder);
                            ed.commit();
                        }
                        mDataStore.insertMediaFolders(mBlockedFolders, mediaType, false);                  
                        mDataStore.insertMediaFolders(mImportedFolders, mediaType, true);
                    	break;
                }
                mDialog.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancel discards this session's edits by reloading both sets from DataStore, so
                // the next open starts from the stored state.
                if (mediaType == 1 || mediaType == 2)
                {
                    mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);
                    mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
                }
                mDialog.dismiss();
            }
        });

        // FILL_PARENT in both directions makes the inflated content fill the dialog window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        mDialog.addContentView(v, params);
		return mDialog;
	}

	/**
	 * Switches to appropriate folder
	 */
	public void switchToFolder()
	{
		// Rebuilds the starting location and listing. It touches the views found by getDialog, so
		// getDialog must have run first.
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String savedPath = sh.getString(mMediaPref, null);
		File[] files = null;

		switch (mediaType)
		{
			case 0:
				String aCurrFolder = mParentFolder + mCurrentFolder;
		        // Pressing up at the base folder also lands here. The location resets to the root
		        // listing, whose only row is the base folder, and the saved choice is not
		        // restored.
		        if (aCurrFolder.equals(defFolder)) { //do not traverse outside sd card base folder
                    mParentFolder = "";
                    mCurrentFolder = "";
                    mSelectedFolder = "";
                    files = new File[1];
                    files[0] = new File(defFolder);
                    setRootSDFolder(defFolder);
                    updateFolderUI(files);
                    return;
                } else {
                    mParentFolder = "";
                    mCurrentFolder = "";
                    mSelectedFolder = "";
                }
				// A missing, empty or no longer existing saved path falls back to the root listing
				// with nothing selected.
				if (savedPath == null || savedPath.length() == 0 || !(new File(savedPath).exists()))
				{
				    files = new File[1];
                        files[0] = new File(defFolder);
                        setRootSDFolder(defFolder);
				}
				else if (savedPath.equals(defFolder)) {
				    files = new File[1];
                    files[0] = new File(savedPath);
                    mPersistedAbsFolderPath = savedPath;  
                    // A saved path equal to the base folder gives the root listing with its single
                    // row remembered, e.g. /sdcard from /mnt/sdcard, so updateFolderUI checks it.
                    mSelectedFolder = savedPath.substring(savedPath.lastIndexOf('/'));
                    setRootSDFolder(defFolder);
				}
				else
				{
					upFolderButton.setVisibility(View.VISIBLE);
					upFolderButtonGrayed.setVisibility(View.INVISIBLE);
					mPersistedAbsFolderPath = savedPath;  
					mSelectedFolder = savedPath.substring(savedPath.lastIndexOf('/'));

					// Splits the saved path so that its containing folder is listed.
					// /mnt/sdcard/Music/Rock gives mSelectedFolder /Rock, mParentFolder
					// /mnt/sdcard and mCurrentFolder /Music.
					String temp = savedPath.substring(0, savedPath.lastIndexOf('/'));
					mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
					mCurrentFolder = temp.substring(temp.lastIndexOf('/'));

					files = new File(mParentFolder + mCurrentFolder)
									.listFiles(new FileFilter()
									{
										public boolean accept(File file)
										{
											// drop hidden and non-audio folders
											if (file.isDirectory() && !file.isHidden() && containsAudioOrSubdir(file))
												{ return true; }
											return false;
										}
									});
				}
				break;

			// Import types always open at the root listing; their saved state lives in the folder
			// sets, not in a path preference.
			case 1:
			case 2:
                mParentFolder = "";
                mCurrentFolder = "";
                mSelectedFolder = ""; 
                files = new File[1];
                files[0] = new File(defFolder);
                setRootSDFolder(defFolder);	                
                break;
		}

		updateFolderUI(files);
	}
	
	/**
	 * Sets up the root listing. The up button is swapped for its grayed copy, and the location
	 * becomes the base folder's parent, so its one row is the base folder. For /mnt/sdcard, temp
	 * is /mnt, mParentFolder becomes empty and mCurrentFolder /mnt. If the only slash is the first
	 * character, temp is empty and the location stays as the caller left it.
	 */
	private void setRootSDFolder(String currentPath) {
	    upFolderButton.setVisibility(View.INVISIBLE);
        upFolderButtonGrayed.setVisibility(View.VISIBLE);
        String temp = currentPath.substring(0, currentPath.lastIndexOf('/'));
        if(temp.length() != 0)
        {               
            mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
            mCurrentFolder = temp.substring(temp.lastIndexOf('/'));
        }
    }

	/**
	 * Moves one level down into folder, or up to mParentFolder when goToPreviousFolder is set. It
	 * lists only visible subfolders that hold this media type's files or visible subfolders of
	 * their own.
	 */
	private void switchToFolder(String folder)
	{
	    upFolderButton.setVisibility(View.VISIBLE);
        upFolderButtonGrayed.setVisibility(View.INVISIBLE);
		String newPath = null;
		// A null or empty name does nothing beyond showing the up button.
		if(folder == null || folder.length() == 0)
		    return;
		
		if(goToPreviousFolder) {
		    newPath = mParentFolder;
		} else {
		    newPath = mParentFolder + mCurrentFolder + folder;
		}
	
		// listFiles gives null for a folder it cannot read; when descending, that is handled like
		// an empty result.
		File[] files = new File(newPath)
						.listFiles(new FileFilter()
						{
							public boolean accept(File file)
							{
							    if(file.isDirectory() && !file.isHidden())
							    {
							        // drop hidden folders and folders without matching media
							        switch (mediaType)
							        {
							        case 0:
							            if (containsAudioOrSubdir(file)) {
							                LogEngine.v(TAG, file.getPath() + " contains audio or subdirs");
							                return true;
							            }							    
							            break;
							        case 1:                      
	                                    if (containsVideosOrSubdir(file)) {
	                                        LogEngine.v(TAG, file.getPath() + " contains videos or subdirs");
	                                        return true;
	                                    }                                  
	                                    break;
							        case 2:                                   
	                                    if (containsPhotosOrSubdir(file)) {
	                                        LogEngine.v(TAG, file.getPath() + " contains photos or subdirs");
	                                        return true;
	                                    }                                      
	                                    break;
							        }   
							    }	                           
							    return false;
							}

						});

		// Descending into a folder with no matching entries only shows a toast and keeps the
		// current location. Moving up goes ahead even when the parent lists nothing.
		if (((files == null) || (files.length == 0)) && (!goToPreviousFolder))
		{
			Toast.makeText(mActivity, R.string.folderHasNoNestedMedia, Toast.LENGTH_SHORT).show();
			return;
		}

		// Going up: with mParentFolder /mnt/sdcard/Music and mCurrentFolder /Rock, the location
		// becomes /mnt/sdcard plus /Music.
		if(goToPreviousFolder) {
		    goToPreviousFolder = false;            
		    String temp = mParentFolder;
		    mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
		    mCurrentFolder = temp.substring(temp.lastIndexOf('/'));
		} else {
            // Going down: the current folder joins the parent and the tapped segment becomes
            // current. For example, /mnt/sdcard + /Music with /Rock gives /mnt/sdcard/Music and
            // /Rock.
            mParentFolder = mParentFolder + mCurrentFolder;
            mCurrentFolder = folder;
		}	
		
		updateFolderUI(files);
	}

	/**
	 * Rebuilds fileNames, the path label and a fresh adapter from files, then restores check
	 * marks. It reads mParentFolder and mCurrentFolder, so callers must update the location first.
	 */
	void updateFolderUI(File[] files)
	{
		fileNames= new String[files.length];

		int index = 0;
		for(File file : files) {
			String path = file.getPath();
			// Keeps the leading slash, so that names can be appended directly to mParentFolder +
			// mCurrentFolder.
			fileNames[index++] = path.substring(path.lastIndexOf('/'));
		}

		mFolderPath.setText(mParentFolder + mCurrentFolder);

		mFolderListView.setAdapter(null);
		mFolderAdapter = new FolderArrayAdapter(mActivity,
                mTextViewResId, fileNames);
		mFolderListView.setAdapter(mFolderAdapter);
		String folder = null;
		int pos;
		switch (mediaType)
		{
			case 0:
			    // The saved folder's row is checked and scrolled into view only when the listed
			    // folder is that saved folder's parent.
			    if(mPersistedAbsFolderPath.equals(mParentFolder + mCurrentFolder + mSelectedFolder)) {
			        pos = mFolderAdapter.getPosition(mSelectedFolder);
			        if (pos != ListView.INVALID_POSITION)
                    {
                        LogEngine.i(TAG, "updateFolderUI:audio:pos:" + pos);
                        folder = mParentFolder + mCurrentFolder + mSelectedFolder;
                        boolean matched = mPersistedAbsFolderPath.equals(folder);
                        if (matched)
                        {
                            mFolderListView.setItemChecked(pos, true);
                            mFolderListView.setSelection(pos);
                        }
                    }
			    }
				
				break;

            case 1:
            case 2:
                // A row is checked when MediaUtils.checkIfImported reports it. It is also checked
                // when neither that nor MediaUtils.checkForParentFolder against the blocked set
                // matches. Only a row matched by the latter stays unchecked.
                for (String currentFolder : fileNames)
                {
                    folder = mParentFolder + mCurrentFolder + currentFolder;
                    if (MediaUtils.checkIfImported(mImportedFolders, mBlockedFolders, folder))
                    {
                        pos = mFolderAdapter.getPosition(currentFolder);
                        if (pos != ListView.INVALID_POSITION)
                        {
                            LogEngine.i(TAG, "updateFolderUI:image/video:pos:" + pos);
                            mFolderListView.setItemChecked(pos, true);
                        }
                    }
                    else if (MediaUtils.checkForParentFolder(mBlockedFolders, folder))
                        continue;
                    else
                    {
                        pos = mFolderAdapter.getPosition(currentFolder);
                        if (pos != ListView.INVALID_POSITION)
                        {
                            LogEngine.i(TAG, "updateFolderUI:image/video:pos:" + pos);
                            mFolderListView.setItemChecked(pos, true);
                        }
                    }
                }
                break;
		}
	}

    /**
     * Returns true as soon as one visible subfolder is found; an unreadable or empty folder gives
     * false.
     */
    private boolean containsSubdir(File folder)
    {
        boolean ret = false;

        File[] files = folder.listFiles();
        if (files == null || files.length == 0)
        {
            return ret;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && !files[i].isHidden()){ 
                return files[i].isDirectory();
            } 
        }
        
        return ret;
    }
    
	/**
	 * Scans entries in listing order and stops at the first visible subfolder, or the first entry
	 * whose name MediaUtils.isAudio accepts. Hidden folders fall through to the name test.
	 */
	private boolean containsAudioOrSubdir(File folder)
	{
		// detect if this folder contains at least one visible
		// subfolder or audio file

		File[] files = folder.listFiles();
		if (files == null || files.length == 0)
		{
			return false;
		}

		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory() && !files[i].isHidden())
			{
				return true;
			}
			else
			{
				if (MediaUtils.isAudio(files[i].getName())){
					return true;
				}
			}
		}

		return false;
	}		

    /**
     * Same scan as containsAudioOrSubdir, with MediaUtils.isImage as the file test.
     */
    private boolean containsPhotosOrSubdir(File folder)
    {
        // detect if this folder contains at least one visible
        // subfolder or image file

        File[] files = folder.listFiles();
        if (files == null || files.length == 0)
        {
            return false;
        }

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory() && !files[i].isHidden())
            {
                return true;
            }
            else
            {

                if (MediaUtils.isImage(files[i].getName()))
                    return true;
            }
        }
        return false;
    }        

    /**
     * Same scan as containsAudioOrSubdir, with MediaUtils.isVideo as the file test.
     */
    private boolean containsVideosOrSubdir(File folder)
    {
        // detect if this folder contains at least one visible
        // subfolder or video file

        File[] files = folder.listFiles();
        if (files == null || files.length == 0)
        {
            return false;
        }

        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory() && !files[i].isHidden())
            {
                return true;
            }
            else
            {
                if (MediaUtils.isVideo(files[i].getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * True when any entry in folders begins with folder as plain text, so folder itself counts.
     * Unlike removeSubfolders, no slash boundary is required. Null or empty input gives false.
     */
    private boolean checkForChildFolder(String folder, Set<String> folders) {
        if((folder != null) && (folders != null) && (folder.length() != 0)) {
            Iterator<String> itr = folders.iterator();
            while(itr.hasNext()) {
                String f = itr.next();
                if(f.startsWith(folder))                                   
                    return true;
            }
        }
        return false;
    }
	
	/**
	 * Removes the folder itself and paths beneath it. Entries are removed through the iterator
	 * so the set isn't modified during iteration.
	 */
	private void removeSubfolders(String folder, Set<String> folders) {
	       if((folder != null) && (folders != null) && (folder.length() != 0)) {
	            Iterator<String> itr = folders.iterator();
	            while(itr.hasNext()) {
	                String f = itr.next();
	                // The added slash keeps siblings that share a prefix: removing /a/b drops /a/b
	                // and /a/b/c but keeps /a/bc.
	                if(f.equals(folder) || f.startsWith(folder + "/"))   
	                {
	                    itr.remove();
	                }
	            }
	        }
	    }


    /**
     * Tap handler attached to each row's text view; the tag set in getView is the row's list
     * position.
     */
    View.OnClickListener mFolderClickListener = new View.OnClickListener() 
    {               
        public void onClick(View v) 
        {
            int tag = (Integer)v.getTag();
            StringBuilder tempStr = new StringBuilder();
            String folderPath = tempStr.append(mParentFolder).append(mCurrentFolder)
                    .append(mFolderAdapter.getItem(tag)).toString();            
            if(mediaType == 0) {
                mFolderListView.setItemChecked(tag, true);
                // Stores a full path here, while the positive button saves from the checked
                // position.
                mSelectedFolder = folderPath;
            }
            else if(!mFolderListView.isItemChecked(tag)) //item was not checked, so mark it as imported
            {
                // An unchecked folder becomes imported. Its own entries and its subfolders'
                // entries are cleared from both sets, then it is added to the imported set, so at
                // most one set holds it.
                mFolderListView.setItemChecked(tag, true);
            	removeSubfolders(folderPath, mBlockedFolders);
            	removeSubfolders(folderPath, mImportedFolders);
            	mImportedFolders.add(folderPath);
            }
            else {
                // A checked folder becomes blocked the same way, replacing any choice made below
                // it.
                mFolderListView.setItemChecked(tag, false);
            	removeSubfolders(folderPath, mBlockedFolders);
            	removeSubfolders(folderPath, mImportedFolders);
            	mBlockedFolders.add(folderPath);
            }
        }
    };  
    
    /**
     * 
     * Long tap listener for the list row. 
     *
     */
    View.OnLongClickListener mFolderLongClickListener = new View.OnLongClickListener()
    {
        // A long tap opens the row's folder. Returning true consumes the event, so the tap
        // listener does not fire as well.
        public boolean onLongClick(View v)
        {
            int stringArrayPos = (Integer)v.getTag();
            String currentDir = fileNames[stringArrayPos];
            switchToFolder(currentDir);
            return true;
        }
    };
    
    /**
     * Builds each row from fileNames and the current location, so it has to be replaced whenever
     * those change, as updateFolderUI does.
     */
    class FolderArrayAdapter extends ArrayAdapter<String> {
        private UnderlineSpan uSpan = new UnderlineSpan();
        /**
         * Styling for folder names: underline for rows with visible subfolders, and spec_blue for
         * unimported folders that have an imported folder below them.
         */
        private ForegroundColorSpan fSpan = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.spec_blue));

        public FolderArrayAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses the row and fills text1 with the name; that text
            // is replaced with a styled copy below.
            View v = super.getView(position, convertView, parent);

            v.setTag(position); //Our listviews are recycled, so ensure that we have the right
            //tag for this object in the list; so we can get to it if we choose it in that long tap
            //event.
            
            CheckedTextView tv = (CheckedTextView) v.findViewById(android.R.id.text1);
            tv.setTag(position); //Need to set the tag position here so we know what directory we're dealing with
                                 //need it for the click listener
            tv.setOnClickListener(mFolderClickListener);    
            
            //pass the tag context of the parent view
            tv.setOnLongClickListener(mFolderLongClickListener);
            
            String fileName = fileNames[position];

            StringBuilder sb = new StringBuilder();           
            sb.append(mParentFolder).append(mCurrentFolder).append(fileName);
            File file = new File(sb.toString());

            tv.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
            SpannableStringBuilder ssb = new SpannableStringBuilder(fileName);
            
            // A folder with a visible subfolder is underlined. For import types, a folder that is
            // not imported itself but has an imported folder beneath it is also colored, so deeper
            // choices show at this level. Each call lists folders on disk.
            if (containsSubdir(file)) 
            {
                ssb.setSpan(uSpan, 0, fileName.length(), 0);                
                if(mediaType != 0) 
                {  
                    if(!MediaUtils.checkIfImported(mImportedFolders, mBlockedFolders, file.getPath())) 
                    {
                        if(hasSelectedImportSubdir(file))
                        {
                            ssb.setSpan(fSpan, 0, fileName.length(), 0);
                        }
                    }
                }                                  
            }
            tv.setText(ssb);
            
            return v;
        }
        
        /**
         * 
         * @param folder
         * @return true if folder contains imported sub directories
         */
        private boolean hasSelectedImportSubdir(File folder)
        {
            // Keeps visible subfolders that hold matching media files or visible subfolders. For
            // type 0 no entry passes, so the result is false.
            File[] files = folder.listFiles(new FileFilter()
            {
                public boolean accept(File file)
                {
                    // drop hidden folders and folders without matching media
                    if (file.isDirectory() && !file.isHidden())
                    {
                        if (mediaType == 2)
                        {
                            if (containsPhotosOrSubdir(file))                    
                                return true;
                        }
                        else if(mediaType == 1)
                        {
                            if (containsVideosOrSubdir(file))                                
                                return true;
                        }
                    }
                    return false;
                }
            });
            
            if (((files == null) || (files.length == 0)))
            {
                return false;
            }
            
            for (int i = 0; i < files.length; i++) {
                // The absolute path is prefix-matched against the imported set, so a subfolder
                // that is imported, or has an imported folder anywhere below it, gives true.
                String path = files[i].getAbsolutePath();
                if (files[i].isDirectory() && !files[i].isHidden()) {                    
                        if(checkForChildFolder(path, mImportedFolders)) 
                            return true;                    
                }
            }
            return false;
        }        
    }
}
