/*
 * Stand-in for the Helix native player (libhelixplayerndk), a native renderer that is not served
 * and not rebuilt here: the metadata that HelixRMScanner.GetMetaData answers. An unknown value is
 * "".
 */
package com.zaldevel.ndkplayer;

public class HelixMetaInfo {
    public String sTitle = "";
    public String sAlbum = "";
    public String sArtist = "";
    public String sGenre = "";
    public String sYear = "";
    /** length in milliseconds */
    public String sDuration = "";
}
