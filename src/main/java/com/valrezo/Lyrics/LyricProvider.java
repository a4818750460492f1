/*
 * Serves lyrics to other apps through a read-only content provider: query reads artist, title and
 * file path from selectionArgs and answers from an in-memory cache when the entry is less than 600
 * seconds old. Otherwise it asks LyricFetcher and caches any result whose status is 0 to 4. The
 * reply is a one-row cursor with a single _lyrics column. Insert, update, delete and getType
 * change nothing and return null or 0. trimCache evicts entries older than 600 seconds, or all of
 * them, and query calls it before each lookup.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.tools.CaseInsensitiveMap;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.Stopwatch;

import java.util.HashSet;
import java.util.Set;

public class LyricProvider extends ContentProvider {

    private boolean initialized = false;

    public static Uri contentUri = null;

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; no state is prepared here.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        return 0;
    }

    /**
     * Static, so it is shared by every provider instance; access is guarded by synchronizing on
     * the map itself.
     */
    private static final CaseInsensitiveMap<CacheEntry> cache = new CaseInsensitiveMap<CacheEntry>();

    /**
     * Lyrics text plus a Stopwatch started when the entry was stored; its age in seconds decides
     * reuse and eviction.
     */
    private final class CacheEntry {
        Stopwatch timestamp;
        String lyrics;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Calls made on the main thread are refused with NetworkOnMainThreadException.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        int level = 1;
        MusicApp player = null;
        // On KitKat and newer, a caller other than the two listed packages is looked up as a
        // player and must be service based, or the same exception is thrown; that player's support
        // level then replaces any level passed in.
        if (ScreenUtils.isKitKatOrNewer()) {
            String packageName = getCallingPackage();
            if (packageName != null && !packageName.equals("com.lyrics.on.android") && !packageName.equals("com.valrezo.test")) {
                Logger.logDebug("calling package = " + packageName);
                player = PlayerRegistry.findPlayer(packageName);
                if (!player.isServiceBased()) {
                    throw new NetworkOnMainThreadException();
                }
            }
        }

        // Entries older than 600 seconds are evicted on every query.
        trimCache(false);

        // selectionArgs needs at least three entries: index 0 artist, 1 title, 2 file path; an
        // optional index 4 carries the level as a decimal string, and index 3 is not read.
        String title = selectionArgs[1];
        String artist = selectionArgs[0];
        String filePath = selectionArgs[2];

        if (title == null) {
            title = "";
        }
        if (artist == null) {
            artist = "";
        }
        if (filePath == null) {
            filePath = "";
        }

        if (player != null) {
            level = player.getSupportLevel();
        } else if (selectionArgs.length > 4) {
            String levelArg = selectionArgs[4];
            if (levelArg != null && levelArg.length() > 0) {
                // A non-numeric level string makes Integer.valueOf throw NumberFormatException out
                // of query.
                level = Integer.valueOf(levelArg);
            }
        }

        // For example, title Song and artist Band give the key Song*?*Band; the file path is not
        // part of the key.
        String cacheKey = title + "*?*" + artist;
        Logger.logDebug("Looking for lyrics for " + title + " by " + artist);
        String lrcText = "";

        synchronized (cache) {
            if (cache.hasKey(cacheKey)) {
                CacheEntry ce = cache.getEntry(cacheKey);
                // Only an entry younger than 600 seconds is reused; an older one falls through to
                // a fresh fetch.
                if (ce.timestamp.elapsedSeconds() < 600) {
                    lrcText = ce.lyrics;
                }
            }
        }

        // An empty cached text counts as a miss, so an empty result is fetched again on the next
        // query.
        if (lrcText == null || lrcText.length() == 0) {

            String lfid = null;
            // A path of the form lfid:<id> is sent as an id with an empty path; for lfid:123 the
            // id is 123.
            if (filePath.length() > 0 && filePath.startsWith("lfid:")) {
                lfid = filePath.substring(5, filePath.length());
                filePath = "";
            }

            LyricFetcher.FetchResult fetchResult = LyricFetcher.fetch(lfid, title, artist, filePath, level);
            lrcText = fetchResult.getLyrics();
            // only results with status 0 to 4 are cached
            switch (fetchResult.status) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4: {
                    synchronized (cache) {
                        CacheEntry ce = new CacheEntry();
                        ce.timestamp = new Stopwatch();
                        ce.lyrics = lrcText;
                        cache.putEntry(cacheKey, ce);
                    }

                    break;
                }
            }
        }

        // A single _lyrics column and one row, so callers read the text from column 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_lyrics"}, 1);
        cursor.addRow(new String[]{lrcText});

        return cursor;
    }

    /**
     * With removeAll true the whole cache is cleared; otherwise the keys are copied first, so
     * entries can be removed while iterating. An entry aged exactly 600 seconds is neither reused
     * by query nor evicted here.
     */
    public static void trimCache(boolean removeAll) {
        synchronized (cache) {
            if (removeAll) {
                cache.clear();
            } else {
                Set<String> keys = new HashSet<String>(cache.keySet());
                for (String key : keys) {
                    CacheEntry ce = cache.getEntry(key);
                    if (ce.timestamp.elapsedSeconds() > 600) {
                        cache.removeEntry(key);
                    }
                }
            }
        }
    }
}
