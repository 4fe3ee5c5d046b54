/*
 * Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0/, lastfm-java's built-in API
 * root), which no run may reach. It listens on 127.0.0.1 and points lastfm-java's Caller at
 * itself (its API root setting; the library's cache on disk is switched off). It answers the
 * POSTs the Scrobbler makes, in the XML lastfm-java reads:
 *   auth.getMobileSession  a session (name = the user name, key "key-NAME") when the user name
 *       and the password are non-empty (the library sends md5(name + md5(password)) as
 *       authToken, so an empty password is known by its token); else failed, error 4;
 *   track.updateNowPlaying, track.scrobble, library.addTrack  ok, echoing the track and artist,
 *       when sk is a key this server gave out; else failed, error 9.
 * Anything else is failed, error 3. It prints its address at the start, and a line for each
 * login and each track it is told of, e.g. "last.fm track.scrobble: Artist - Title (user)";
 * told() gives those lines.
 */
package com.altarel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.umass.lastfm.Caller;
import de.umass.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LastFmServer {
    private final HttpServer mServer;
    /** Session key to user name, for the sessions given out. */
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final List<String> mTold = new ArrayList<String>();

    private LastFmServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + answer(form(exchange.getRequestBody())))
                        .getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
        });
        mServer.start();
    }

    /** Starts the service and points lastfm-java at it. */
    public static LastFmServer start() throws IOException {
        LastFmServer server = new LastFmServer();
        String root = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/2.0/";
        Caller.getInstance().setApiRootUrl(root);
        Caller.getInstance().setCache(null);
        System.out.println("last.fm stand-in at " + root);
        return server;
    }

    /** Closes the port: later requests are refused. */
    public void stop() {
        mServer.stop(0);
    }

    /** The lines printed so far, one per login and per track told of. */
    public synchronized List<String> told() {
        return new ArrayList<String>(mTold);
    }

    private synchronized String answer(Map<String, String> call) {
        String method = String.valueOf(call.get("method"));
        if (method.equals("auth.getMobileSession")) {
            String name = call.get("username");
            String token = call.get("authToken");
            if (name == null || name.isEmpty() || token == null
                    || token.equals(StringUtilities.md5(name + StringUtilities.md5("")))) {
                tell("last.fm login refused: " + name);
                return failed(4, "Invalid authentication token supplied");
            }
            mSessions.put("key-" + name, name);
            tell("last.fm login: " + name);
            return ok("<session><name>" + xml(name) + "</name><key>key-" + xml(name)
                    + "</key><subscriber>0</subscriber></session>");
        }
        if (!method.equals("track.updateNowPlaying") && !method.equals("track.scrobble")
                && !method.equals("library.addTrack")) {
            return failed(3, "Invalid Method - No method with that name in this package");
        }
        String user = mSessions.get(call.get("sk"));
        if (user == null) {
            return failed(9, "Invalid session key - Please re-authenticate");
        }
        tell("last.fm " + method + ": " + call.get("artist") + " - " + call.get("track") + " (" + user + ")");
        String echo = "<track corrected=\"0\">" + xml(call.get("track")) + "</track><artist corrected=\"0\">"
                + xml(call.get("artist")) + "</artist><album corrected=\"0\"/><albumArtist corrected=\"0\"/>";
        if (method.equals("track.updateNowPlaying")) {
            return ok("<nowplaying>" + echo + "<ignoredMessage code=\"0\"/></nowplaying>");
        }
        if (method.equals("track.scrobble")) {
            return ok("<scrobbles accepted=\"1\" ignored=\"0\"><scrobble>" + echo + "<timestamp>"
                    + xml(call.get("timestamp")) + "</timestamp><ignoredMessage code=\"0\"/></scrobble></scrobbles>");
        }
        return ok("");
    }

    private void tell(String line) {
        System.out.println(line);
        mTold.add(line);
    }

    private static String ok(String content) {
        return "<lfm status=\"ok\">" + content + "</lfm>";
    }

    private static String failed(int code, String message) {
        return "<lfm status=\"failed\"><error code=\"" + code + "\">" + message + "</error></lfm>";
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The form-encoded POST body as a map. */
    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> call = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                call.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return call;
    }
}
