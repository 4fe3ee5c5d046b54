/*
 * Runs a full-screen folder picker dialog rooted at Constants.SD_PATH in one of three modes chosen
 * by the media type. Music picks one playback folder, which is saved to shared preferences. Photo
 * and video mark folders as imported or blocked in two path sets, which are saved through
 * DataStore. The caller builds the dialog with getDialog and then calls switchToFolder to fill it,
 * because the navigation code writes to the views found there. The current directory is the string
 * mParentFolder + mCurrentFolder, and each listed entry is a "/name" segment appended to it.
 * Tapping a row selects or toggles it, a long press descends into it, and the up button climbs
 * back through switchToFolder(String).
 */
package com.altarel.IMP.folderbrower;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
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

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Set;

public class FolderBrowser 
{
	/**
	 * Root of browsing. The up button resets here instead of climbing above it, and photo/video
	 * preferences fall back to it when anything is blocked.
	 */
	private static final String defFolder = Constants.SD_PATH;
	private Activity mActivity;
	// 0 = music, 1 = video, 2 = photo
	private final int mediaType;
	/**
	 * Shared-preferences key that switchToFolder() reads and OK writes; the constructor picks it
	 * for each media type.
	 */
	private String mMediaPref;
	private DataStore mDataStore;
	private static final String TAG = "RP-FolderBrowser";

	// Stores names of traversed directories
	private String mParentFolder = "";
	/**
	 * Last segment of the current directory with its leading slash (for example "/DCIM"), or empty
	 * at the top. mParentFolder holds everything before it.
	 */
	private String mCurrentFolder = "";
	/**
	 * In music mode switchToFolder() stores a "/name" segment here, while a tap stores the full
	 * path.
	 */
	private String mSelectedFolder = ""; //selected folder, used for music only
	/**
	 * Row labels for the current listing, each the last path segment with its leading slash, so
	 * parent + current + label gives the full path. The listeners index it by row position.
	 */
	private String[] fileNames;
	private ListView mFolderListView;
	private Dialog mDialog;
	private ArrayAdapter<String> mFolderAdapter;
	private TextView mFolderPath;
	private ImageButton upFolderButton;
	private ImageButton upFolderButtonGrayed;
	/**
	 * Saved music folder path from preferences, which updateFolderUI compares against to decide
	 * which row to pre-check.
	 */
	private String mPersistedAbsFolderPath = "";
	/**
	 * Set by the up button and consumed by switchToFolder(String), which then lists mParentFolder
	 * instead of descending and clears the flag.
	 */
	boolean goToPreviousFolder = false;
	/**
	 * Photo/video only: full paths the user excluded or included. Both stay null in music mode, so
	 * every use is guarded by the media type or a null check.
	 */
	private Set<String> mBlockedFolders = null;
	private Set<String> mImportedFolders = null;
	/**
	 * Row layout: the constructor picks a spinner dropdown item for music and a multiple-choice
	 * checkbox row otherwise.
	 */
	private int mTextViewResId = android.R.layout.simple_list_item_multiple_choice;
	
	    /**
	     * Row adapter that wires each row to the tap and long-press listeners and styles its label
	     * from a filesystem scan done on every getView call.
	     */
	    class FolderArrayAdapter extends ArrayAdapter<String> {
	    	private UnderlineSpan uSpan;
	    	private ForegroundColorSpan fSpan;
	    	
