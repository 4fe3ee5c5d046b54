/*
 * Wraps a Helix player equalizer handle so callers can enable it and set the band count, pre-amp
 * gain and band gains. Each method forwards to the handle when one is present and otherwise only
 * logs. The class also declares Parcelable with a CREATOR that builds instances through the Parcel
 * constructor.
 */
package com.altarel.IMP.equalizer;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldevel.ndkplayer.HelixMediaPlayer;

public class HXEqualizer implements Parcelable {
    private static final String TAG = "HXEqualizer";
    /**
     * Native handle, which may be null; every setter checks it before forwarding.
     */
    private HelixMediaPlayer.HelixEqualizer mEqualizer = null;

    public static final Parcelable.Creator<HXEqualizer> CREATOR = new Parcelable.Creator<HXEqualizer>() {

        @Override
        public HXEqualizer createFromParcel(Parcel in) {
            return new HXEqualizer(in);
        }

        @Override
        public HXEqualizer[] newArray(int size) {
            return new HXEqualizer[size];
        }

    };

    public HXEqualizer(HelixMediaPlayer.HelixEqualizer helixEqualizer) {
        mEqualizer = helixEqualizer;
    }

    /**
     * readFromParcel assigns nothing, so an instance built here keeps mEqualizer null and each
     * setter only logs.
     */
    public HXEqualizer(Parcel in) {
        readFromParcel(in);
    }

    public void enable(boolean bEnable) {
        if (mEqualizer != null) {
            mEqualizer.Enable(bEnable);
        } else {
            Log.d(TAG, "mEqualizer is null");
        }
    }

    public void setNumberOfBands(int bands) {
        if (mEqualizer != null) {
            mEqualizer.SetNumberOfBands(bands);
        } else {
            Log.d(TAG, "mEqualizer is null");
        }
    }

    public void SetPreAmpGain(float val) {
        if (mEqualizer != null) {
            mEqualizer.SetPreAmpGain(val);
        } else {
            Log.d(TAG, "mEqualizer is null");
        }
    }

    /**
     * Sets one band by index; the array overload below passes all gains in a single call.
     */
    public void setBand(int index, float gain) {
        if (mEqualizer != null) {
            mEqualizer.SetBand(index, gain);
        } else {
            Log.d(TAG, "mEqualizer is null");
        }
    }

    public void setBand(float[] gains) {
        if (mEqualizer != null) {
            mEqualizer.SetBand(gains);
        } else {
            Log.d(TAG, "mEqualizer is null");
        }
    }
    
    /**
     * The contents hold no file descriptors, so no flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public void readFromParcel(Parcel source) {
    }

}
