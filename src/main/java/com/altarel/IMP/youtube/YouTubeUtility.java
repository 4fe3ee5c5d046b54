package com.altarel.IMP.youtube;

import android.util.Log;

import com.altarel.IMP.tools.IMPConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * YouTube helpers for the search screens: keyword encoding, watch-URL parsing, and resolving a
 * video id to a playable stream URL. A stream is resolved with one GET of
 * {host}/get_video_info?video_id=ID, whose form-encoded answer carries url_encoded_fmt_stream_map:
 * comma-separated streams, each form-encoded with its format (itag) and url, best first.
 */
public class YouTubeUtility {

	private static final String TAG = "RP-YouTubeUtility";

	public static final String YOUTUBE_HOST_PROP = "com.altarel.IMP.youtube.host";

	/**
	 * The system property overrides the host, as for MobiTV, so a test can point at a local server.
	 */
	public static String YOUTUBE_HOST() {
		return System.getProperty(YOUTUBE_HOST_PROP, IMPConfiguration.YOUTUBE_HOST);
	}

	/** 3GP stream formats, best first: 36 (320x240), then 17 (176x144). */
	private static final String[] FORMATS_3GP = { "36", "17" };

	/** The id after "v=", "youtu.be/", "/v/" or "/embed/". */
	private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/|/v/|/embed/)([\\w-]+)");

	/** The keyword trimmed and encoded for a query string, spaces as %20. */
	public static String filterKeywordforSearch(String keyword) throws UnsupportedEncodingException {
		return URLEncoder.encode(keyword.trim(), "UTF-8").replace("+", "%20");
	}

	/** True for a YouTube link that names a video. */
	public static boolean isSupportYoutube(String url) {
		return url != null && (url.contains("youtube.com") || url.contains("youtu.be"))
				&& parseURLToVideoId(url) != null;
	}

	/** The video id of a YouTube link, or null. */
	public static String parseURLToVideoId(String url) {
		Matcher m = VIDEO_ID.matcher(url);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The stream URL of the video in format fmt (e.g. "18", MP4). Without that format, fallback
	 * takes the host's first (best) stream; otherwise, or with no streams, the result is null.
	 */
	public static String calculateYouTubeUrl(String fmt, boolean fallback, String videoId) throws IOException {
		Map<String, String> streams = getStreams(videoId);
		String url = streams.get(fmt);
		if (url == null && fallback && !streams.isEmpty()) {
			url = streams.values().iterator().next();
		}
		return url;
	}

	/** The video's 3GP stream URL, or null when it has none or the host cannot be reached. */
	public static String getYoutube3GPContent(String videoId) {
		try {
			Map<String, String> streams = getStreams(videoId);
			for (String fmt : FORMATS_3GP) {
				if (streams.containsKey(fmt)) {
					return streams.get(fmt);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "getYoutube3GPContent: " + e.getMessage());
		}
		return null;
	}

	/** Format (itag) to stream URL, in the host's order; empty when the host has none. */
	private static Map<String, String> getStreams(String videoId) throws IOException {
		Map<String, String> streams = new LinkedHashMap<String, String>();
		String info = httpGet(YOUTUBE_HOST() + "/get_video_info?video_id=" + URLEncoder.encode(videoId, "UTF-8"));
		String map = info == null ? null : formValue(info, "url_encoded_fmt_stream_map");
		if (map != null) {
			for (String stream : map.split(",")) {
				String itag = formValue(stream, "itag");
				String url = formValue(stream, "url");
				if (itag != null && url != null && !streams.containsKey(itag)) {
					streams.put(itag, url);
				}
			}
		}
		return streams;
	}

	/** The decoded value of key in a form-encoded string, or null. */
	private static String formValue(String form, String key) throws UnsupportedEncodingException {
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	/** The body of a GET, or null when the answer is not 200 OK. */
	static String httpGet(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.w(TAG, "GET " + url + ": " + response.getStatusLine());
				return null;
			}
			return EntityUtils.toString(response.getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
