/*
 * Stand-in for the web video search host (BingSearchObject's SEARCH_URL, a placeholder) and the
 * YouTube host (YouTubeUtility's get_video_info and the stream it names), which no run may reach.
 * It serves a folder of video files on 127.0.0.1 and points the app at itself through the system
 * properties the code reads for those hosts:
 *   GET /api/search?q=WORDS%20youtube  JSON array of {title, thumbnail_url, host_url}, one per
 *       file whose name holds WORDS (case ignored); host_url is a YouTube watch link whose video
 *       id is the file name in hex, so only its id is parsed, never fetched;
 *   GET /get_video_info?video_id=ID    form-encoded url_encoded_fmt_stream_map with the one stream
 *       (itag 18, MP4) /stream/ID;
 *   GET /stream/ID                     the file's bytes.
 * Anything else (thumbnails included) answers 404.
 */
package com.altarel.host;

import com.altarel.IMP.activity.search.BingSearchObject;
import com.altarel.IMP.youtube.YouTubeUtility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSearchServer {
    private final File mFolder;
    private final HttpServer mServer;
    private final String mHost;

    private VideoSearchServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
        mHost = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Serves the video files of folder and points the search and YouTube hosts at it. */
    public static VideoSearchServer start(File folder) throws IOException {
        VideoSearchServer server = new VideoSearchServer(folder);
        System.setProperty(BingSearchObject.SEARCH_HOST_PROP, server.mHost);
        System.setProperty(YouTubeUtility.YOUTUBE_HOST_PROP, server.mHost);
        return server;
    }

    /** Closes the port: later requests are refused. */
    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        try {
            if (path.equals("/api/search")) {
                body = search(param(query, "q")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/get_video_info") && file(param(query, "video_id")) != null) {
                String stream = "itag=18&url=" + URLEncoder.encode(mHost + "/stream/" + param(query, "video_id"), "UTF-8");
                body = ("status=ok&url_encoded_fmt_stream_map=" + URLEncoder.encode(stream, "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/stream/") && file(path.substring(8)) != null) {
                body = Files.readAllBytes(file(path.substring(8)).toPath());
            }
        } catch (JSONException e) {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if (body != null) {
                out.write(body);
            }
        } finally {
            out.close();
        }
    }

    private String search(String q) throws JSONException {
        String words = (q == null ? "" : q).replaceAll("\\s*youtube$", "").trim().toLowerCase();
        JSONArray hits = new JSONArray();
        File[] files = mFolder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isFile() && name.toLowerCase().contains(words)) {
                String id = hex(name);
                hits.put(new JSONObject().put("title", name.replaceAll("\\.[^.]*$", ""))
                        .put("thumbnail_url", mHost + "/thumb/" + id)
                        .put("host_url", "http://www.youtube.com/watch?v=" + id));
            }
        }
        return hits.toString();
    }

    /** The file of the folder whose name is id in hex, or null. */
    private File file(String id) {
        File[] files = mFolder.listFiles();
        for (int i = 0; id != null && files != null && i < files.length; i++) {
            if (files[i].isFile() && hex(files[i].getName()).equals(id)) {
                return files[i];
            }
        }
        return null;
    }

    private static String hex(String name) {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String param(String query, String key) throws IOException {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }
}
