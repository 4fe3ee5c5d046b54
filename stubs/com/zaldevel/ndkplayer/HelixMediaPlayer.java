/*
 * Stand-in for the Helix native player (libhelixplayerndk), a native renderer that is not served
 * and not rebuilt here. It plays through android.media.MediaPlayer, which it extends, and adds
 * only the members the app calls. LibraryLoader is not used.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.media.MediaPlayer;

public class HelixMediaPlayer extends MediaPlayer {
    private String mToken;
    private final HelixEqualizer mEqualizer = new HelixEqualizer();

    public HelixMediaPlayer(Context context) {
        super();
    }

    /** Keeps the Helix licence token the renderer is opened with. */
    public void setToken(String token) {
        mToken = token;
    }

    public HelixEqualizer GetEqualizer() {
        return mEqualizer;
    }

    /**
     * The equalizer settings of the native renderer; the stand-in keeps them, as the sound is not
     * rendered here.
     */
    public static class HelixEqualizer {
        private boolean mEnabled;
        private float mPreAmpGain;
        private float[] mBands = new float[0];

        public void Enable(boolean enable) {
            mEnabled = enable;
        }

        public void SetNumberOfBands(int bands) {
            float[] b = new float[bands];
            System.arraycopy(mBands, 0, b, 0, Math.min(bands, mBands.length));
            mBands = b;
        }

        public void SetPreAmpGain(float gain) {
            mPreAmpGain = gain;
        }

        public void SetBand(int index, float gain) {
            if (index >= 0 && index < mBands.length) {
                mBands[index] = gain;
            }
        }

        public void SetBand(float[] gains) {
            mBands = gains.clone();
        }
    }
}
