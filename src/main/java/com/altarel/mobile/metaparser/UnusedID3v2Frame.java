package com.altarel.mobile.metaparser;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Represents an ID3 v2 frame that isn't needed to extract metadata 
 * and is not specially handled.
 **/
public class UnusedID3v2Frame extends ID3v2Frame 
{
   /**
    * Constructs an ID3v2 frame.
    * 
    * @param mp3 the <B>RandomAccess</B> file to read from.
    * @param startpos the starting position in the MP3 file of this frame.
    * @param maxPos the maximum position in the MP3 file to find frames.
    * @param fid the ID of the ID3v2 frame
    * @param major the major version of the ID3v type of this frame.
    * @throws IOException if the file can't be read from.
    **/
    public UnusedID3v2Frame(RandomAccessFile mp3, long startpos, long maxPos,
            byte [] fid, byte major)
        throws IOException
    {
        super(mp3, startpos, maxPos, fid, major);
    }

    
    /* (non-Javadoc)
     * @see com.altarel.mobile.metaparser.ID3v2Frame#readContent(int)
     */
    protected final void readContent(int framesize) throws IOException {
        // skip over the unknown frame to the next one
        if (framesize > 0) {
            long filePos = m_mp3.getFilePointer();
            m_mp3.seek((int) (filePos + framesize));
        }
    }
}
