/*
 * Describes a playable item: its title, artist, album and album art, its player type, default
 * resource and playback intent, plus an event callback that returns a boolean.
 */
package com.altarel.IMP;

import android.graphics.Bitmap;
import android.os.Bundle;

public interface IMediaSource {
    public String getTitle();
    public String getArtist();
    public String getAlbumArtPath();
    public Bitmap getAlbumArtBitmap();
    public String getAlbum();
    public int    getPlayerType();
    public int    getDefaultResId();
    public String getPlaybackIntent();
    
    public boolean onEvent(int eventid, Bundle bundle);
}