	        public FolderArrayAdapter(Context context, int textViewResourceId, String[] data) {
	            super(context, textViewResourceId, data);
	            uSpan = new UnderlineSpan();
	            fSpan = new ForegroundColorSpan(mActivity.getResources().getColor(R.color.spec_blue));
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {           
	            View view = super.getView(position, convertView, parent);
	            view.setTag(position);
	            CheckedTextView tv = (CheckedTextView) view.findViewById(android.R.id.text1);
	            
	            // The listeners read the row index from this tag, so it is set again each time a
	            // recycled view is rebound.
	            tv.setTag(position);
	            // Clicks go to the text view's own listeners, which set the list's check state
	            // themselves.
	            tv.setOnClickListener(mFolderClickListener);
	            tv.setOnLongClickListener(mFolderLongClickListener);
	            
	            String fileName = fileNames[position];
	            StringBuilder sb = new StringBuilder();
	            sb.append(mParentFolder).append(mCurrentFolder).append(fileName);
	            final File file = new File(sb.toString());
	            
	            tv.setTextAppearance(mActivity, android.R.style.TextAppearance_Medium);
	            SpannableStringBuilder ssb = new SpannableStringBuilder(fileName);

	            // Underline marks folders that hold at least one visible subdirectory.
	            if(containsSubdir(file))
	            {
	            	ssb.setSpan(uSpan, 0, fileName.length(), 0);
	            	if(mediaType != 0)//highlight folders that have imported subfolders (photo/video only)
	            	{
	            		// Blue appears only on a folder that is not itself imported but has a
	            		// media-bearing subfolder with some imported path beneath it.
	            		if (!MediaUtils.checkIfImported(mImportedFolders, mBlockedFolders, file.getPath()))
	            		{
	            			if (hasSelectedImportSubdir(file))
	            				ssb.setSpan(fSpan, 0, fileName.length(), 0);
	            		}	            		
	            	}
	            }
	            tv.setText(ssb);
	            
	            return view;
	        }
	        
	        /**
	         * Lists visible subfolders that themselves hold media or subfolders; in music mode the
	         * filter rejects everything. Returns true at the first subfolder whose absolute path
	         * is a prefix of any imported path.
	         */
	        private boolean hasSelectedImportSubdir(File folder)
	        {
	        	boolean retval = false;
	        	File[] files = folder.listFiles(new FileFilter(){

					@Override
					public boolean accept(File pathname) {
						
						boolean retval = false;
						if(pathname.isDirectory() && !pathname.isHidden())
						{
							if(mediaType == 2)
								retval = containsPhotosOrSubdir(pathname);
							else if(mediaType == 1)
								retval = containsVideosOrSubdir(pathname);
						}						
						return retval;
					}
	        		
	        	});
	        	
	        	// listFiles returns null for an unreadable folder; both null and empty mean no
	        	// such subfolder.
	        	if(files == null || files.length == 0)
					return retval;	        	
	        	for(int i=0;i<files.length;i++)
				{
	        		String parentFolder = files[i].getAbsolutePath();
	        		if(files[i].isDirectory() && !files[i].isHidden() && 
	        				checkForChildFolder(parentFolder, mImportedFolders))
	        		{	        			
	        			return true;
	        		}
				}         
				return retval;
	        }
	    }
	    
	    /**
	     * Tap handler for a row. Music just moves the single check to this row. Photo/video toggle
	     * the row and rewrite the sets so this folder becomes the one explicit rule for its whole
	     * subtree.
	     */
	    View.OnClickListener mFolderClickListener = new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{

				int pos = (Integer)v.getTag();
				StringBuilder tempStr = new StringBuilder();
				tempStr.append(mParentFolder).append(mCurrentFolder).append(mFolderAdapter.getItem(pos));
				final String folder = tempStr.toString();
				
				if(mediaType == 0)//update selection only for music
				{
                                        mFolderListView.setItemChecked(pos, true);
                                        // Stores the full path; the OK button reads the checked
                                        // row position rather than this value.
                                        mSelectedFolder = folder;
				}
				else if(!mFolderListView.isItemChecked(pos))
				{
					mFolderListView.setItemChecked(pos, true);
					// Clearing the folder and its descendants from both sets first stops an
					// earlier child rule from overriding the new choice. For example, tapping an
					// unchecked /a/b while /a/b/c is blocked leaves only /a/b, in the imported
					// set.
					removeSubfolders(folder, mBlockedFolders);
					removeSubfolders(folder, mImportedFolders);
					mImportedFolders.add(folder);
				}
				else
				{
					mFolderListView.setItemChecked(pos, false);
					removeSubfolders(folder, mBlockedFolders);
					removeSubfolders(folder, mImportedFolders);
					mBlockedFolders.add(folder);
				}
			}
	   };
	   
