/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the native ID3 tag reader, replaced by the project's own MP3 tag parser
 * (com.altarel.mobile.metaparser). An unreadable file gives null.
 */
package com.ixdavan.mmid.MobileSDK;

import com.altarel.mobile.metaparser.MP3File;

import java.io.IOException;

class ID3TAGJNI {
    /** The SDK's own id written into a file; this reader knows no such frame, so null. */
    public String GetGNID(String inputFile) {
        return null;
    }

    public String GetArtist(String inputFile) {
        MP3File f = read(inputFile);
        return f == null ? null : f.getArtist();
    }

    public String GetAlbum(String inputFile) {
        MP3File f = read(inputFile);
        return f == null ? null : f.getAlbum();
    }

    public String GetTitle(String inputFile) {
        MP3File f = read(inputFile);
        return f == null ? null : f.getTitle();
    }

    public String GetGenre(String inputFile) {
        MP3File f = read(inputFile);
        return f == null ? null : f.getGenre();
    }

    private static MP3File read(String path) {
        try {
            MP3File f = new MP3File(path, false);
            f.parse();
            f.close();
            return f;
        } catch (IOException e) {
            return null;
        }
    }
}
