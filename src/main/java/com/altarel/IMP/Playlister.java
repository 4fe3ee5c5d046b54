/*
 * Keeps a music player's play queue: a list of track ids with a cursor (mQueuePos), an optional
 * random visiting order for shuffle, a short history of positions, and a one-entry path list for
 * playing a single file. enqueue and setPlaylist build the queue through addTracks. next and prev
 * move the cursor according to the shuffle and repeat modes, and removeTracks renumbers the cursor
 * and shuffle order after deletions. saveQueue and reloadQueue persist the queue, cursor and modes
 * in the "Music" preferences so a later instance can restore them. One-shot mode suspends both
 * saving and cursor movement.
 */
package com.altarel.IMP;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

public class Playlister {
    @SuppressWarnings("unused")
    final private static String TAG="RP-Playlister";
    
    /**
     * Upper bound on mHistory; next drops the oldest entry once an eleventh is added.
     */
    final static private int MAX_HISTORY_SIZE = 10;
    
    /**  Shuffle mode kinds */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    /** Repeat mode kinds */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    /**
     * Actions for enqueue. NEXT inserts after the current track when one follows. NOW appends and
     * moves the cursor to the first added track. Any other value, LAST included, just appends.
     */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;

	private int mShuffleMode = SHUFFLE_NONE;
	private int mRepeatMode = REPEAT_NONE;
	/**
	 * Values for mPlaylistType: reloadQueue sets the id kind and setFileToPlay in one-shot mode
	 * sets the path kind.
	 */
	private int PLAYLIST_ID = 0;
	private int PLAYLIST_PATH = 1;
	private int mPlaylistType=PLAYLIST_ID; // 0: id based, 1: path based playlist
	
    /**
     * Queue positions in the order shuffle plays them, with mShuffleIndex as the cursor into it.
     * It is null until shuffle() runs with shuffle on, and setShuffleMode sets it back to null
     * when turning shuffle off.
     */
    private ArrayList<Integer> mShuffleIndexList=null;
    private ArrayList<Integer> mPlaylist = new ArrayList<Integer>();
    /**
     * Holds the single file queued by the one-shot paths; next and prev never read it.
     */
    private ArrayList<String> mPathPlaylist = new ArrayList<String>();
    /**
     * Queue positions (not ids) that next moved away from, oldest first.
     */
    private Vector<Integer> mHistory = new Vector<Integer>(MAX_HISTORY_SIZE);
    /**
     * Index into mPlaylist of the current track, or -1 when none is selected or playback ran off
     * the end.
     */
    private int mQueuePos = -1;
    private int mShuffleIndex = -1;
    /**
     * Card the saved queue belongs to; reloadQueue restores a queue only when this matches the
     * stored "cardid".
     */
    private int mCardId = 0;
    private Context mContext=null;
    private SharedPreferences mPreferences;
    private String mFileToPlay;
    private boolean mOneShot=false;
    private String mAlbumArtPath=null;  // albumart for a path based playlist
    
    /**
     * Digit table for the reversed-hex id encoding that saveQueue writes and reloadQueue decodes.
     */
    private final char hexdigits[] = new char[] {
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };
    
    public Playlister(Context ctx){
    	mContext=ctx;
    	mPreferences = mContext.getSharedPreferences("Music",
                Context.MODE_PRIVATE);
    	
    	// Only the repeat and shuffle modes are restored here; the queue itself is restored only
    	// by reloadQueue.
    	readPlaylistPrefs();
    }
 
    public void readPlaylistPrefs(){
    	int repmode = mPreferences.getInt("repeatmode", REPEAT_NONE);
        // Stored values outside the known constants fall back to REPEAT_NONE.
        if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
        	repmode = REPEAT_NONE;
        }
        mRepeatMode = repmode;
        
