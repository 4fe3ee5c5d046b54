package com.altarel.mobile.metaparser;

import com.altarel.mobile.debug.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads metadata (title, artist, album, genre, year, track number and artwork)
 * from an MP4 file.
 */
public final class MP4File extends RandomAccessFile
        implements MetaDataProvider {

    // MP4 Box types
    public static final byte [] BOX_TYPE_USER_DATA = { (byte)'u', (byte)'d', (byte)'t', (byte)'a' }; //0x75647461;
    public static final byte [] BOX_TYPE_META = { (byte)'m', (byte)'e', (byte)'t', (byte)'a' }; //0x6d657461;
    public static final byte [] BOX_TYPE_FILE_TYPE = { (byte)'f', (byte)'t', (byte)'y', (byte)'p' }; //0x66747970;
    public static final byte [] BOX_TYPE_HANDLER_REFERENCE = { (byte)'h', (byte)'d', (byte)'l', (byte)'r' }; //0x68646c72;
    public static final byte [] BOX_TYPE_MOVIE = { (byte)'m', (byte)'o', (byte)'o', (byte)'v' }; //0x6d6f6f76;
    public static final byte [] BOX_TYPE_MOVIE_HEADER = { (byte)'m', (byte)'v', (byte)'h', (byte)'d' }; //0x6d766864;
    public static final byte [] BOX_TYPE_VIDEO_MEDIA_HEADER = { (byte)'v', (byte)'m', (byte)'h', (byte)'d' }; //0x766d6864;
    public static final byte [] BOX_TYPE_TRACK = { (byte)'t', (byte)'r', (byte)'a', (byte)'k' }; //0x7472616b;
    public static final byte [] BOX_TYPE_TRACK_HEADER = { (byte)'t', (byte)'k', (byte)'h', (byte)'d' }; //0x746b6864;
    public static final byte [] BOX_TYPE_MEDIA = { (byte)'m', (byte)'d', (byte)'i', (byte)'a' }; //0x6d646961;
    public static final byte [] BOX_TYPE_MEDIA_HEADER = { (byte)'m', (byte)'d', (byte)'h', (byte)'d' }; //0x6d646864;
    public static final byte [] BOX_TYPE_MEDIA_INFORMATION = { (byte)'m', (byte)'i', (byte)'n', (byte)'f' }; //0x6d696e66;
    public static final byte [] BOX_TYPE_SAMPLE_TABLE = { (byte)'s', (byte)'t', (byte)'b', (byte)'l' }; //0x7374626c;
    public static final byte [] BOX_TYPE_CHUNK_OFFSET = { (byte)'s', (byte)'t', (byte)'c', (byte)'o' }; //0x7374636f;
    public static final byte [] BOX_TYPE_SAMPLE_TO_CHUNK = { (byte)'s', (byte)'t', (byte)'s', (byte)'c' }; //0x73747363;
    public static final byte [] BOX_TYPE_SAMPLE_SIZE = { (byte)'s', (byte)'t', (byte)'s', (byte)'z' }; //0x7374737a;
    public static final byte [] BOX_TYPE_DECODING_TIME_TO_SAMPLE = { (byte)'s', (byte)'t', (byte)'t', (byte)'s' }; //0x73747473;
    public static final byte [] BOX_TYPE_MEDIA_DATA = { (byte)'m', (byte)'d', (byte)'a', (byte)'t' }; //0x6d646174;

    public static final byte [] BOX_TYPE_TITLE = { (byte)'t', (byte)'i', (byte)'t', (byte)'l' }; //0x7469746c;
    public static final byte [] BOX_TYPE_ARTIST = { (byte)'p', (byte)'e', (byte)'r', (byte)'f' }; //0x70657266;
    public static final byte [] BOX_TYPE_GENRE = { (byte)'g', (byte)'n', (byte)'r', (byte)'e' }; //0x676e7265;
    public static final byte [] BOX_TYPE_ARTWORK = { (byte)'c', (byte)'o', (byte)'v', (byte)'r' }; //0x636f7672;

    public static final byte [] BOX_TYPE_APPLE_LIST = { (byte)'i', (byte)'l', (byte)'s', (byte)'t' }; //0x696c7374;

    public static final byte [] BOX_TYPE_APPLE_TITLE = { (byte)0xA9, (byte)'n', (byte)'a', (byte)'m' }; //0xa96e616d;
    public static final byte [] BOX_TYPE_APPLE_ARTIST = { (byte)0xA9, (byte)'A', (byte)'R', (byte)'T' }; //0xa9415254;
    public static final byte [] BOX_TYPE_APPLE_ALBUM = { (byte)0xA9, (byte)'a', (byte)'l', (byte)'b' }; //0xa9616c62;
    public static final byte [] BOX_TYPE_APPLE_YEAR = { (byte)0xA9, (byte)'d', (byte)'a', (byte)'y' }; //0xa9646179;
    public static final byte [] BOX_TYPE_APPLE_GENRE = { (byte)0xA9, (byte)'g', (byte)'e', (byte)'n' }; //0xa967656e;
    public static final byte [] BOX_TYPE_APPLE_GENRE_NUMBER = { (byte)'g', (byte)'n', (byte)'r', (byte)'e' }; //0x676e7265;
    public static final byte [] BOX_TYPE_APPLE_TRACK_NUMBER = { (byte)'t', (byte)'r', (byte)'n', (byte)'k' }; //0x74726e6b;


    private boolean m_imageOnly;
    private byte [] m_frameSizeBuffer = new byte [4];
    private String m_album = "";
    private String m_artist = "";
    private String m_genre = "";
    private String m_title = "";
    private String m_year = "";
    private String m_version = "mp41";
    private byte[] m_imageBuf = null;
    private String m_trackNumber = "";

    /**
     * Opens the MP4 file for reading.
     *
     * @param filename the file to open
     * @param image true if only the artwork is wanted
     * @throws IOException if the file can't be opened
     */
    public MP4File(String filename, boolean image) throws IOException {
        super(filename, "r");
        m_imageOnly = image;
    }

    /**
     * Parses the file; closes it if parsing fails.
     *
     * @throws IOException if the file can't be read or is malformed
     */
    public void parse() throws IOException {
        try
        {
            parseFile();
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Reads the 4-byte size of the next box.
     */
    private int getFrameSize() throws IOException
    {
        read(m_frameSizeBuffer);
        return RADEAUtils.getUnsigned31(m_frameSizeBuffer,0);
    }
    
    /**
     * Reads a text box of the given size.
     */
    private String readText(long frameSize) throws IOException 
    {
		byte[] temp = new byte[(int)frameSize];
		read(temp);
		// get the length of the UTF-16 text string
		int offs = 6;
		int len = (int)frameSize - offs;
		
		String s;
		try
		{
			// try decoding to UTF-16
			s = Util.utf16DecodeUpToZero(temp, offs, len, false);
		}
		catch (IllegalArgumentException iae)
		{
			// if that doesn't work, decode to UTF-8
			s = Util.utf8Decode(temp, offs, len-1); 
		}
		return s;
    }
    
    /**
     * Compares the first 4 bytes of two box type tags.
     */
    public static boolean compareTags(byte [] ba1, byte [] ba2)
    {
        return (((ba1[0] == ba2[0]) && (ba1[1] == ba2[1]) &&
                (ba1[2] == ba2[2]) && (ba1[3] == ba2[3])));
    }

    /**
     * Compares 4 bytes of ba1 starting at offset with the first 4 bytes of ba2.
     */
    public static boolean compareTags(byte [] ba1, int offset, byte [] ba2)
    {
        return (((ba1[offset] == ba2[0]) && (ba1[offset+1] == ba2[1]) &&
                (ba1[offset+2] == ba2[2]) && (ba1[offset+3] == ba2[3])));
    }

    private void parseFile() throws IOException 
    {
    	long framesize;
    	
        byte[] frameIdentifier = new byte[4];

        while (getFilePointer() < length())
        {
            framesize = getFrameSize();

            Log.v(0,"framesize=" + framesize + " length=" + length());

            if (framesize > length())
            {
                throw new IOException("frame size larger than file");
            }
            
            read(frameIdentifier);

            if (frameIdentifier[0] == 0) {
            	break;
            }
            
            // "atoms" whose size is 0 extend to the end of the file
            if (0 == framesize) 
            {
            	framesize = length() - getFilePointer();
            }
            // one special case where size 1 means 64-bit atom sizes are in play
            // this code doesn't support these at the moment
            else if (1 == framesize)
            {
            	throw new IOException("64-bit MP4s are not supported");
            }
            // sanity check for really broken MP4s
            else if (framesize < 8)
            {
            	throw new IOException("malformed MP4");
            }
            // Normal atom - remove the 8 bytes of size and type from the atom size 
            else
            {
            	framesize -= 8;
            }
            
            if (compareTags(frameIdentifier, BOX_TYPE_FILE_TYPE))
            {
            	byte [] versionBuffer = new byte[4];
                read(versionBuffer);
                m_version = Util.latin1Decode(versionBuffer);
                // skip the rest of the box
                skip((int) (framesize - 4));
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_META))
            {
            	// skip 4 bytes of version/flags not needed in this case
                skip(4);
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_ARTIST))
            {
            	String artist = readText(framesize);
            	if (m_artist.length() == 0)
            		m_artist = artist;
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_TITLE))
            {
                String title = readText(framesize);
            	if (m_title.length() == 0)
            		m_title = title;
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_GENRE))
            {
                String genre = readText(framesize);
            	if (m_genre.length() == 0)
            		m_genre = genre;
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_APPLE_LIST))
            {
                readAppleItemListBox(framesize);
                // image is typically last bit of meta-data in atoms
                // so if we are just reading image, we can stop now
                if (m_imageOnly) return;
            }
            else if (compareTags(frameIdentifier, BOX_TYPE_USER_DATA) ||
            		 compareTags(frameIdentifier, BOX_TYPE_MOVIE))
            {
            	// don't do anything, the child boxes are parsed on the next pass
            }
            else
            {
                // skip over the unknown box to the next one
                long nextOffs = getFilePointer() + framesize;
                if (nextOffs < length()) 
                {
                    skip((int) framesize);
                }
                else return;
            }
        }
    }

    private void skip(int framesize) throws IOException
    {
        skipBytes(framesize);
    }

	private void readAppleItemListBox(long frameSize) throws IOException
	{
		byte[] idTag = new byte[4];
		byte[] flags = new byte[16];
		long bytesRead = 0;
		
		while (bytesRead < frameSize)
		{
    		long sizeTag = getFrameSize();
			
			bytesRead += sizeTag;

			// get identifier in 00 00 00 00 type form.
			read(idTag);
			// get the 16 byte flags block
			read(flags);

			// the item must hold its 24 header bytes and fit in the rest of the file
			if (sizeTag < 24 || sizeTag - 24 > length() - getFilePointer())
			{
				throw new IOException("malformed MP4");
			}

			// byte 11 of the flag block is 0 or non-zero depending if the data
			// is numeric or text
			boolean textflag = true;
			
			// If apple number data, we convert it to meaningful text
			if (flags[11] == 0)
			{
				textflag = false;
			}

			// get the string.
			byte[] buffer = new byte[(int) (sizeTag - 24)];
			read(buffer);
			
			if (compareTags(idTag, BOX_TYPE_ARTWORK))
        	{
                try 
                {
                    m_imageBuf = buffer;                    
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                // image is typically last bit of meta-data in atoms,
                // so if we are just reading image, we can stop now
                if (m_imageOnly) return;
        	}
        	else if (compareTags(idTag, BOX_TYPE_APPLE_TRACK_NUMBER))
   			 	m_trackNumber = new String(buffer);
			else if (compareTags(idTag, BOX_TYPE_APPLE_TITLE))
				m_title = new String(buffer);
			else if (compareTags(idTag, BOX_TYPE_APPLE_ARTIST))
				m_artist = new String(buffer);
			else if (compareTags(idTag, BOX_TYPE_APPLE_ALBUM))
				m_album = new String(buffer);
			else if (compareTags(idTag, BOX_TYPE_APPLE_YEAR))
				m_year = new String(buffer);				
			else if ((compareTags(idTag, BOX_TYPE_APPLE_GENRE)) || (compareTags(idTag, BOX_TYPE_APPLE_GENRE_NUMBER)))
			{
				// Decode apple's number -> text format.
				if ((compareTags(idTag, BOX_TYPE_APPLE_GENRE_NUMBER)) && (!textflag))
				{
					// convert the value to genre string.
					try 
					{
						int value=0;
						for (int i=0; i < 2; i++)
						{
							value = value << 8;
							int b = buffer[i];
							if (b < 0) b += 256;
							value += b;
						}
						m_genre = GenreList.getGenre(value-1);
					}
					catch (NumberFormatException nfe)
					{
						nfe.printStackTrace();
					}
				}
				else
				{
					m_genre = new String(buffer);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getAlbum()
	 */
	public String getAlbum() {
		return m_album;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getArtist()
	 */
	public String getArtist() {
		return m_artist;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getGenre()
	 */
	public String getGenre() {
		return m_genre;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getImageData()
	 */
	public byte[] getImageData() {
        return m_imageBuf;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getTitle()
	 */
	public String getTitle() {
		return m_title;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getVersionInfo()
	 */
	public String getVersionInfo() {
		return m_version;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getYear()
	 */
	public String getYear() {
		return m_year;
	}

    /**
     * 
     * @see com.altarel.mobile.metaparser.MetaDataProvider#getTrackNumber()
     **/
    public int getTrackNumber()
    {
    	int trackNo = -1;
        try
        {
        	trackNo = Integer.parseInt(m_trackNumber);
        }
        catch (NumberFormatException ex)
        {
        	
        }
        
        return trackNo;
    }

    /**
     * @return the file length, or -1 if it can't be read
     */
    public long getSize()
    {
    	long size = -1;
    	
    	try 
    	{
    		size = length();
    	} 
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    	}
    	
    	return size;
    }
    
	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getAlbumId()
	 */
	public int getAlbumId() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getArtistId()
	 */
	public int getArtistId() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getDuration()
	 */
	public int getDuration() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.altarel.mobile.metaparser.MetaDataProvider#getTrackId()
	 */
	public int getTrackId() {
		return -1;
	}

    /**
     * @see com.altarel.mobile.metaparser.MetaDataProvider#getType()
     */
    public int getType() 
    {
    	return 0;
    }
}
