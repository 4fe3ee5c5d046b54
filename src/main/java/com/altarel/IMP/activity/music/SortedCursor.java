package com.altarel.IMP.activity.music;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.BaseColumns;

import com.altarel.util.Log;

import java.util.HashMap;

/**
 * Presents the wrapped cursor's rows in the order of sortedAudioIds. Position p is the row whose
 * _ID equals sortedAudioIds[p].
 */
public class SortedCursor extends CursorWrapper {
    @SuppressWarnings("unused")
    private static final String TAG = "RealPlayer-SortedCursor";
    
    private HashMap<Integer, Integer> mUnsortedId2Index = null;
    private HashMap<Integer, Integer> mSortedIndex2Id = null;
    private int mCurPos = -1;
    private int mLastPos = -1;
    
    
    /**
     * For example, if the wrapped ids are [7,3,9] and the sorted ids are [9,7], position 0 maps to
     * row 2 and position 1 to row 0. The position starts at -1, before the first row. With null
     * sortedAudioIds, the last position stays -1 too and every move returns false.
     */
    public SortedCursor(Cursor c, int[] sortedAudioIds)
    {
        super(c);

        mUnsortedId2Index = new HashMap<Integer, Integer>();
        mSortedIndex2Id = new HashMap<Integer, Integer>();
        
        if (c != null && c.moveToFirst()) {
        	int index = 0;
	        
	        // Map each audio id to its row index in the unsorted cursor.
	
	        int col = c.getColumnIndexOrThrow(BaseColumns._ID);
	        do {
	            int audioId = c.getInt(col);
	            mUnsortedId2Index.put(new Integer(audioId), new Integer(index));
	
	            index++;
	        } while (c.moveToNext());
	        
	        // Puts the wrapped cursor back before its first row, where the sorted position starts.
	        c.moveToPosition(-1);
        }
        
        if (sortedAudioIds != null) {
	        for (int i = 0 ; i < sortedAudioIds.length ; i++) {
	        	int audioId = sortedAudioIds[i];
	        	mSortedIndex2Id.put(new Integer(i), new Integer(audioId));
	        }
        }        
   
        if (sortedAudioIds != null && sortedAudioIds.length > 0) {
        	mLastPos = sortedAudioIds.length-1;
        }
        
        return;
    }

    /**
     * Every id in sortedAudioIds must appear in the wrapped cursor's _ID column.
     */
    private int translateIndex(int index) {
        int newIndex;
        Integer audioId = mSortedIndex2Id.get(new Integer(index));
        Integer retValue = mUnsortedId2Index.get(new Integer(audioId.intValue()));
    	if (retValue == null){
            Log.e(TAG, "ERROR: newIndex should not be null");
    	}
    	newIndex = retValue.intValue();
    	return newIndex;
    }    
    
    public boolean moveToFirst() { 	
    	int index = 0;
    	boolean retVal = false;
        if (mLastPos != -1) {
            mCurPos = index;  
            retVal = super.moveToPosition(translateIndex(index));
            return retVal;
        }else{        
            return retVal; 
        }
    }

    public boolean moveToLast() {
    	boolean retVal = false;
    	if(mLastPos == -1){
        	return retVal;
        }else{
            mCurPos = mLastPos;  
            retVal = super.moveToPosition(translateIndex(mCurPos));
            return retVal;
        }
    }

    public boolean move(int offset) {
    	boolean retVal = false;
    	// Fails without moving when the target is before the first or past the last sorted position.
    	if(mCurPos+offset < 0 || (mCurPos+offset > mLastPos)){
    		return retVal;
    	}else{
            mCurPos = mCurPos+offset;  
            retVal = super.moveToPosition(translateIndex(mCurPos));
            return retVal;
        }
    }

    public boolean moveToPosition(int position) {
    	boolean retVal = false;
    	if(mLastPos == -1 || position < 0 || position > mLastPos){
        	return retVal;
        }else{
            mCurPos = position;  
            retVal = super.moveToPosition(translateIndex(mCurPos));
            return retVal;
        }
    }

    public boolean moveToNext() {
    	boolean retVal = false;
    	// Stops at the last sorted position and leaves mCurPos unchanged.
    	if(mCurPos >= mLastPos){
        	return retVal;
    	}else{
	        mCurPos = mCurPos+1;
	        retVal = super.moveToPosition(translateIndex(mCurPos));
	        return retVal;
    	}    
    }

    /**
     * Reports the sorted position, not the wrapped cursor's row. It reads -1 right after
     * construction.
     */
    public int getPosition() {
    	return mCurPos;
    }

    @Override
    public int getCount() {
    	return mLastPos + 1;
    }

    public boolean moveToPrevious() {
	boolean retVal = false;
	// Stops at position 0.
	if(mCurPos <= 0){
	    return retVal;
	}else{
	    mCurPos = mCurPos-1;
	    retVal = super.moveToPosition(translateIndex(mCurPos));
	    return retVal;
	}
    }
}
