/*
 * Describes one folder or media file in a tree built by the scanner. Each item carries display
 * data, size and durations, a link to its parent and a list of children. Adding children through
 * setSubItem or setSubItems marks the item as holding media when a child's type is not
 * "Directory". Two helpers choose a decoder path for an extension from a stored preference list
 * and a fixed set of Helix types. Default Java serialization skips the transient bitmap and Uri,
 * so they come back null after deserialization.
 */
package com.altarel.IMP.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altarel.util.IMPUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class defines a simple Folder or file item in the media library
 */

public class FileListItem implements Serializable {

    private static final long serialVersionUID = 1L;
	
    private final static String TAG = "RP-FileListItem";
    private String  m_szName;		// folder or file Name
    private String  m_szPath;		// folder or file path
    private String  m_szFileType;	// folder or file type
    private String  m_szMediaType;	// File media type
    private String  m_szparentPath; // folder parent path
    private String  m_thumbnail;
	private String m_topDirName;
    private String  m_album;
    
    private boolean m_cantPlay;
    /**
     * Only ever set to true; removing children or replacing the list does not clear it.
     */
    private boolean m_bHaveMedia = false;
    private boolean m_keyDirectory;
    private boolean m_directory;
    private long m_lastModified;
    private int m_mediaCount;
	private long m_fileSize;
	private int m_playTime;
	/**
	 * Duration taken from MediaStore or the Helix reader during a scan; stays 0 when neither
	 * supplies one.
	 */
	private int m_totalTime;
	private transient Bitmap m_groupIcon;
	private transient Uri uri;
	
    /**
     * Children are kept in insertion order; getSubItems hands out this same list, not a copy.
     */
    private ArrayList<FileListItem> m_vSubItems = new ArrayList<FileListItem>();
    /**
     * Set by the recursive scan for nested items; children added directly under a key directory
     * keep a null parent.
     */
    private FileListItem    m_pParent = null;

    public FileListItem() {
    }

    public void setName(String szName) {
		m_szName = szName;
    }
    public String getName() {
		return m_szName;
    }
    public void setPath(String szPath) {
    	m_szPath = szPath;
    }
    public String getPath() {
    	// An unset path reads as "root".
    	if ( null == m_szPath ) {
    		return "root";
    	}
		return m_szPath;
    }
    public void setFileType(String FileType) {
		m_szFileType = FileType;
    }
    public String getFileType() {
    	return m_szFileType;
    }
    public void setMediaType(String szMediaType) {
    	m_szMediaType = szMediaType;
    }
    public String getMediaType() {
		return m_szMediaType;
    }
    public String getParentPath() {
        return m_szparentPath;
    }
    public void setParentPath(String parentPath) {
        m_szparentPath = parentPath;
    }
	public boolean isCantPlay() {
		return m_cantPlay;
	}
	public void setCantPlay(boolean cantPlay) {
		m_cantPlay = cantPlay;
	}
	public int getMediaCount() {
		return m_mediaCount;
	}
	public void setMediaCount(int mediaCount) {
		m_mediaCount = mediaCount;
	}
	public long getFileSize() {
		return m_fileSize;
	}
	public void setFileSize(long fileSize) {
		m_fileSize = fileSize;
	}
    public boolean isKeyDir() {
        return m_keyDirectory;
    }
    public void setKeyDir(boolean keyDirectory) {
      m_keyDirectory = keyDirectory;
    }
    public int getPlayTime() {
        return m_playTime;
    }
    public void setPlayTime(int playTime) {
        m_playTime = playTime;
    }
    public int getTotalTime() {
        return m_totalTime;
    }
    public void setTotalTime(int totalTime) {
        m_totalTime = totalTime;
    }
	public String getThumbnail() {
		return m_thumbnail;
	}
	public void setThumbnail(String thumbnail) {
		m_thumbnail = thumbnail;
	}
	public String getTopDirName() {
		return m_topDirName;
	}
	public void setTopDirName(String topDirName) {
		m_topDirName = topDirName;
	}
	
    public Bitmap getGroupIcon() {
		return m_groupIcon;
	}

	public void setGroupIcon(Bitmap groupIcon) {
		m_groupIcon = groupIcon;
	}
	
	/**
	 * Recycling frees the bitmap's pixel memory, so the bitmap must no longer be drawn anywhere; a
	 * second call does nothing because the field is then null.
	 */
	public void clearGroupIcon() {
		if ( m_groupIcon != null ) {
			m_groupIcon.recycle();
			m_groupIcon = null;
		}
	}
	
    public void setParent(FileListItem parent) {
        m_pParent = parent;
    }
    public FileListItem getParent() {
        return m_pParent;
    }
    
    public void setDirectory(boolean directory) {
    	m_directory = directory;
    }
    
    public boolean isDirectory() {
    	return m_directory;
    }
    
    public void setLastModified(long lastModified) {
    	m_lastModified = lastModified;
    }
    
    public long getLastModified() {
    	return m_lastModified;
    }
	
    public void setAlbum(String album) {
    	m_album = album;
    }
    
    public String getAlbum() {
    	return m_album;
    }

    public void setUri(Uri uri) {
    	this.uri = uri;
    }
    
    public Uri getUri() {
    	return uri;
    }

    public boolean getHaveMedia() {
        return m_bHaveMedia;
    }

    /**
     * The child's media type must already be set, since a null type throws here; a child typed
     * "MP4" sets m_bHaveMedia, one typed "directory" does not.
     */
    public void setSubItem(FileListItem item) {
        if (item.getMediaType().compareToIgnoreCase("Directory") != 0) {
        	m_bHaveMedia = true;
        }
        m_vSubItems.add(item);
    }

    public void delSubItem(FileListItem item) {
        m_vSubItems.remove(item);
    }

    public ArrayList<FileListItem> getSubItems() {
        return m_vSubItems;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here; m_bHaveMedia can
     * be raised here but is never lowered.
     */
    public void setSubItems(ArrayList<FileListItem> m_vSubItems) {
        this.m_vSubItems = m_vSubItems;
        for (int i = 0; i < m_vSubItems.size(); i++) {
        	FileListItem item = m_vSubItems.get(i);
			if (item.getMediaType().compareToIgnoreCase("Directory") != 0) {
				m_bHaveMedia = true;
			}
        }
    }

    /**
     * True when the extension is in the colon-separated "extraFileFormat" preference (default
     * "mp4:m4v:3gp"), otherwise whenever it is not a Helix type: "MP4" matches the list, "avi" is
     * not a Helix type so it returns true, and "rmvb" is in neither case so it returns false.
     */
    public boolean isNeedSysDecode(Context context, String mediaType) {
    	String FormatList = IMPUtil.getPref(context, "extraFileFormat", "mp4:m4v:3gp");
    	String[] tempList = FormatList.split(":");
    	for (int i = 0; i < tempList.length; i++) {
    		if (mediaType.compareToIgnoreCase(tempList[i]) == 0) {
    			return true;
    		}
    	}
        return !isNeedHelixDecode(mediaType);
    }
    
    /**
     * Case-insensitive match on rm, rmvb or rv only.
     */
    public boolean isNeedHelixDecode(String mediaType) {
    	return mediaType.compareToIgnoreCase("rm") == 0 ||
    	    	mediaType.compareToIgnoreCase("rmvb") == 0 ||
    	    	mediaType.compareToIgnoreCase("rv") == 0;
    }
    
} // END class FileListItem
