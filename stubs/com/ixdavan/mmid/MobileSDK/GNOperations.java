/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the searches. The recognition server can't be had, so a file is identified from the file
 * itself: its ID3 / MP4 tags, read by the project's own parser (com.altarel.mobile.metaparser),
 * give one response, with the embedded picture as cover art; a file without tags is no match.
 * The work runs on the config's operation queue and the answer comes on the main thread.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.Handler;
import android.os.Looper;

import com.altarel.mobile.metaparser.MP3File;
import com.altarel.mobile.metaparser.MP4File;
import com.altarel.mobile.metaparser.MetaDataProvider;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;

public final class GNOperations {
    /** error code of a file that can't be found or read */
    private static final int FILE_ERROR = 1000;

    /** the search each callback waits for; a cancelled callback has none */
    private static final HashMap<GNSearchResultReady, Object> pending = new HashMap<GNSearchResultReady, Object>();

    private GNOperations() {
    }

    /**
     * Identifies the audio file at path and answers through resultReady.GNResultReady on the main
     * thread, unless cancel(resultReady) comes first.
     */
    public static void recognizeMIDFileFromFile(final GNSearchResultReady resultReady, GNConfig config,
            final String path) {
        final Object search = new Object();
        synchronized (pending) {
            pending.put(resultReady, search);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        config.getOpQueue().execute(new Runnable() {
            public void run() {
                final GNSearchResult result = recognizeFile(path);
                mainHandler.post(new Runnable() {
                    public void run() {
                        synchronized (pending) {
                            if (pending.get(resultReady) != search) {
                                return;
                            }
                            pending.remove(resultReady);
                        }
                        resultReady.GNResultReady(result);
                    }
                });
            }
        });
    }

    /** Drops the answer of the search resultReady waits for. */
    public static void cancel(GNSearchResultReady resultReady) {
        synchronized (pending) {
            pending.remove(resultReady);
        }
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static GNSearchResult recognizeFile(String path) {
        GNSearchResult result = new GNSearchResult();
        try {
            File file = new File(path);
            if (!file.exists()) {
                result.setErrCode(FILE_ERROR);
                result.setErrMessage("Could not find " + file.getName());
                return result;
            }
            String name = path.toLowerCase(Locale.US);
            MetaDataProvider tags;
            if (name.endsWith(".mp3")) {
                tags = new MP3File(path, false);
            } else if (name.endsWith(".mp4") || name.endsWith(".m4a") || name.endsWith(".3gp")) {
                tags = new MP4File(path, false);
            } else {
                result.setErrCode(FILE_ERROR);
                result.setErrMessage("Unsupported file format. Please check the file.");
                return result;
            }
            tags.parse();
            tags.close();

            String title = tags.getTitle();
            String artist = tags.getArtist();
            String album = tags.getAlbum();
            if (isEmpty(title) && isEmpty(artist) && isEmpty(album)) {
                result.setStatusCode(GNSearchResult.NO_MATCH);
                return result;
            }
            byte[] image = tags.getImageData();
            int track = tags.getTrackNumber();
            GNSearchResponse response = new GNSearchResponse("OK", album, null, artist, null, null,
                    artist, null, null, title == null ? "" : title, null, null,
                    image == null ? null : new GNCoverArt(image), null, tags.getYear(), tags.getGenre(), null,
                    null, null, null, track > 0 ? String.valueOf(track) : null, null,
                    null, null, null,
                    null, null, null, null, null, null, null, null, null, null);
            result.setResponses(new GNSearchResponse[] { response });
        } catch (Exception e) {
            result.setErrCode(FILE_ERROR);
            result.setErrMessage("Can't read " + path + ": " + stackTraceToString(e));
        }
        return result;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
