/*
 * Keeps translated UI strings in a static map, with a pluggable StringSource that supplies
 * storage, network fetch, cache status and fallback text. setProvider has to come first, because
 * load uses the provider with no null check; setProvider also starts load on a background thread.
 * load builds a key from the device locales and resets the map and cached status when that key
 * differs from the stored one. For non-English locales it downloads the array when due, writes it
 * to the file "bb", and then parses that file into the map. getString reads the map and falls back
 * to a provider string looked up by id.
 */
package com.valrezo.tools;

import android.os.LocaleList;
import android.util.Log;

import com.valrezo.json.JsonArray;
import com.valrezo.json.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide map of translated strings, filled by load() from a cached JSON array of {"k","v"}
 * objects and read by getString; the map synchronizes each call on it.
 */
public final class LocalizedStrings {
    private static Map<String, String> strings = Collections.synchronizedMap(new HashMap<String, String>());

    private static volatile boolean loaded = false;

    /**
     * Set to true the first time load finds an English first locale, so "Using English" is logged
     * only once.
     */
    public static boolean usingEnglish = false;

    private static StringSource provider;

    public static void setProvider(StringSource source) {
        provider = source;
        // load runs off the calling thread and anything it throws is discarded, so getString keeps
        // returning fallbacks until a later load fills the map.
        BackgroundRunner.runInBackground(() -> {
            try {
                load();
            } catch (Throwable e) {
            }
        });
    }

    public static String getString(String key, int fallbackID) {
        // A missing key, including any lookup made before load finishes, falls back to the
        // provider's string for fallbackID, or to "" when no provider is set.
        String ret = strings.get(key);
        if (ret == null) {
            ret = provider != null ? provider.getFallbackString(fallbackID) : "";
        }
        return ret;
    }

    public static synchronized void load() throws IOException, org.json.simple.parser.ParseException {
        Stopwatch sw = new Stopwatch();

        ArrayList<LocaleEntry> locales = new ArrayList<>();
        // On Nougat and newer, every locale in the user's preference list is included in order;
        // older versions offer only the single default locale.
        if (ScreenUtils.isNougatOrNewer()) {
            LocaleList localeList = LocaleList.getDefault();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                locales.add(new LocaleEntry(locale));
            }
        } else {
            Locale locale = Locale.getDefault();
            locales.add(new LocaleEntry(locale));
        }

        // check if locale changed
        boolean localeChanged = false;
        // For example, French (France) followed by English (US) gives "frrFRenrUS", so reordering
        // or adding a locale also changes the key.
        String localeKey = localeKey(locales);
        // A changed key marks the new key as not cached and empties the map, so the size check
        // below starts a fresh load.
        if (!provider.cachedLocaleKey().equals(localeKey)) {
            provider.saveStatus(localeKey, false);
            provider.saveLocaleKey(localeKey);
            localeChanged = true;
            strings.clear();
        }

