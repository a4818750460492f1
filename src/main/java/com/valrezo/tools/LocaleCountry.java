/*
 * Two lookups tied to locales: one reads the country from the current configuration, the other
 * sends the user's language and country pairs to the lyrics service in a single request.
 */
package com.valrezo.tools;

import android.content.Context;

import com.valrezo.Lyrics.LyricFetcher;
import com.valrezo.json.JsonArray;

import java.io.IOException;
import java.util.List;

/**
 * The device locale's country, and the lyrics service's translated strings for the locales.
 */
public final class LocaleCountry {

    /**
     * The country of the device locale, e.g. "FR"; "" when the locale names none.
     */
    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * The strings of the first language the service has, as {"k","v"} objects; empty for none.
     * Languages and countries are pairs, in the order of the user's locales.
     */
    public static JsonArray fetch(Context context, List<String> langs, List<String> countries) throws IOException, org.json.simple.parser.ParseException {
        LyricFetcher.ApiRequestBuilder builder = new LyricFetcher.ApiRequestBuilder().call("strings");
        // Each pair adds a repeated lang and country parameter in the user's order; countries must
        // be at least as long as langs, or get throws.
        for (int i = 0; i < langs.size(); i++) {
            builder.param("lang", langs.get(i)).param("country", countries.get(i));
        }
        // The answer text is parsed straight into a JsonArray, and a malformed answer throws
        // ParseException.
        return new JsonArray(builder.get(context));
    }
}
