/*
 * Stand-in for the lyrics service: a small server on the JDK's built-in HTTP server, listening on
 * 127.0.0.1, that serves the made-up songs of catalogue.json and the strings-<lang>.json files of
 * this folder. Every answer is worked out from those files and from the requests it got; history
 * lives in memory only. Calls: lyrics, search, history, strings and token (see README).
 */
package lyricsservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the song catalogue once at construction, then serves every request on one handler that
 * decodes the query into a map of key to values and picks the call by path; an unknown path gets
 * 404 with no body, and a failing call is rethrown as an IOException. A lyrics call finds a song
 * by lfid, else by title and artist ignoring case; unless peek is 1, it adds the lines with their
 * timestamps and pushes an entry onto the front of that user's history list, which a history call
 * copies under the same lock. A search with an empty query returns no tracks, strings uses the
 * first requested language whose file exists, and token is the SHA-256 hex of the purchase and
 * user joined by a newline.
 */
@SuppressWarnings("unchecked")
public final class LyricsService {

    /** Folder of catalogue.json and the strings files, relative to the working directory unless set. */
    public static final String DIR_PROPERTY = "lyricsservice.dir";

    private final HttpServer server;
    private final File dir;
    private final JSONArray songs;
    // Per user, newest first.
    private final Map<String, LinkedList<JSONObject>> history = new HashMap<>();

    private LyricsService(int port, File dir) throws Exception {
        this.dir = dir;
        songs = (JSONArray) ((JSONObject) read("catalogue.json")).get("songs");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LyricsService start(int port) throws Exception {
        return new LyricsService(port, new File(System.getProperty(DIR_PROPERTY, "stubs/lyricsservice")));
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port (default 8765), then the folder of the files. */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.setProperty(DIR_PROPERTY, args[1]);
        }
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Lyrics service stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : "8765"));
    }

    private Object read(String name) throws Exception {
        try (Reader r = Files.newBufferedReader(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            return new JSONParser().parse(r);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Object answer;
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/lyrics": answer = lyrics(q); break;
                case "/search": answer = search(arg(q, "q"), arg(q, "type")); break;
                case "/history": answer = history(arg(q, "user")); break;
                case "/strings": answer = strings(q.getOrDefault("lang", new ArrayList<>())); break;
                case "/token": answer = token(arg(q, "purchase"), arg(q, "user")); break;
                default: answer = null;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer == null ? new byte[0] : JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String arg(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null ? "" : v.get(0);
    }

    private static String field(Object song, String key) {
        return (String) ((JSONObject) song).get(key);
    }

    private static String[] lines(Object song) {
        return field(song, "lyrics").split("\n");
    }

    private JSONObject lyrics(Map<String, List<String>> q) {
        JSONObject found = null;
        for (Object s : songs) {
            if (field(s, "lfid").equals(arg(q, "lfid"))) {
                found = (JSONObject) s;
            }
        }
        // An lfid the catalogue does not know falls back to title and artist.
        for (Object s : songs) {
            if (found == null && field(s, "title").equalsIgnoreCase(arg(q, "title").trim())
                    && field(s, "artist").equalsIgnoreCase(arg(q, "artist").trim())) {
                found = (JSONObject) s;
            }
        }
        JSONObject answer = new JSONObject();
        if (found == null) {
            answer.put("code", 1);
            answer.put("emessage", "No lyrics found for " + arg(q, "title") + " by " + arg(q, "artist"));
            return answer;
        }
        answer.put("code", 0);
        if ("1".equals(arg(q, "peek"))) {
            return answer;
        }
        answer.put("lyrics", found.get("lyrics"));
        JSONArray times = (JSONArray) found.get("timestamps");
        if (times != null) {
            JSONArray lines = new JSONArray();
            String[] text = lines(found);
            for (int i = 0; i < text.length; i++) {
                JSONObject line = new JSONObject();
                line.put("line", text[i]);
                line.put("timestamp", times.get(i));
                lines.add(line);
            }
            answer.put("lines", lines);
        }
        JSONObject item = new JSONObject();
        item.put("ti", System.currentTimeMillis());
        item.put("t", found.get("title"));
        item.put("a", found.get("artist"));
        synchronized (history) {
            history.computeIfAbsent(arg(q, "user"), u -> new LinkedList<>()).addFirst(item);
        }
        return answer;
    }

    private JSONObject search(String query, String type) {
        String lq = query.toLowerCase(Locale.ROOT);
        JSONArray tracks = new JSONArray();
        for (Object s : songs) {
            String snippet = lines(s)[0];
            boolean inLyrics = false;
            for (String line : lines(s)) {
                if (!inLyrics && line.toLowerCase(Locale.ROOT).contains(lq)) {
                    snippet = line;
                    inLyrics = true;
                }
            }
            boolean artist = field(s, "artist").toLowerCase(Locale.ROOT).contains(lq);
            boolean album = field(s, "album").toLowerCase(Locale.ROOT).contains(lq);
            boolean title = field(s, "title").toLowerCase(Locale.ROOT).contains(lq);
            boolean match;
            switch (type) {
                case "0": match = artist; break;
                case "1": match = album; break;
                case "2": match = title; break;
                case "3": match = inLyrics; break;
                case "5": match = artist || album || title || inLyrics; break;
                default: match = false;
            }
            if (match && lq.length() > 0) {
                JSONObject track = new JSONObject();
                JSONObject artistObject = new JSONObject();
                artistObject.put("name", field(s, "artist"));
                track.put("lfid", field(s, "lfid"));
                track.put("title", field(s, "title"));
                track.put("artist", artistObject);
                track.put("snippet", snippet);
                tracks.add(track);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("tracks", tracks);
        return answer;
    }

    private JSONObject history(String user) {
        JSONObject answer = new JSONObject();
        synchronized (history) {
            answer.put("tracks", new ArrayList<>(history.getOrDefault(user, new LinkedList<>())));
        }
        return answer;
    }

    private JSONArray strings(List<String> langs) throws Exception {
        JSONArray answer = new JSONArray();
        for (String lang : langs) {
            if (answer.isEmpty() && new File(dir, "strings-" + lang + ".json").isFile()) {
                for (Map.Entry<String, String> e : ((Map<String, String>) read("strings-" + lang + ".json")).entrySet()) {
                    JSONObject kv = new JSONObject();
                    kv.put("k", e.getKey());
                    kv.put("v", e.getValue());
                    answer.add(kv);
                }
            }
        }
        return answer;
    }

    private static JSONObject token(String purchase, String user) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((purchase + "\n" + user).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        JSONObject answer = new JSONObject();
        answer.put("token", hex.toString());
        return answer;
    }
}