        // If the map is already filled for an unchanged key, load does nothing more.
        if (strings.size() == 0) {
            // load translated strings for non-English locales
            if (!localeKey.startsWith("en")) {
                boolean forceDownload = false;
                // A cached locale is downloaded again only when the provider can download and the
                // network is allowed.
                if (provider.isCached(localeKey) && provider.canDownload()) {
                    forceDownload = provider.isNetworkAllowed();
                }
                try {
                    // Otherwise an uncached locale is fetched only once 14 days (1,209,600,000 ms)
                    // have passed since getCacheTime; a cache time of 0 always passes, while a
                    // recent one holds off the fetch.
                    if (forceDownload ||
                            (!provider.isCached(localeKey) && (provider.getCacheTime(localeKey) + (60 * 60 * 24 * 14 * 1000)) < System.currentTimeMillis())) {
                        JsonArray json = provider.fetchStrings(locales);
                        // A null or empty response writes nothing and calls markFailed instead.
                        if (json != null && json.array.size() > 0) {
                            OutputStreamWriter writer;
                            String data = json.toString();
                            try {
                                writer =
                                        new OutputStreamWriter(provider.openOutputStream("bb"));
                                try {
                                    writer.write(data);
                                } finally {
                                    writer.close();
                                }
                                // Only a written file counts as cached.
                                provider.saveStatus(localeKey, true);
                            } catch (IOException e) {
                                Log.e("Exception", "File write failed: " + e.toString());
                            }
                        } else {
                            provider.markFailed(localeKey);
                        }
                    }
                    // The file is read whenever the status says cached, whether it was written
                    // just now or by an earlier run.
                    if (provider.isCached(localeKey)) {
                        // get the json
                        String json = "";
                        try {
                            json = readCache();
                        } catch (Exception e) {
                            // An unreadable file resets the status, so the next load treats the
                            // locale as uncached.
                            provider.saveStatus(localeKey, false);
                        }
                        if (json != null && json.length() > 0) {
                            // Elements may be simple-json objects, wrapper objects, or anything
                            // whose string form parses as an object; for duplicate "k" values, the
                            // later entry overwrites the earlier one.
                            JsonArray array = new JsonArray(json);
                            for (int i = 0; i < array.array.size(); i++) {
                                Object o = array.array.get(i);
                                JsonObject jo = null;
                                if (o != null) {
                                    if (o instanceof org.json.simple.JSONObject) {
                                        jo = new JsonObject((org.json.simple.JSONObject) o);
                                    } else if (o instanceof JsonObject) {
                                        jo = (JsonObject) o;
                                    } else {
                                        jo = new JsonObject(o.toString());
                                    }
                                }
                                strings.put(jo.getString("k"), jo.getString("v"));
                            }
                        }
                    }
                    loaded = true;
                    provider.logInfo("Finished loading strings in " + sw.elapsedMillis() + "ms");
                } catch (Exception ex) {
                    DebugLog.logError(ex);
                }
                // Runs after the try whether or not loading succeeded, since its exceptions are
                // caught and logged above.
                provider.clearCache();
            } else {
                if (!usingEnglish) {
                    provider.logInfo("Using English");
                    usingEnglish = true;
                }
                // On the English path, the provider cache is cleared only when the locale key just
                // changed.
                if (localeChanged) {
                    provider.clearCache();
                }
            }
        }
    }

    /**
     * Entries are joined with no separator, so the key depends on both the content and the order
     * of the locales.
     */
    private static String localeKey(ArrayList<LocaleEntry> locales) {
        StringBuilder key = new StringBuilder();
        for (LocaleEntry locale : locales) {
            key.append(locale.toString());
        }
        return key.toString();
    }

    /**
     * readLine strips line breaks, so lines are joined without them; a null stream yields "", and
     * the stream is closed even if reading throws.
     */
    private static String readCache() throws IOException {
        String ret = "";
        InputStream inputStream = null;
        try {
            inputStream = provider.openInputStream("bb");

            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                ret = stringBuilder.toString();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return ret;
    }

    /**
     * Returns the language of the most preferred locale, or "" when the list is empty.
     */
    public static String currentLanguage() {
        String ret = "";
        if (ScreenUtils.isNougatOrNewer()) {
            LocaleList localeList = LocaleList.getDefault();
            if (localeList.size() > 0) {
                Locale locale = localeList.get(0);
                ret = locale.getLanguage();
            }
        } else {
            Locale locale = Locale.getDefault();
            ret = locale.getLanguage();
        }
        return ret;
    }

    public interface StringSource {
        InputStream openInputStream(String name) throws FileNotFoundException;

        OutputStream openOutputStream(String name) throws FileNotFoundException;

        void markFailed(String localeKey);

        boolean isNetworkAllowed();

        boolean isCached(String localeKey);

        void clearCache();

        String cachedLocaleKey();

        void saveLocaleKey(String key);

        void saveStatus(String localeKey, boolean cached);

        void logInfo(String message);

        long getCacheTime(String localeKey);

        String getFallbackString(int id);

        boolean canDownload();

        JsonArray fetchStrings(ArrayList<LocaleEntry> locales) throws IOException, org.json.simple.parser.ParseException;
    }

    public static final class LocaleEntry {
        public String language;
        public String country;

        public LocaleEntry(Locale l) {
            language = l.getLanguage();
            country = l.getCountry();
        }

        @Override
        public final String toString() {
            // For example, language "pt" and country "BR" give "ptrBR"; an empty country gives
            // just "ptr".
            return language + "r" + country;
        }
    }
}
