/*
 * Builds GET requests to the lyrics service and turns its JSON answers into fetch results. A
 * request starts from the lyrics_service_url resource, appends a call name and then encoded
 * parameters, and get sends it through NetworkUtils and reads the whole body as UTF-8. fetch
 * combines these into one lookup and never throws; a failure shows as status -1.
 */
package com.valrezo.Lyrics;

import android.content.Context;

import com.lyrics.on.android.R;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the lyrics service. Its base URL is the lyrics_service_url resource.
 */
public final class LyricFetcher {

    /**
     * A lookup's outcome: status is the service's code (0 to 4), or -1 when the service could not
     * be reached or read, which LyricProvider does not cache.
     */
    public static final class FetchResult {
        /**
         * Stays -1 whenever fetch catches an exception, since it is assigned only after the answer
         * has parsed.
         */
        public int status = -1;
        private String lyrics = "";

        /**
         * The service's answer as JSON text for LyricsLookup.LyricsResult; "" when there is none.
         */
        public String getLyrics() {
            return lyrics;
        }
    }

    /**
     * A GET request to the lyrics service: the call's name, then its URL-encoded parameters.
     */
    public static final class ApiRequestBuilder {
        private final StringBuilder url = new StringBuilder(LyricApp.instance.getString(R.string.lyrics_service_url));
        /**
         * The first param opens the query with '?', and every later one joins with '&'.
         */
        private char separator = '?';

        public ApiRequestBuilder call(String name) {
            url.append(name);
            return this;
        }

        public ApiRequestBuilder param(String key, String value) throws UnsupportedEncodingException {
            // A null value is sent as an empty parameter; for example a null lfid adds "?lfid="
            // rather than being left out.
            url.append(separator).append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            separator = '&';
            return this;
        }

        /**
         * The account the service keeps the history for; "" when there is none.
         */
        public ApiRequestBuilder user() throws UnsupportedEncodingException {
            // Each builder instance is single-use, because the URL only ever grows.
            return param("user", LyricPrefs.getHashedKey());
        }

        /**
         * Sends the request and returns the answer, JSON in UTF-8.
         */
        public String get(Context context) throws IOException {
            // An HTTP error status makes getInputStream throw an IOException, which fetch turns
            // into status -1.
            HttpURLConnection con = (HttpURLConnection) NetworkUtils.openConnection(context, new URL(url.toString()));
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads in 4096-byte chunks until the end of the stream, so the whole body is
                // buffered in memory before decoding.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                // The bytes are decoded as UTF-8 only once all have arrived, so a character split
                // across two chunks is not broken.
                return out.toString("UTF-8");
            } finally {
                con.disconnect();
            }
        }
    }

    /**
     * Looks the lyrics up by lfid when there is one, else by title and artist; filePath goes as
     * the album. A found lookup is added to the user's history by the service.
     */
    public static FetchResult fetch(String lfid, String title, String artist, String filePath, int level) {
        FetchResult result = new FetchResult();
        try {
            // The URL takes the form base +
            // "lyrics?lfid=…&title=…&artist=…&album=…&level=…&user=…", every value URL-encoded.
            String answer = new ApiRequestBuilder().call("lyrics").param("lfid", lfid).param("title", title)
                    .param("artist", artist).param("album", filePath).param("level", String.valueOf(level))
                    .user().get(LyricApp.instance);
            // An answer without an integer "code" throws here, before lyrics is set, so the result
            // keeps status -1 and empty lyrics.
            result.status = new JSONObject(answer).getInt("code");
            result.lyrics = answer;
        } catch (IOException | JSONException e) {
            Logger.logException(e);
        }
        return result;
    }
}