	   /**
	    * A long press descends into the row's folder; switchToFolder(String) shows a toast and
	    * stays put if the folder holds nothing relevant.
	    */
	   View.OnLongClickListener mFolderLongClickListener = new View.OnLongClickListener()
	   {
		   public boolean onLongClick(View v)
		   {
			   int pos = (Integer)v.getTag();
			   switchToFolder(fileNames[pos]);
			   return true;
		   }
	   };
	    
	/**
	 * Chooses the preference key and row layout for the media type. For photo and video it also
	 * loads the blocked (false) and imported (true) sets from DataStore. An unknown type leaves
	 * the sets null and the key unset.
	 */
	public FolderBrowser(Activity activity, int mType)
	{
		this.mActivity = activity;
		mediaType = mType;
		mDataStore = DataStore.getInstance(activity);
		switch(mediaType)
		{
			case 2: // photo
				
				mMediaPref = PhotoSettings.PREF_PHOTO_IMPORT;
				mTextViewResId = android.R.layout.simple_list_item_multiple_choice;
				mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);
				mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
				break;
				
			case 0: // music
				mMediaPref = "pref_playBackFolder";
				mTextViewResId = android.R.layout.simple_spinner_dropdown_item;
				break;
				
			case 1: // video
				mMediaPref = "pref_videoImport";
				mTextViewResId = android.R.layout.simple_list_item_multiple_choice;
				mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);
				mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
				break;

		}

	}

	// resets the current path
	public void reset()
	{
		// Only the path pieces are cleared; the selection, listing and views wait for the next
		// switchToFolder to rebuild them.
		mParentFolder = "";
		mCurrentFolder = "";
	}

	/**
	 * Releases the sets, cancels the dialog and drops the activity. getDialog and switchToFolder
	 * dereference the activity, so this instance cannot be used again afterwards.
	 */
	public void destroy() {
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
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
		mActivity = null;
		mDataStore = null;
	}

	/**
	 * Builds the dialog once and caches it, so later calls return the same instance with its
	 * listing and check states intact. Must run before switchToFolder, which writes to the views
	 * looked up here.
	 */
	public Dialog getDialog()
	{
		if (mDialog != null)
			return mDialog;

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View v = inflater.inflate(R.layout.folder_browser, null);
		mFolderPath = (TextView) v.findViewById(R.id.folderPath);
		mFolderListView = (ListView) v.findViewById(R.id.folderList);
		upFolderButton = (ImageButton) v.findViewById(R.id.upFolderButton);
		upFolderButtonGrayed = (ImageButton) v.findViewById(R.id.upFolderButtonGrayed);
		RelativeLayout checkUncheckAll = (RelativeLayout) v.findViewById(R.id.checkUncheckAll);
		Button checkAllButton = (Button) v.findViewById(R.id.checkAllButton);
		Button uncheckAllButton = (Button) v.findViewById(R.id.uncheckAllButton);
		Button positiveButton = (Button) v.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) v.findViewById(R.id.negativeButton);

		// Check all and uncheck all exist only for photo and video. They apply the tap rule to
		// every listed row: drop each folder's subtree from both sets, then add the folder to the
		// imported or blocked set.
		if (mediaType != 0)
		{
			checkUncheckAll.setVisibility(View.VISIBLE);
			checkAllButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) 
				{
					String str;
					StringBuilder sb = new StringBuilder();
					if(mFolderAdapter != null)
					{
						for(int i=0;i<mFolderAdapter.getCount();i++)
						{
							str = mFolderAdapter.getItem(i);
							mFolderListView.setItemChecked(i, true);
							// The builder is reused across rows, so it is emptied before each full
							// path is assembled.
							sb.delete(0, sb.length());
							sb = sb.append(mParentFolder).append(mCurrentFolder).append(str);
							str = sb.toString();
							removeSubfolders(str, mBlockedFolders);
							removeSubfolders(str, mImportedFolders);
							mImportedFolders.add(str);						
						}
					}					
				}
				
			});
			
			uncheckAllButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) 
				{
					String str;
					StringBuilder sb = new StringBuilder();
					if(mFolderAdapter != null)					
					{
						for(int i=0;i<mFolderAdapter.getCount();i++)
						{
							str = mFolderAdapter.getItem(i);
							mFolderListView.setItemChecked(i, false);
							sb.delete(0, sb.length());
							sb = sb.append(mParentFolder).append(mCurrentFolder).append(str);
							str = sb.toString();
							removeSubfolders(str, mBlockedFolders);
							removeSubfolders(str, mImportedFolders);
							mBlockedFolders.add(str);
						}
					}
				}
				
			});
		}
		
		mFolderListView.setItemsCanFocus(false);
		mDialog = new Dialog(mActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Choice mode follows the media type: one playback folder for music, any number of folders
		// for photo and video.
		switch(mediaType)
		{
			case 2: // photo
				mFolderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				break;
				
			case 0: // music
				mFolderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				break;
				
			case 1: // video
				mFolderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				break;

		}

		upFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {	
				
				// At the root, the up button reloads the start view instead of climbing.
				if((mParentFolder+mCurrentFolder).equals(defFolder))//root SD folder
					switchToFolder();
				else
				{	
					// Climbing works by listing mParentFolder. The flag makes
					// switchToFolder(String) use that path as its target, and the passed last
					// segment only has to be non-empty. For example, with parent /a/b and current
					// /c, the list shows /a/b and the fields become /a and /b.
					File temp = new File(mParentFolder);
					String goToPreviousFolder = temp.getPath();
					
					// Moves up only when the parent is the root, or is any path other than "/" or
					// empty.
					if(goToPreviousFolder != null && goToPreviousFolder.length() != 0 && 
							(goToPreviousFolder.equals(defFolder) || (!goToPreviousFolder.equals("/") && !goToPreviousFolder.equals(""))))
					{
						FolderBrowser.this.goToPreviousFolder = true;
						switchToFolder(goToPreviousFolder.substring(goToPreviousFolder.lastIndexOf("/")));
					}
				}				
			}
		});		

		// OK persists the choice. Music stores the checked row's full path and broadcasts even if
		// nothing is checked. Photo and video save both sets.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mActivity);
		    	SharedPreferences.Editor ed = sh.edit();

		    	switch(mediaType)
		    	{
		    		case 0: // music
		    			int checkedPos = mFolderListView.getCheckedItemPosition();
		    			if (checkedPos != ListView.INVALID_POSITION)
		    			{
		    				ed.putString(mMediaPref, mParentFolder+mCurrentFolder+fileNames[checkedPos]);	
		    				ed.commit();
		    			}
		    			mActivity.sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent"));
		    			break;
		    			
		    		case 2: // photo
		    			//if any folder is blocked, reset the preference to the default folder
		    			if(mBlockedFolders.size() > 0)
		    			{
		    				ed.putString(mMediaPref, defFolder);	
		    				ed.commit();
		    			}
		    			
		    			// Blocked paths are written with false and imported paths with true,
		    			// matching how the constructor loads them.
		    			mDataStore.insertMediaFolders(mBlockedFolders, mediaType, false);
		    			mDataStore.insertMediaFolders(mImportedFolders, mediaType, true);
		    			break;
		    			
		    		case 1: // video
		    			//if any folder is blocked, reset the preference to the default folder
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

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel discards this session's set edits by reloading both sets from DataStore.
				// The music selection lives only in preferences, so it is simply left unsaved.
				if (mediaType != 0)
				{
					mBlockedFolders = mDataStore.getMediaFolders(mediaType, false);
					mImportedFolders = mDataStore.getMediaFolders(mediaType, true);
				}
				mDialog.dismiss();
			}
		});
		
		// Fill-parent width and height make the dialog cover the window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		mDialog.addContentView(v, params);

		return mDialog;
	}

	/**
	 * Fills the list with the starting view. Photo and video always show the root folder as the
	 * single entry. Music also shows the root when it is already there or when no usable saved
	 * folder exists. Otherwise music opens the saved folder's parent and pre-selects the saved
	 * folder.
	 */
	public void switchToFolder() {
		File[] files = null;
		
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String savedPath =  sh.getString(mMediaPref, null);
		
		switch(mediaType)
		{
			case 0: // music
				// Already at the root: reset and show the root entry without consulting the saved
				// path.
				if((mParentFolder+mCurrentFolder).equals(defFolder))//root SD folder
				{
					mParentFolder = "";
					mCurrentFolder = "";
					mSelectedFolder = ""; 
					files = new File[] { new File(defFolder) };
					setRootSDFolder(defFolder);
					updateFolderUI(files);
					return;
				}		
				
				mParentFolder = "";
				mCurrentFolder = "";
				mSelectedFolder = "";
				
				// A missing, empty or no-longer-existing saved path falls back to the root.
				if(savedPath == null || savedPath.length() == 0 || !(new File(savedPath)).exists())
				{
					files = new File[] { new File(defFolder) };
					setRootSDFolder(defFolder);
				}
				else
				{
					if(savedPath.equals(defFolder))
					{
						files = new File[] { new File(savedPath) };
						mPersistedAbsFolderPath = savedPath;
						// When the root itself is saved, its last segment becomes the selection,
						// so updateFolderUI checks the single root row.
						mSelectedFolder = savedPath.substring(savedPath.lastIndexOf('/'));
						setRootSDFolder(defFolder);
					}
					else
					{
						upFolderButton.setVisibility(View.VISIBLE);
						upFolderButtonGrayed.setVisibility(View.INVISIBLE);
						
						mPersistedAbsFolderPath = savedPath;
						// Splits the saved path in three: /a/b/c gives selected /c, parent /a and
						// current /b, so the list shows the audio-bearing folders inside /a/b.
						mSelectedFolder = savedPath.substring(savedPath.lastIndexOf('/'));
						String temp = savedPath.substring(0, savedPath.lastIndexOf('/'));
						mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
						mCurrentFolder = temp.substring(temp.lastIndexOf('/'));
						files = new File(mParentFolder+mCurrentFolder).listFiles(new FileFilter() {		
							@Override
							public boolean accept(File file) {		
								return file.isDirectory() && !file.isHidden() &&
											containsAudioOrSubdir(file);
							}
						});
					}
				}
				break;
				
			case 2: // photo
				mParentFolder = "";
				mCurrentFolder = "";
				mSelectedFolder = "";
				files = new File[] {new File(defFolder)};
				setRootSDFolder(defFolder);
				break;
				
			case 1: // video
				mParentFolder = "";
				mCurrentFolder = "";
				mSelectedFolder = "";
				files = new File[] {new File(defFolder)};
				setRootSDFolder(defFolder);
				break;
		}
		updateFolderUI(files);
	}
	
	/**
	 * Makes path the only visible entry by pointing the current directory at its parent and
	 * graying the up button. For example, /x/y/z gives parent /x and current /y, listed as row /z.
	 * A single-segment path leaves the fields as the caller set them.
	 */
	private void setRootSDFolder(String path)
	{
		upFolderButton.setVisibility(View.INVISIBLE);
		upFolderButtonGrayed.setVisibility(View.VISIBLE);
		
		String temp = path.substring(0, path.lastIndexOf('/'));
		if(temp.length() == 0) return;
		mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
		mCurrentFolder = temp.substring(temp.lastIndexOf('/'));
	}

	/**
	 * Either descends into newFolder under the current directory or, when goToPreviousFolder is
	 * set, lists mParentFolder. The listing keeps visible subfolders that hold media of this type
	 * or further subfolders.
	 */
	private void switchToFolder(String newFolder) {
		upFolderButton.setVisibility(View.VISIBLE);
		upFolderButtonGrayed.setVisibility(View.INVISIBLE);
		//traverse to the next folder selected
		if(newFolder==null || newFolder.length()==0)
			return;
		String newFolderPath;
		
		if(goToPreviousFolder)
			newFolderPath = mParentFolder;
		else
			newFolderPath = mParentFolder+mCurrentFolder+newFolder;

		File[] files = new File(newFolderPath).listFiles(new FileFilter() {		
			@Override
			public boolean accept(File file) 
			{		
				boolean retval = false;
				if(file.isDirectory() && !file.isHidden())
				{
					switch(mediaType)
					{
						case 0: // music
							retval = containsAudioOrSubdir(file);
							if(retval)
							{
								Log.v(TAG, file.getPath() + " contains audio or subdirs");
								return true;
							}
							return false;
						case 2: // photo
							retval = containsPhotosOrSubdir(file);
							if(retval)
							{
								Log.v(TAG, file.getPath() + " contains photos or subdirs");
								return true;
							}
							return false;
						case 1: // video
							retval = containsVideosOrSubdir(file);
							if(retval)
							{
								Log.v(TAG, file.getPath() + " contains videos or subdirs");
								return true;
							}
							return false;
					}
				}
				return false;
			}
		});

		// An empty forward move shows a toast and keeps the current view. Going back skips the
		// toast and moves up even when there is nothing to list.
		if (files == null || files.length == 0) {
			if(!goToPreviousFolder)
			{
				Toast.makeText(mActivity, R.string.folderHasNoNestedMedia, 
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// The fields change only after the listing passes, so a rejected move leaves the path
		// untouched. Going back splits the old parent into a new parent and current; going forward
		// appends current to parent.
		if(goToPreviousFolder)
		{
			goToPreviousFolder = false;
			String temp = mParentFolder;
			mParentFolder = temp.substring(0, temp.lastIndexOf('/'));
			mCurrentFolder = temp.substring(temp.lastIndexOf('/'));
		}
		else
		{
			mParentFolder = mParentFolder+mCurrentFolder;
			mCurrentFolder = newFolder;
		}
		updateFolderUI(files);
	}

	/**
	 * Rebuilds the list from files, sets the path label to the current directory, and restores
	 * check marks from the persisted state.
	 */
	void updateFolderUI(File[] files)
	{
		fileNames = new String[files.length];
		
		int i = 0;
		for (File f:files)
		{
			 String str = f.getPath();
			 fileNames[i++] = str.substring(str.lastIndexOf('/'));
		}

		mFolderPath.setText(mParentFolder+mCurrentFolder);
		mFolderListView.setAdapter(null);
		mFolderAdapter = new FolderArrayAdapter(mActivity, mTextViewResId, fileNames);
		mFolderListView.setAdapter(mFolderAdapter);
		
		int pos = ListView.INVALID_POSITION;
		switch(mediaType)
		{
			case 0://check preference and show selected playback folder as checked
				// Music checks a row only when the saved path equals current directory plus the
				// selected segment, that is, when the saved folder is among the rows.
				if(mPersistedAbsFolderPath.equals(mParentFolder+mCurrentFolder+mSelectedFolder))
				{
					pos = mFolderAdapter.getPosition(mSelectedFolder);				
					if(pos != -1)
					{
						Log.i(TAG, "updateFolderUI:audio:pos:"+pos);
						if(mPersistedAbsFolderPath.equals(mParentFolder+mCurrentFolder+mSelectedFolder))
						{
							mFolderListView.setItemChecked(pos, true);	
							mFolderListView.setSelection(pos);
						}
					}
				}
				break;
				
			case 2: // photo
			case 1: // video
				// A row is checked if MediaUtils.checkIfImported reports it from the two sets, or
				// if MediaUtils.checkForParentFolder finds no blocked entry for it. All other rows
				// stay unchecked.
				for(String folder:fileNames)
				{
					String str = mParentFolder+mCurrentFolder+folder;
					//if configured earlier explicitly
					if(MediaUtils.checkIfImported(mImportedFolders, mBlockedFolders, str))
					{
						pos = mFolderAdapter.getPosition(folder);
						if(pos != -1)
						{
							Log.i(TAG, "updateFolderUI:image/video:pos:"+pos);
							mFolderListView.setItemChecked(pos, true);
						}	
					}
					//if no parent folder is blocked, check the folder
					else if(!MediaUtils.checkForParentFolder(mBlockedFolders, str))
					{
						pos = mFolderAdapter.getPosition(folder);
						if(pos != -1)
						{
							Log.i(TAG, "updateFolderUI:image/video:pos:"+pos);
							mFolderListView.setItemChecked(pos, true);
						}
					}
				}
				break;
		}	
	}
	
	/**
	 * True at the first visible subdirectory; an unreadable, missing or empty folder gives false.
	 */
	private boolean containsSubdir(File folder)
	{
		boolean retval = false;
		
		File[] files = folder.listFiles();
		if(files == null || files.length == 0)
			return retval;
		
		for(int i=0;i<files.length;i++)
			if(files[i].isDirectory() && !files[i].isHidden())
				return true;
					
		return retval;
	}
		
	/**
	 * Accepts a folder holding any visible subdirectory or any file whose name MediaUtils.isAudio
	 * matches. The scan is one level deep and stops at the first hit.
	 */
	private boolean containsAudioOrSubdir(File folder)
	{
		boolean retval = false;
		
		File[] files = folder.listFiles();
		if(files == null || files.length == 0)
			return retval;
		
		for(int i=0;i<files.length;i++)
			if((files[i].isDirectory() && !files[i].isHidden()))
				return true;
			else
				if(MediaUtils.isAudio(files[i].getName()))
					return true;
				
		return retval;
	}	
	
	/**
	 * Same one-level scan as containsAudioOrSubdir, using MediaUtils.isImage.
	 */
	private boolean containsPhotosOrSubdir(File folder)
	{
		boolean retval = false;
		
		File[] files = folder.listFiles();
		if(files == null || files.length == 0)
			return retval;
		
		for(int i=0;i<files.length;i++)
			if((files[i].isDirectory() && !files[i].isHidden()))
				return true;
			else
				if(MediaUtils.isImage(files[i].getName()))
					return true;
				
		return retval;		
	}
	
	/**
	 * Same one-level scan, using MediaUtils.isVideo; a null or empty listing gives false.
	 */
	private boolean containsVideosOrSubdir(File folder)
	{
		boolean retval = false;
		
		File[] files = folder.listFiles();
		if(files == null || files.length == 0)
			return retval;
		
		for(int i=0;i<files.length;i++)
			if((files[i].isDirectory() && !files[i].isHidden()) || 
						MediaUtils.isVideo(files[i].getName()))
				return true;
			
		return retval;
	}

	/**
	 * Returns false for a null or empty parent or a null set, which covers music mode where the
	 * sets are null.
	 */
	private boolean checkForChildFolder(String parentFolder, Set<String> folders) 
	{
		if( parentFolder == null || folders == null ||
				parentFolder.length() == 0)
			return false;
		// Uses a plain string-prefix test. Any stored path that begins with
		// parentFolder counts as a child.
		for(String str : folders)
			if(str.startsWith(parentFolder))
				return true;
		return false;
	}

	/**
	 * Removes parentFolder and every path below it from folders in place, through the iterator;
	 * null or empty input changes nothing. For /a/b it removes /a/b and /a/b/c but keeps /a/bc.
	 */
	private void removeSubfolders(String parentFolder, Set<String> folders) 
	{
		if( parentFolder == null || folders == null ||
				parentFolder.length() == 0)
			return;
		Iterator<String> itr = folders.iterator();
		String folder = null;
		// Matching is by path, so the folder itself is removed along with its subfolders.
		String prefix = parentFolder.endsWith("/") ? parentFolder : parentFolder + "/";
		while(itr.hasNext())
		{
			folder = itr.next();
			if(folder.equals(parentFolder) || folder.startsWith(prefix))
				itr.remove();
		}
	}

}
