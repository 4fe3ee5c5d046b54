/*
 * Sends played tracks to Last.fm through the de.umass.lastfm library. Each call marks the track as
 * now playing, scrobbles it with the current Unix time and adds it to the user's library.
 * getInstance reloads the stored username and password into static fields on every call, and one
 * static Session is shared by all callers. executeScrobbling uses an AsyncTask only when the
 * scrobbling preference is on and a network is available.
 */
package com.altarel.IMP.scrobbling;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.altarel.util.IMPUtil;

import de.umass.lastfm.Authenticator;
import de.umass.lastfm.Library;
import de.umass.lastfm.Result;
import de.umass.lastfm.Session;
import de.umass.lastfm.Track;
import de.umass.lastfm.scrobble.ScrobbleResult;

public class Scrobbler {
	private static final String TAG = "RP-Scrobbler";

	private static final String API_KEY = "YOUR_LASTFM_API_KEY";
	private static final String SECRET = "YOUR_LASTFM_SECRET";
	
	private static String username = null;
	private static String password = null;
	/**
	 * Created by the first scrobble or by isLogin and reused until logoff. While it is set,
	 * credentials reloaded by getInstance are not used.
	 */
	private static Session session = null;
	private static Scrobbler scrobbler = null;
	private static Context mContext = null;
	
	public static final int SUCCESS = 1;
	public static final int FAILED = 0;
	public static final int UNKNOWN = -1;
	
	public static Scrobbler getInstance(Context context) {
		username = IMPUtil.getPref(context,"RealPlayer.general.setting.scrobbling_username_key","");
		password = IMPUtil.getPref(context,"RealPlayer.general.setting.scrobbling_password_key","");
		mContext = context;
		if(scrobbler == null) {
			scrobbler = new Scrobbler();
		}
		return scrobbler;
	}
	
	public void executeScrobbling(String track, String artist) {
		boolean isScrobbling = IMPUtil.getPref(mContext,"RealPlayer.general.setting.scrobbling_music_key",false);
		if(isScrobbling && IMPUtil.checkNetworkConnection(mContext, false))
			new ScrobbThread().execute(track, artist);
	}
	
	private class ScrobbThread extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... parm) {
			Integer result = null;
			
			if (this.isCancelled()) {
				result = FAILED;
				return result;
			}
			
			if(session == null) {
				session = Authenticator.getMobileSession(username, password, API_KEY, SECRET);
				if(session == null) {
					// A Handler on the main looper shows the toast on the UI thread, since this
					// code runs in the background; the empty message only triggers
					// dispatchMessage.
					new Handler(Looper.getMainLooper()) {
				        @Override
				        public void dispatchMessage(Message msg) {
				            super.dispatchMessage(msg);
				            Toast.makeText(mContext, "username or password is not correct", Toast.LENGTH_SHORT).show();
				        }
					}.sendEmptyMessage(0);
					return result;
				}
			}
			
			String track = null;
			String artist = null;
			// Parameters are read as a track and artist pair: execute(track, artist) gives length
			// 2. An odd count leaves both null.
			if (parm.length % 2 == 0) {
				track = parm[0];
				artist = parm[1];
			}
			synchronized (this) {
				scrobblingTrack(track, artist);
			}
			return result;
		}
	}

	private int scrobblingTrack(String track, String artist) {
		try {
			// Failures of the now-playing and library calls are only logged. Only the scrobble
			// status decides SUCCESS.
			ScrobbleResult scrobbleResult = Track.updateNowPlaying(artist, track, session);
			if (!scrobbleResult.getStatus().equals(Result.Status.OK))
				Log.e(TAG, "updating nowPlaying track failed");
			
			scrobbleResult = Track.scrobble(artist, track, IMPUtil.getUnixTimestamp(), session);
			Result addResult = Library.addTrack(artist, track, session);
			if(!addResult.getStatus().equals(Result.Status.OK))
				Log.e(TAG, "cannot add track to library");
			
			if(scrobbleResult.getStatus().equals(Result.Status.OK))
				return SUCCESS;
		} catch (Exception e) {
			// Any exception, such as a network error, is logged and reported as FAILED.
			Log.e(TAG,"Socket connection error: " + e.getMessage());
		}
		return FAILED;
	}
	
	public static boolean isLogin(String username, String password) {
		boolean isLogin = false;
		try {
			// Replaces the shared session with one for these credentials. A thrown exception
			// leaves it null, and login counts only if the session carries a username.
			session = Authenticator.getMobileSession(username, password, API_KEY, SECRET);
		} catch (Exception e) {
			session = null;
			e.printStackTrace();
			Log.e(TAG,"Exception: " + e.getMessage());
		}
		if(session != null && session.getUsername() != null)
			isLogin = true;
		return isLogin;
	}
	
	public static void logoff() {
		session = null;
	}
}
