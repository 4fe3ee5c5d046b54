package com.altarel.mobile.metaparser;

import java.io.IOException;

/**
 * Source of media metadata read from a file.
 */
public interface MetaDataProvider
{
    /**
     * Parses the metadata.
     * 
     * @throws IOException if the file can't be read
     */
    public void parse() throws IOException;
    
    /**
     * Closes the underlying file.
     * 
     * @throws IOException if the file can't be closed
     */
    public void close() throws IOException;
    
    public String getAlbum();
    public String getArtist();
    public String getTitle();
    public String getYear();
    public String getGenre();
    public int getTrackNumber();
    public int getType();
    public long getSize();

    public byte[] getImageData();    
    public String getVersionInfo();

    public int getArtistId();
    public int getAlbumId();
    public int getTrackId();
    public int getDuration();
}
