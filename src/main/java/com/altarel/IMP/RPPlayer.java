/*
 * Plays audio through two MultiPlayer instances, with mNextPlayerRunning choosing which one is
 * active for queries, volume, seek and play mode, so a new track can start on the idle player
 * while the old one fades out. Crossfading is driven by polling: each position() call checks
 * whether the active track is within mCFTime ms of its end and, once per track, posts to
 * mCFHandler, which counts the play and asks MediaUtils to advance with mNextSongCF set. The
 * following setDataSource swaps the active player and loads it silent, and start() then runs two
 * once-per-second handlers that ramp the active player up and the other down. The flags isRun,
 * isFading and mNextSongCF are shared across these steps, and the handlers run on the Looper of
 * the thread that built this object.
 */
package com.altarel.IMP;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.equalizer.HXEqualizer;
import com.altarel.util.IMPUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class RPPlayer {
	protected MultiPlayer mPlayer = null;
	protected MultiPlayer mNextPlayer = null;
	/**
	 * When true, mNextPlayer is the active player; otherwise mPlayer is.
	 */
	private boolean mNextPlayerRunning = false;
	private RealMediaStore.MediaFile mMedia;
	private boolean isCrossfading;
	private static String TAG = "RP-Crossfading";
	/**
	 * Set by mCFHandler when it triggers an advance outside a fade; it makes setDataSource load
	 * the new track at volume 0, keeps stop() from stopping the outgoing player, and is cleared by
	 * start().
	 */
	private boolean mNextSongCF = false;

	/**
	 * Crossfade length in ms; the fade handlers run mCFTime / 1000 steps, one per second, so 5000
	 * gives 5 steps.
	 */
	private long mCFTime = 5000L;// ms
	/**
	 * Next fade step number, also used as the Message.what of pending fade messages; it restarts
	 * at 1 once a fade finishes.
	 */
	private int mFadeOutStep = 1;
	private int mFadeInStep = 1;

	private Context mContext;
	private Playlister mPlaylister;
	/**
	 * True while either fade handler is between its first and last step.
	 */
	private boolean isFading = false;
	/**
	 * Latch that stops fadePosition from posting to mCFHandler more than once for the same track.
	 */
	private boolean isRun = false;

	/**
	 * Volume a fade-in ends at and a fade-out starts from.
	 */
	private float mTargetVolume = 1.0f;

	/**
	 * CONSTRUCTOR
	 * 
	 * @param context
	 */
	public RPPlayer(Context context, boolean isCrossfading) {
		mContext = context;
		this.isCrossfading = isCrossfading;
		// Both players are created here, and null-checks elsewhere only guard against release
		// order.
		mPlayer = new MultiPlayer(context, true);
		mNextPlayer = new MultiPlayer(context, true);
	}

	/**
	 * set handler
	 * 
	 * @param mHandler
	 */

	public void setHandler(Handler mHandler) {
		mPlayer.setHandler(mHandler);
		mNextPlayer.setHandler(mHandler);
	}

	/**
	 * set data source
	 * 
	 * @param path
	 */
	public void setDataSource(String path, RealMediaStore.MediaFile media,
			Playlister playlister) {
		mMedia = media;
		mPlaylister = playlister;
		// supportsCrossfading also reloads the crossfade settings from preferences before
		// deciding.
		if (supportsCrossfading()) {
			keepNextPlayerRunning();

			if (mNextPlayerRunning) {
				mNextPlayer.setDataSource(path, media == null ? null : media
						.getMimeType());
			} else {
				mPlayer.setDataSource(path, media == null ? null : media
						.getMimeType());
			}

			// A crossfaded track starts silent and is raised by the fade-in handler after start().
			if (!mNextSongCF) {
				setVolume(mTargetVolume);
			} else {
				setVolume(0.0f);
			}

		} else {
			mPlayer.setDataSource(path, media == null ? null : media
					.getMimeType());
			mPlayer.setVolume(mTargetVolume);
			mNextPlayerRunning = false;
		}

	}

	/**
	 * set data source async
	 * 
	 * @param path
	 * @param playlister
	 * @param mListner
	 */
	public void setDataSourceAsync(String path, Playlister playlister,
			MediaPlayer.OnPreparedListener mListner) {
		mPlaylister = playlister;
		pause();

		// Async loading always uses mPlayer alone with crossfading off, so mNextPlayerRunning is
		// reset to make mPlayer the active one.
		isCrossfading = false;
		mMedia = null;
		removePendingVolume();
		mMedia = MediaUtils.getCurrentAudioMedia();

		// MediaUtils.getCurrentAudioMedia() must return a media object here, since getMimeType is
		// called on it.
		mPlayer.setDataSourceAsync(path, mMedia.getMimeType(), mListner);
		mPlayer.setVolume(mTargetVolume);

		mNextPlayerRunning = false;
	}

	/**
	 * play
	 * 
	 * @return
	 */
	public boolean start() {
		if (!isCrossfading) {
			mPlayer.start();
		} else {

			// The active player is started first; which fade path follows depends on mNextSongCF
			// and isFading.
			if (mNextPlayerRunning) {
				mNextPlayer.start();
			} else {
				mPlayer.start();
			}

			if (mNextSongCF && !isFading) {
				startVolume();
			} else if (isFading) {
				// A start during a fade also restarts the other player so both keep playing while
				// the ramps continue from the stored steps.
				if (mNextPlayerRunning) {
					mPlayer.start();
				} else {
					mNextPlayer.start();
				}

				startVolume();
			} else {
				removePendingVolume();
			}
			mNextSongCF = false;

		}
		return true;
	}

	/**
	 * stop
	 */
	public void stop() {
		// don't stop player when next song will be crossfading
		if (!mNextSongCF) {
			// During a fade only the active player is stopped and the one fading out is left to
			// its handler; otherwise both stop.
			if (mNextPlayerRunning && isFading) {
				mNextPlayer.stop();
			} else if (!mNextPlayerRunning && isFading) {
				mPlayer.stop();
			} else {
				mNextPlayer.stop();
				mPlayer.stop();
			}
		}
	}

	/**
	 * is init player
	 * 
	 * @return
	 */
	public boolean isInitialized() {
		boolean ret = true;
		// Each state query reports on the active player only; a null player counts as not
		// initialized, not playing or not paused.
		if (mNextPlayerRunning) {
			if (mNextPlayer == null || !mNextPlayer.isInitialized()) {
				ret = false;
			}
		} else {
			if (mPlayer == null || !mPlayer.isInitialized()) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * player is playing
	 * 
	 * @return
	 */
	public boolean isPlaying() {
		boolean ret = true;
		if (mNextPlayerRunning) {
			if (mNextPlayer == null || !mNextPlayer.isPlaying()) {
				ret = false;
			}
		} else {
			if (mPlayer == null || !mPlayer.isPlaying()) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * player is pause
	 * 
	 * @return
	 */
	public boolean isPaused() {
		boolean ret = true;
		if (mNextPlayerRunning) {
			if (mNextPlayer == null || !mNextPlayer.isPaused()) {
				ret = false;
			}
		} else {
			if (mPlayer == null || !mPlayer.isPaused()) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * position
	 * 
	 * @return
	 */
	public long position() {
		long position;
		long duration;
		if (mNextPlayerRunning) {
			position = mNextPlayer.position();
			duration = mNextPlayer.duration();
		} else {
			position = mPlayer.position();
			duration = mPlayer.duration();
		}

		// Polling this method is what triggers a crossfade, so it has that side effect beyond
		// returning the position.
		fadePosition(position, duration);
		return position;
	}

	/**
	 * duration
	 * 
	 * @return
	 */
	public long duration() {
		return mNextPlayerRunning ? mNextPlayer.duration() : mPlayer.duration();
	}

	/**
	 * seeking
	 * 
	 * @return
	 */
	public long seek(long whereto) {
		if (mNextPlayerRunning) {
			mNextPlayer.seek(whereto);
		} else {
			mPlayer.seek(whereto);
		}

		// Seeking into the last mCFTime ms sets isRun, so no crossfade fires for that track;
		// seeking earlier clears it.
		fadeSeek(whereto);
		return whereto;
	}

	/**
	 * pause
	 */
	public void pause() {
		if (mNextPlayer != null && mNextPlayer.isPlaying()) {
			mNextPlayer.pause();
		}
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		removePendingVolume();
	}

	/**
	 * next song
	 * 
	 * @param forcePlay
	 */
	public int next(boolean forcePlay) {
		int curPos = mPlaylister.getQueuePosition();
		// On a crossfade advance with repeat-current mode set, the queue position is kept so the
		// same track reloads.
		if (mNextSongCF) {
			if (MediaUtils.getRepeatMode() != MediaPlaybackService.REPEAT_CURRENT) {
				curPos = mPlaylister.next(forcePlay);
			}
		} else {
			curPos = mPlaylister.next(forcePlay);
		}

		return curPos;
	}

	/**
	 * get play mode
	 * 
	 * @return
	 */
	public int getPlayMode() {
		return mNextPlayerRunning ? mNextPlayer.getPlayMode() : mPlayer
				.getPlayMode();
	}

	/**
	 * set play mode
	 * 
	 * @param playMode
	 */
	public void setPlayMode(int playMode) {
		if (mNextPlayerRunning) {
			mNextPlayer.setPlayMode(playMode);
		} else {
			mPlayer.setPlayMode(playMode);
		}
	}

	/**
	 * buffer percent
	 * 
	 * @return
	 */
	public int getBuffered() {
		return mNextPlayerRunning ? mNextPlayer.getBuffered() : mPlayer
				.getBuffered();
	}

	/**
	 * set volume
	 * 
	 * @param volume
	 */
	public void setVolume(float volume) {
		if (mNextPlayerRunning) {
			mNextPlayer.setVolume(volume);
		} else {
			mPlayer.setVolume(volume);
		}
	}

	/**
	 * set volume 2
	 * 
	 * @param lvolume
	 * @param rvolume
	 */
	public void setVolume(float lvolume, float rvolume) {
		if (mNextPlayerRunning) {
			mNextPlayer.setVolume(lvolume, rvolume);
		} else {
			mPlayer.setVolume(lvolume, rvolume);
		}
	}

	/**
	 * get equalizer
	 * 
	 * @return
	 */
	public HXEqualizer getEqualizer() {
		return mNextPlayerRunning ? mNextPlayer.getEqualizer() : mPlayer
				.getEqualizer();
	}

	/**
	 * toggle crossfading
	 */
	public void toggleCrossfading() {
		isCrossfading = IMPUtil.getPref(mContext,
				"RealPlayer.general.setting.crossfading_music_key", false);

		// The crossfade length is read from preferences in ms, defaulting to 5000.
		mCFTime = IMPUtil.getPref(mContext,
				"RealPlayer.general.setting.crossfading_seconds_key", 5000L);

		MediaUtils.resetCrossfading();
	}

	/**
	 * is crossfading
	 * 
	 * @return
	 */
	public boolean isCrossfading() {
		return isCrossfading;
	}

	/**
	 * release player
	 * 
	 */
	public void release() {
		if (mNextPlayer != null) {
			mNextPlayer.release();
		}
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	/**
	 * support crossfading
	 * 
	 * @return
	 */
	private boolean supportsCrossfading() {
		// One-shot playback, streams and repeat-current mode never crossfade.
		if (mPlaylister.getOneShot() || MediaUtils.isStreaming()
				|| mPlaylister.getRepeatMode() == Playlister.REPEAT_CURRENT) {
			return false;
		} else {
			toggleCrossfading();
			return isCrossfading ? true : false;
		}
	}

	/**
	 * keep next player running
	 */
	private void keepNextPlayerRunning() {
		isRun = false;
		// During a fade the active player stays the same; otherwise each new data source flips to
		// the other player, so the outgoing one keeps playing.
		if (mNextPlayerRunning && isFading) {
			mNextPlayerRunning = true;
		} else if (!mNextPlayerRunning && isFading) {
			mNextPlayerRunning = false;
		} else {
			mNextPlayerRunning = mNextPlayerRunning ? false : true;
		}
	}

	/**
	 * start volume fading
	 */
	private void startVolume() {
		// Both ramps start from their stored steps, so after a pause they resume where they
		// stopped.
		mFadeInHandler.sendEmptyMessage(mFadeInStep);
		mFadeOutHandler.sendEmptyMessage(mFadeOutStep);
	}

	/**
	 * remove pending message
	 */
	private void removePendingVolume() {
		// Only messages whose what equals the current step are removed, which are the ones the
		// handlers queue.
		mFadeInHandler.removeMessages(mFadeInStep);

		mFadeOutHandler.removeMessages(mFadeOutStep);

	}

	/**
	 * end track position
	 * 
	 * @return
	 */
	public String endTrack() {
		if (!isCrossfading) {
			return mMedia.getUri();
		}

		String ret = null;
		// On the last queue position the active player's path is returned; otherwise the idle
		// player's path.
		if (mNextPlayerRunning) {
			if (mPlaylister.isLastPosition()) {
				ret = mNextPlayer.getPath();
			} else {
				ret = mPlayer.getPath();
			}
		} else {
			if (mPlaylister.isLastPosition()) {
				ret = mPlayer.getPath();
			} else {
				ret = mNextPlayer.getPath();
			}

		}

		return ret;

	}

	/**
	 * target volume up handler
	 */
	private Handler mFadeInHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Integer division: mCFTime 5000 gives 5 steps; anything under 1000 gives 0.
			int times = (int) (mCFTime / 1000);

			if (msg.what <= 0 || msg.what > times) {
				isFading = false;
				mFadeInStep = 1;
				// With 0 steps, step 1 is already out of range, so the volume jumps straight to
				// the target.
				if (times <= 0) {
					setVolume(mTargetVolume);
				}
				return;
			}

			isFading = true;
			// Drops any duplicate message for this step so it is applied once.
			removeMessages(msg.what);
			// setVolume on second
			float volumeMax = mTargetVolume - mTargetVolume / times * msg.what;
			// Step n yields mTargetVolume * n / times; with target 1.0 and 5 steps this is 0.2,
			// 0.4, … 1.0.
			float volume = mTargetVolume - volumeMax;

			// Rounds to two decimals; English symbols keep a dot separator that Float.parseFloat
			// accepts.
			volume = Float.parseFloat(new DecimalFormat("0.00",
					new DecimalFormatSymbols(Locale.ENGLISH)).format(volume));

			setVolume(volume);

			mFadeInStep = msg.what + 1;

			// While paused, no further step is queued. mFadeInStep keeps the next step so
			// startVolume resumes from there.
			if (!isPaused()) {
				sendEmptyMessageDelayed(mFadeInStep, 1000);
			}
		}
	};

	/**
	 * previous player volume down handler
	 */

	private Handler mFadeOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int times = (int) (mCFTime / 1000);

			if (msg.what <= 0 || msg.what > times) {
				isFading = false;
				mFadeOutStep = 1;
				return;
			}

			isFading = true;
			removeMessages(msg.what);
			// setVolume on second
			float volume = mTargetVolume - mTargetVolume / times * msg.what;

			volume = Float.parseFloat(new DecimalFormat("0.00",
					new DecimalFormatSymbols(Locale.ENGLISH)).format(volume));

			// Step n yields mTargetVolume - mTargetVolume * n / times (0.8 down to 0.0 for 5
			// steps), applied to the idle, outgoing player.
			if (mNextPlayerRunning) {
				mPlayer.setVolume(volume);
				mFadeOutStep = msg.what + 1;
			} else {
				mNextPlayer.setVolume(volume);
				mFadeOutStep = msg.what + 1;

			}

			if (!isPaused()) {
				sendEmptyMessageDelayed(mFadeOutStep, 1000);
			}
		}

	};

	/**
	 * seek fade
	 * 
	 * @param position
	 */
	private void fadeSeek(long position) {
		long dur = duration();
		// Same window test as fadePosition, using the active player's duration.
		if (dur - position <= mCFTime) {
			isRun = true;
		} else {
			isRun = false;
		}
	}

	/**
	 * position fade
	 * 
	 * @param position
	 * @param duration
	 */
	private void fadePosition(long position, long duration) {
		if (mPlaylister.getRepeatMode() == Playlister.REPEAT_CURRENT || position <= 0) {
			return;
		}

		// Tracks no longer than mCFTime never crossfade; for a 200000 ms track and 5000 ms fade,
		// the trigger fires once position reaches 195000.
		if (isCrossfading && duration > mCFTime) {
			long lastTime = duration - position;
			// isRun latches so the crossfade fires once per track. keepNextPlayerRunning and fadeSeek
			// re-arm it.
			if (lastTime <= mCFTime && !isRun) {
				isRun = true;
				mCFHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * crossfading function runs by handler
	 */
	private Handler mCFHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isCrossfading == false) {
				super.handleMessage(msg);
				return;
			}
			if (mMedia != null) {
				mMedia.incrementPlayCount();
				DataStore.getInstance(mContext).updateAudioPlayCount(
						mMedia.getId(), mMedia.getTitle(),
						mMedia.getPlayCount());
			}
			// At the end of the queue the play is still counted but no advance happens.
			if (mPlaylister != null && mPlaylister.isLastPosition()) {
				return;
			}

			// An advance requested mid-fade leaves mNextSongCF false, so the next track loads at
			// full target volume.
			if (isFading) {
				mNextSongCF = false;
				MediaUtils.next();
			} else {
				mNextSongCF = true;
				MediaUtils.next();
			}

			super.handleMessage(msg);
		}
	};
}
