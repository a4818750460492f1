/*
 * Each method builds a LyricFetcher.ApiRequestBuilder call marked with user() and runs it against
 * the application instance. A failure turns into a fallback: an empty string, false, or no change.
 * search and fetchHistory take the caller's builder and return the raw answer text. hasLyrics and
 * refresh build their own builder and read one field of the JSON answer. Network and JSON errors
 * are logged through Logger, not thrown; only search and hasLyrics declare the
 * UnsupportedEncodingException that building parameters may raise.
 */
package com.valrezo.Lyrics;

import com.valrezo.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Calls of the lyrics service made for the user's account: search, history, whether a song has
 * lyrics, and the lyrics token of a subscription.
 */
public final class SubscriptionHelper {

    /**
     * The search answer as JSON text, "" when the service could not be reached. type: 0 artist,
     * 1 album, 2 title, 3 lyrics text, 5 all of them.
     */
    public static String search(LyricFetcher.ApiRequestBuilder builder, String query, int type) throws UnsupportedEncodingException {
        // The type is sent as its decimal text, so 5 goes out as "5".
        builder.call("search").param("q", query).param("type", String.valueOf(type)).user();
        try {
            return builder.get(LyricApp.instance);
        } catch (IOException e) {
            Logger.logException(e);
            return "";
        }
    }

    /**
     * The user's history as JSON text, newest first; "" when the service could not be reached.
     */
    public static String fetchHistory(LyricFetcher.ApiRequestBuilder builder) {
        try {
            return builder.call("history").user().get(LyricApp.instance);
        } catch (IOException e) {
            Logger.logException(e);
            return "";
        }
    }

    /**
     * Only asks whether the service has lyrics; the lookup is not added to the history.
     */
    public static boolean hasLyrics(String title, String artist, String album) throws UnsupportedEncodingException {
        LyricFetcher.ApiRequestBuilder builder = new LyricFetcher.ApiRequestBuilder().call("lyrics")
                .param("title", title).param("artist", artist).param("album", album).param("peek", "1").user();
        try {
            // getInt throws JSONException when "code" is missing, so a missing code, an unreadable
            // answer or any code other than 0 all give false.
            return new JSONObject(builder.get(LyricApp.instance)).getInt("code") == 0;
        } catch (IOException | JSONException e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Gets the lyrics token for the current purchase and stores it; a failed call keeps the old one.
     */
    public static void refresh() {
        try {
            String answer = new LyricFetcher.ApiRequestBuilder().call("token")
                    .param("purchase", PurchaseManager.getPurchaseToken()).user().get(LyricApp.instance);
            // A missing "token" field throws before setToken runs, which is how a failed answer
            // leaves the stored token untouched.
            LyricPrefs.setToken(new JSONObject(answer).getString("token"));
        } catch (IOException | JSONException e) {
            Logger.logException(e);
        }
    }
}
