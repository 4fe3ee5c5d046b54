/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the tag values of one file for an album-id lookup.
 */
package com.ixdavan.mmid.MobileSDK;

class GNAlbumIdAttributes {
    private final String filePath;
    private String gnId;
    private String albumTitle;
    private String trackTitle;
    private String artist;
    private String genre;

    GNAlbumIdAttributes(String filePath) {
        this.filePath = filePath;
    }

    String getFilePath() {
        return filePath;
    }

    String getGnId() {
        return gnId;
    }

    void setGnId(String gnId) {
        this.gnId = gnId;
    }

    String getAlbumTitle() {
        return albumTitle;
    }

    void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    String getTrackTitle() {
        return trackTitle;
    }

    void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    String getArtist() {
        return artist;
    }

    void setArtist(String artist) {
        this.artist = artist;
    }

    void setGenre(String genre) {
        this.genre = genre;
    }
}
