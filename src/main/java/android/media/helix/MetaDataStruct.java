/*
 * Holds the text fields for one file that HelixMetaDataExtractor.Extract receives to fill.
 */
package android.media.helix;

public class  MetaDataStruct {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String duration;
}
