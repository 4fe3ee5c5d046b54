/*
 * Holds shared constants that implementing classes can read without qualification: view numbers
 * for music, video and internet radio screens, SQL ordering fragments, broadcast actions,
 * preference and bundle keys, tab tags and an activity result code. Interface fields are
 * implicitly public static final, so each one is a constant, including the tab tags declared
 * without static.
 */
package com.altarel.IMP.activity.core;

public interface IMPBase {
	// music view constants
	public static int MUSIC_MAIN_LIST = -1;
	/**
	 * Music views count from 0 to 7 after the main list at -1, and the video views continue at 8
	 * and 9, so music and video numbers never overlap.
	 */
	public static int MUSIC_PLAYLISTS = 0;
	public static int MUSIC_ARTISTS = 1;
	public static int MUSIC_ALBUMS = 2;
	public static int MUSIC_SONGS = 3;
	public static int MUSIC_GENRES = 4;
	public static int MUSIC_RATED = 5;
	public static int MUSIC_AUDIOBOOKS = 6;	
	public static int MUSIC_NOW_PLAYING = 7;

	// video view constants
	public static int VIDEO_MAIN = 8;
	public static int VIDEO_PLAYER = 9;
	
	// internet radio constants
	public static int IR_MAIN_CATEGORIES = 0;
	/**
	 * Internet radio numbers restart at 0, so they share values with the music numbers, and a
	 * value alone does not tell which set it came from.
	 */
	public static int IR_SPECIAL_CATEGORY = 1;
	public static int IR_GENRES = 2;

	// special order keys
    public static String ARTIST_UNKNOWN_ORDER = " case artist when '<unknown>' then 1 end,artist_key";
	/**
	 * In both fragments, CASE yields 1 for the '<unknown>' row and NULL for every other row. In
	 * SQLite, NULL sorts first in ascending order, so the unknown entry goes last and the rest are
	 * ordered by key or name.
	 */
	public static String GENRES_UNKNOWN_ORDER = " case name when '<unknown>' then 1 end, name";
	/**
	 * This is the same literal that the ordering fragments above test for.
	 */
	public static String UNKNOWN_STRING = "<unknown>";
    
	//Event constants
	public static String MUSIC_PLAYLIST_UPDATE_BROADCAST = "RealPlayer.music.playlsit_broadcast_intent";
	public static String MUSIC_RATED_UPDATE_BROADCAST = "RealPlayer.music.rated_broadcast_intent";
	public static String MUSIC_SONG_DELETE_BROADCAST = "RealPlayer.music.song.delete_broadcast_intent";
	public static String MUSIC_NO_SDCARD_BROADCAST = "RealPlayer.music.broadcast.receiver";
    public static String VIDEO_NO_SDCARD_BROADCAST = "RealPlayer.video.broadcast.receiver";

	// SharedPref constants 
	public static String GENERAL_SETTING_RESUME_MUSIC_KEY = "RealPlayer.general.setting.resume_music_key";
	public static String GENERAL_SETTING_CROSSFADING_MUSIC_KEY = "RealPlayer.general.setting.crossfading_music_key";
	public static String GENERAL_SETTING_CROSSFADING_SECONDS_KEY = "RealPlayer.general.setting.crossfading_seconds_key";
	public static String GENERAL_SETTING_SCROBBLING_MUSIC_KEY = "RealPlayer.general.setting.scrobbling_music_key";
	public static String GENERAL_SETTING_SCROBBLING_USERNAME_KEY = "RealPlayer.general.setting.scrobbling_username_key";
	public static String GENERAL_SETTING_SCROBBLING_PASSOWRD_KEY = "RealPlayer.general.setting.scrobbling_password_key";
				
	// Bundle constants
	public static String MUSIC_PLAYLIST_ID = "RealPlayer.music.playlist.id";
	public static String MUSIC_REORDER_ID = "RealPlayer.music.reorder.id";
	public static String MUSIC_REORDER_NAME = "RealPlayer.music.reorder.name";
	public static String MUSIC_PLAYLIST_IDS = "RealPlayer.music.playlist_ids";
	public static String SEARCH_KEY = "RealPlayer.search.key";
		
	// tab tags
	public String HOME_TAB_TAG = "home";
	public String MUSIC_TAB_TAG = "music";
	public String VIDEO_TAB_TAG = "video";

	public String FMRADIO_TAB_TAG = "fmRadio";
	public String INTERNET_RADIO_TAB_TAG = "irRadio";
	
	// intent constats
	public static int MUSIC_PLAYLIST_RESULT = 90;
}
