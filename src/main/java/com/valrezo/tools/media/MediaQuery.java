/*
 * Deletes content provider rows by URI and selection, and reads a few settings once at class load.
 */
package com.valrezo.tools.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaQuery {
    private static int mode = MediaSettings.mode;
    /**
     * Parses the Build.VERSION.SDK string into a Float once, when the class loads.
     */
    private static final Float sdkVersion = Float.valueOf(Build.VERSION.SDK);
    private static Map<String, Uri> uriCache = new HashMap<>();
    private static Map<Long, List<Uri>> uriListCache = new HashMap<>();

    private static final String[] ID_NAME_COLUMNS = {"_id", "name"};
    private static final String[] ALBUM_COLUMNS = {"_id", "_data", "album_id", "album_key", "album"};
    private static final String[] ALBUM_GENRE_COLUMNS = {"_id", "_data", "album_id", "album_key", "album", "genre_name"};
    private static Boolean cachedFlag = null;

    public static boolean deleteRows(Context context, Uri uri, String query) {
        try {
            // Passes no selection arguments; the result is true only if at least one row was
            // deleted, and any exception yields false.
            int dr = context.getContentResolver().delete(uri, query, null);
            return dr > 0;
        } catch (Exception e1) {}
        return false;
    }
}