        int shufmode = mPreferences.getInt("shufflemode", SHUFFLE_NONE);
        if (shufmode != SHUFFLE_NORMAL) {
        	shufmode = SHUFFLE_NONE;
        }
        // Turning shuffle on here does not build mShuffleIndexList, so next and prev walk the
        // queue in order until shuffle() runs.
        mShuffleMode = shufmode;
    }
    
    /**
     * History, shuffle order and modes are left untouched; only the queue contents, cursor and
     * album art are reset.
     */
    public void clear() {
    	mPlaylist.clear();
    	mPathPlaylist.clear();
        mQueuePos = -1;
        mAlbumArtPath = null;
    }
    
    public void setOneShot(boolean bOneShot){
    	mOneShot=bOneShot;
    }
    
    public boolean getOneShot(){
    	return mOneShot;
    }
    
    public int getCurrentId(){
    	int id = -1;
    	if (!mPlaylist.isEmpty() && mQueuePos >= 0 && mQueuePos <mPlaylist.size()) {
    		id = mPlaylist.get(mQueuePos);
    	}
		return id;
    }
    
    public String getAlbumArtPath(){
    	return mAlbumArtPath;
    }
    
    /**
     * In one-shot mode the id queue is emptied and the path becomes the only path entry, with no
     * cursor. Otherwise only the path and art are recorded and the id queue stays as it is.
     */
    public void setFileToPlay(String pathFileToPlay, String pathAlbumArt,boolean bOneShotMode) {
    	mOneShot=bOneShotMode;
    	if(mOneShot){
    		clear();
    		mPlaylistType=PLAYLIST_PATH;
    		addTrack(pathFileToPlay);
    		mQueuePos=-1;
    	}
	    mFileToPlay=pathFileToPlay;
	    mAlbumArtPath=pathAlbumArt;
   }
   
   /**
    * With full false, only the cursor, seek position and modes are written, so a queue saved
    * earlier stays paired with its card id.
    */
   public void saveQueue(boolean full, long playerPos) {
   	Log.d(TAG,"saveQueue: "+ full);
   	if(mOneShot==false){
		SharedPreferences.Editor ed = mPreferences.edit();
		System.currentTimeMillis();
		if (full) { // save the queue
            StringBuilder q = new StringBuilder();
            int len = mPlaylist.size();
            // Each id is written as hex digits, lowest first, and ended by ';'. For example, 26
            // gives 'a' then '1', stored as "a1;". Zero is written as "0;" because the digit loop
            // would emit nothing.
            for (int i = 0; i < len; i++) {
                int n = mPlaylist.get(i);
                if (n == 0) {
                    q.append("0;");
                } else {
                    while (n > 0) {
                        int digit = n & 0xf;
                        n >>= 4;
                        q.append(hexdigits[digit]);
                    }
                    q.append(";");
                }
            }
            ed.putString("queue", q.toString());
	        // cardid is stored only with a full queue; its presence is what makes reloadQueue
	        // decode this hex format.
	        ed.putInt("cardid", mCardId);
		}
		ed.putInt("curpos", mQueuePos);
		ed.putLong("seekpos", playerPos);
        
        ed.putInt("repeatmode", mRepeatMode);
		ed.putInt("shufflemode", mShuffleMode);
	    ed.commit();
   	}else{
   		Log.d(TAG,"no saveQueue: mOneShot");
   	}
   }
   
  /**
   * Adopts cardid as the current card, then restores the saved queue only if the stored card
   * matches. Without a stored card id, entries are read as decimal numbers instead of reversed
   * hex.
   */
  public void reloadQueue(int cardid) {
  	Log.d(TAG,"reloadQueue: "+ cardid);
  	String q = null;
  	boolean newstyle = false;
  	int id = mCardId;
  	mCardId = cardid;
  	id = mCardId;
  	if (mPreferences.contains("cardid")) {
  		newstyle = true;
  		id = mPreferences.getInt("cardid", ~id);
  	}
  	if (id == mCardId) {
  		// Only restore the saved playlist if the card is still
  		// the same one as when the playlist was saved
  		q = mPreferences.getString("queue", "");
  	}
  	// Empty or one-character strings are ignored and the current queue is kept as is.
  	if (q != null && q.length() > 1) {
  		String[] entries = q.split(";");
  		int len = entries.length;
  		clear(); // clearArrayLists
  		mPlaylistType=PLAYLIST_ID; // 0: id based, 1: path based playlist
  		
  		for (int i = 0; i < len; i++) {
  			if (newstyle) {
  				int n = 0;
  				String revhex = entries[i];
  				// Reads digits from the end back to the start, reversing saveQueue. For "a1" it
  				// takes '1' (n=1), then shifts and adds 'a' to get 16+10=26.
  				for (int j = revhex.length() - 1; j >= 0; j--) {
  					n <<= 4;
  					char c = revhex.charAt(j);
  					if (c >= '0' && c <= '9') {
  						n += c - ('0');
  					} else if (c >= 'a' && c <= 'f') {
  						n += 10 + c - ('a');
  					} else {
		  				// bogus playlist data
  						Log.w(TAG, "Bad playlist, resetting ="+c);
		  				// Zeroing len ends the outer loop and makes the curpos check below fail,
		  				// so the whole restored list is discarded.
		  				len = 0;
		  				break;
  					}
		  		}
	  			mPlaylist.add(n);
	  			Log.d(TAG,"reloadQueue: add="+n);
  			} else {
	  			// Old-style entries are decimal; a non-numeric entry makes parseInt throw
	  			// NumberFormatException out of this method.
	  			mPlaylist.add(Integer.parseInt(entries[i]));
		  		Log.d(TAG,"reloadQueue: old add="+entries[i]);
  			}
  		}
	  	
  		// The saved cursor must fall within the restored entries; it defaults to 0 when none was
  		// saved.
  		int pos = mPreferences.getInt("curpos", 0); // get last known position from preferences.
	  	if (pos < 0 || pos >= len) {
	  		// The saved playlist is bogus, discard it
	  		Log.w(TAG, "Bad playlist, discarding...curpos="+pos);
	  		clear();
	  	}else{
	  		mQueuePos=pos;
	  	}
    }
   }

    public int getPlaylistLen() {
      	return mPlaylist.size();
    }
    public boolean isEmpty() {
      	return mPlaylist.isEmpty();
    }
    
    private void addTrack(String pathFileToPlay){
    	mPathPlaylist.add(pathFileToPlay);
    }
    
    /**
     * position is clamped to 0..size. The whole list is reshuffled when shuffle is on. A startplay
     * outside the added tracks puts the cursor at the insertion point if no track is selected.
     */
    private void addTracks(int[] list, int position, int startplay) {
    	if (position < 0) {
    		position = 0;
    	} else if (position > getPlaylistLen()) {
    		position = getPlaylistLen();
    	}
    	int end = position;

    	// Inserts in order at consecutive slots; for example, [8,9] at position 1 of [5,6,7] gives
    	// [5,8,9,6,7].
    	for (int i = 0; i < list.length; i++) {
    		mPlaylist.add(end++, list[i]);
    	}

    	if (mShuffleMode != SHUFFLE_NONE) {
    		// The reshuffle numbers every position afresh and resets mShuffleIndex to 0, since
    		// after the insert the old entries no longer point at the same tracks.
    		shuffle();
    	}
    	
    	if (startplay >= 0 && startplay < list.length) {
    		mQueuePos = position + startplay;
    		
    		if (mShuffleMode != SHUFFLE_NONE) {
    			// set mShuffleIndex to the selected item
    			Integer playpos = mQueuePos;
    			// remove(Integer) removes by value, not by index. Moving the chosen position to
    			// slot 0 matches the mShuffleIndex of 0 set by shuffle(), so the selected track
    			// plays first.
    			mShuffleIndexList.remove(playpos);
    			mShuffleIndexList.add(0, playpos);
    		}
    	} else if (mQueuePos < 0) {
    		mQueuePos = position;
    	}
    }
    /**
     * Example: with [5,6,7] and cursor 0, NEXT with [8,9] gives [5,8,9,6,7] and keeps the cursor.
     * NOW appends to give [5,6,7,8,9] and moves the cursor to 5-2=3.
     */
    public void enqueue(int[] list, int action) {
        synchronized (this) {
            // NEXT falls back to appending only when nothing follows the cursor.
            if (action == NEXT && mQueuePos + 1 < getPlaylistLen()) {
                addTracks(list, mQueuePos + 1, -1);
            } else {
                // action is not NEXT, or there is nothing after the current track
            	// for NOW the cursor moves to the first of the added tracks
                addTracks(list, getPlaylistLen(), -1);
                if(action == NOW)
                	mQueuePos=getPlaylistLen()-list.length;
            }

            // Leaves the cursor at 0 or more, for example after enqueuing into a queue whose
            // cursor was cleared.
            if (mQueuePos < 0) {
                mQueuePos = 0;
            }
        }
    }
    
    /**
     * Replaces the queue and selects list[position]; an out-of-range position selects the first
     * track. History is dropped because its positions referred to the old queue.
     */
    public void setPlaylist(int[] list, int position) {
    	clear();
        addTracks(list, 0, position);
        mHistory.clear();
    } 

    public int[] getQueue() {
        synchronized (this) {
            int len = getPlaylistLen();
            int[] list = new int[len];
            for (int i = 0; i < len; i++) {
                list[i] = mPlaylist.get(i);
            }
            return list;
        }
    }
	
    /**
     * A null path returns without touching the queue. Otherwise the id queue is emptied and the
     * path becomes the only path entry, with no cursor.
     */
    public void openAsync(String pathFileToPlay, String pathAlbumArt) {
        synchronized (this) {
            if (pathFileToPlay == null) {
                return;
            }
            setRepeatMode(REPEAT_NONE);
            clear();
            addTrack(pathFileToPlay);
            mQueuePos=-1;
            mFileToPlay=pathFileToPlay;
            mAlbumArtPath=pathAlbumArt;
            mOneShot=true;
        }
    }
    
    /**
     * Before switching, stores the id under the cursor as the last track played in the app's
     * default preferences. Only oneshot resets the queue to the single path; otherwise the id
     * queue is kept.
     */
    public void open(String pathFileToPlay, String pathAlbumArt, boolean oneshot){
        synchronized (this) {
            Log.v(TAG,"open:"+pathFileToPlay);

            if (pathFileToPlay == null) {
                return;
            }

            if (mPlaylist != null) {
                if(mQueuePos >= 0 && mQueuePos < mPlaylist.size()) {
                	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            		SharedPreferences.Editor sed = sp.edit();
            		sed.putInt(MediaUtils.LAST_TRACK_PLAYED_PREF, mPlaylist.get(mQueuePos));
            		sed.commit();
                }
            }
            
            if(oneshot){
	            setRepeatMode(REPEAT_NONE);
	            clear();
	            addTrack(pathFileToPlay);
	            mQueuePos=-1;
            }
            mFileToPlay=pathFileToPlay;
            mAlbumArtPath=pathAlbumArt;
            mOneShot=oneshot;            
        }
    }
    
    /**
     * Returns positions oldest first, or null rather than an empty array when there is no history.
     */
    public int[] getPlaybackHistory() {
    	int[] ret = null;
    	if (mHistory.size() > 0) {
    		ret = new int[mHistory.size()];
    		for (int i = 0; i < mHistory.size(); i++) {
    			ret[i] = mHistory.get(i).intValue();
    		}
    	}
    	return ret;
    }
    
    /**
     * Steps back one place, wrapping from the first entry to the last; with a shuffle list it
     * steps through that order instead. In one-shot mode the cursor is returned unchanged, and an
     * empty unshuffled queue yields -1.
     */
    public int prev() {
    	if(mOneShot==false){
			if (mShuffleMode != SHUFFLE_NONE && mShuffleIndexList != null && !mShuffleIndexList.isEmpty()) {
				if (mShuffleIndex > 0) {
			    	mShuffleIndex--;
			    } else {
			    	mShuffleIndex = mShuffleIndexList.size() - 1;
			    }
			    mQueuePos = mShuffleIndexList.get(mShuffleIndex);
	
			} else {
			    if (mQueuePos > 0) {
			    	mQueuePos--;
			    } else {
			    	mQueuePos = getPlaylistLen() - 1;
			    }
			}
		}
		return mQueuePos;
    }
    
    /**
     * Records the current position in history, then advances. At the end of the order, REPEAT_NONE
     * without force stops with -1, REPEAT_ALL or force wraps to the start, and REPEAT_CURRENT
     * without force leaves the position unchanged. Returns -1 in one-shot mode without moving.
     */
    public int next(boolean force) {
    	int ret = -1;
    	if(mOneShot==false){
        	mHistory.add(mQueuePos);
        	if (mHistory.size() > MAX_HISTORY_SIZE) {
        		mHistory.removeElementAt(0);
        	}
        	if (mShuffleMode != SHUFFLE_NONE && mShuffleIndexList != null) {
	        	// An index of -1, left after a stop, is treated like the end: REPEAT_ALL or force
	        	// restarts the order, while REPEAT_NONE stays stopped.
	        	if (mShuffleIndex < mShuffleIndexList.size()-1 && mShuffleIndex >= 0) {
	        		mShuffleIndex++;
	            } else {
	                // we're at the end of the shuffle list
	            	if (mRepeatMode == REPEAT_NONE && force == false) {
	        			mShuffleIndex = -1;
	        		} else if (mRepeatMode == REPEAT_ALL || force == true) {
	        			mShuffleIndex = 0;
	        		}
	            }
	        	// This bounds check covers both the stopped case (-1) and an empty shuffle list.
	        	if (mShuffleIndex >= 0 && mShuffleIndex < mShuffleIndexList.size()) {
	        		mQueuePos = mShuffleIndexList.get(mShuffleIndex);
	        	} else {
	        		mQueuePos = -1;
	        	}
        } else {
	        	if (mQueuePos < getPlaylistLen() - 1&&mQueuePos>=0) {
	        		mQueuePos++;
	            } else {
		        	// we're at the end of the list
	            	if (mRepeatMode == REPEAT_NONE && force == false) {
	                    mQueuePos = -1;
	            	} else if (mRepeatMode == REPEAT_ALL || force == true) {
	                    mQueuePos = 0;
	            	}
	            }
        	}
        	ret = mQueuePos;
    	}
    	
    	return ret;
    }
    
    /**
     * Removes the range of tracks specified from the play list.
     * @param first The first file to be removed
     * @param last The last file to be removed
     * @return the number of tracks deleted
     */
    public int removeTracks(int first, int last) {
        synchronized (this) {
            // The range is clamped to the list; for example, removeTracks(3, 99) on 5 tracks
            // removes positions 3 and 4.
            if (last < first) return 0;
            if (first < 0) first = 0;
            if (last >= getPlaylistLen()) last = getPlaylistLen() - 1;
        
            for(int k=first;k<=last;k++){
            	// Removing at index first each time works because the later tracks shift down into
            	// that slot.
            	mPlaylist.remove(first);
            }
            int num = last - first + 1;
            // Only a cursor past the range shifts; a cursor inside the range keeps its value. For
            // example, removing 1..2 with the cursor at 4 moves it to 2.
            if (num > 0 && mQueuePos > last) {
            	mQueuePos -= num;
            }
            if (num > 0 && mShuffleIndexList != null) {
            	// Walks backwards so that remove(i) skips nothing. Removed entries before
            	// mShuffleIndex pull it back by one, and positions after the range shift down by
            	// num to keep naming the same tracks.
            	for (int i = mShuffleIndexList.size() - 1; i >= 0; i--) {
            		int idx = mShuffleIndexList.get(i);
            		if (idx >= first && idx <= last) {
            			mShuffleIndexList.remove(i);
            			if (i < mShuffleIndex) {
            				mShuffleIndex--;
            			}
            		} else if (idx > last) {
            			mShuffleIndexList.set(i, idx - num);
            		}
            	}
            }
            return last - first + 1;
        }
    }
    
    /**
     * Removes every occurrence of id, each time the first match by value. Each occurrence before
     * the cursor pulls it back by one, so the cursor stays on the same track.
     */
    public int  removeTrack(int id) {
    	int numremoved = 0;
        synchronized (this) {
            while (mPlaylist.contains(id)) {
            	if (mPlaylist.indexOf(id) < mQueuePos) {
            		mQueuePos--;
            	}
                mPlaylist.remove(new Integer(id));
                numremoved += 1;
            }
            
            return numremoved;
        }
    }    
    
    /**
     * Acts only when the requested mode differs. Turning shuffle on builds the order through
     * toggleShuffleMode; turning it off then calls shuffle() to drop the order.
     */
    public void setShuffleMode( int shufflemode) {
	    if(mShuffleMode!=shufflemode){
	    	toggleShuffleMode();
	    	if (mShuffleMode == SHUFFLE_NONE) shuffle();
	    }
    }
    /**
     * Builds a random permutation of positions 0..size-1 with a fresh Random, so each call gives a
     * new order.
     */
    private void shuffle(){
    	mShuffleIndex = 0;
    	mShuffleIndexList=null;
        if (mShuffleMode != SHUFFLE_NONE) {
            mShuffleIndexList = new ArrayList<Integer>();
            for (int i = 0; i < mPlaylist.size(); i++) {
                mShuffleIndexList.add(Integer.valueOf(i));
            }
            Collections.shuffle(mShuffleIndexList, new Random());
        }
    }
    
    public int getShuffleMode() {
        return mShuffleMode;
    }
    
    /**
     * Advances toggleRepeatMode by one step when the argument differs from the current mode.
     */
    public void setRepeatMode( int repeatmode) {
	    if(repeatmode!=mRepeatMode){
	    	toggleRepeatMode();
	    }
    }
    public int getRepeatMode() {
        return mRepeatMode;
    }
    
    /**
     * Also records the new state under "shuffle" via IMPUtil.setPref, a key separate from the
     * "shufflemode" key that saveQueue writes. Turning shuffle on puts the current position at
     * slot 0, where mShuffleIndex starts, so the playing track stays current.
     */
    public int toggleShuffleMode() {
    	if (mShuffleMode == SHUFFLE_NONE) {
			mShuffleMode = SHUFFLE_NORMAL;
			IMPUtil.setPref(mContext, "shuffle", true);
			shuffle();
			// Moving current playlist item to beginning of shuffle list
			if (mQueuePos >=0 && mQueuePos < mPlaylist.size()) {
				Integer playpos = mQueuePos;
				mShuffleIndexList.remove(playpos);
				mShuffleIndexList.add(0,playpos);
			}
		} else {
			mShuffleMode = SHUFFLE_NONE;
			IMPUtil.setPref(mContext, "shuffle", false);
		}
	
		return mShuffleMode;
    }
	
    /**
     * Cycles NONE, ALL, CURRENT, then back to NONE, and records the result under "repeat".
     */
    public int toggleRepeatMode() {
		if (mRepeatMode == REPEAT_NONE) {
			mRepeatMode = REPEAT_ALL;
		} else if (mRepeatMode == REPEAT_ALL) {
			mRepeatMode = REPEAT_CURRENT;
		} else {
			mRepeatMode = REPEAT_NONE;
		}
	
    	IMPUtil.setPref(mContext, "repeat", mRepeatMode);
		
		return mRepeatMode;
    }
    
    public String getPath(){
    	return mFileToPlay;
    }
    
    
    /**
     * Gives the same result as getCurrentId: the id under the cursor, or -1.
     */
    public int getAudioId() {
    	int id=-1;
		if (mQueuePos >= 0 && mQueuePos < mPlaylist.size()) {
			id = mPlaylist.get(mQueuePos);
		}
		return id;
    }
    public int getQueuePosition() {
        return mQueuePos;
    }   
    /**
     * The accepted range is 0 through size inclusive; anything else resets to 0. mShuffleIndex is
     * not moved.
     */
    public void setQueuePosition(int position) {
        if (position < 0 || position > mPlaylist.size()) {
        	position = 0;
        }
    	mQueuePos=position;
    }
    
    public int getPositionById(int id){
		synchronized (this) {
			return mPlaylist.indexOf(id);
		}
    }

    /**
     * With shuffle and REPEAT_NONE, the last shuffle slot counts as last. Any repeat mode other
     * than REPEAT_NONE never counts as last. Otherwise the final queue index counts, so an empty
     * queue with cursor -1 also counts as last.
     */
    public boolean isLastPosition() {
    	boolean last=false;
        if (mShuffleMode!=SHUFFLE_NONE  && mRepeatMode == REPEAT_NONE){
        	if(mShuffleIndexList!=null){
        		last = (mShuffleIndex == mShuffleIndexList.size()-1);
        	}
        }else if (mRepeatMode == REPEAT_CURRENT ||mRepeatMode == REPEAT_ALL){
        	last=false;
        }else{
            last = ((mQueuePos == mPlaylist.size() - 1));
        } 
        return last;
    }   
}
