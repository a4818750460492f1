/*
 * Queries the app's lyrics content provider the way a player would and checks its answers and its
 * cache. The first test runs its own service so it can stop it mid-test, which shows that the
 * repeat in other letter case came from the cache. The second test checks that CaseInsensitiveMap
 * removal works across letter cases.
 */
package com.valrezo.Lyrics;

import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lyrics.on.android.R;
import com.valrezo.tools.CaseInsensitiveMap;

import lyricsservice.LyricsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LyricProviderTest {

    @Test
    public void playersGetLyricsCachedForTenMinutesUntilCleared() throws Exception {
        // The rule is not used here because the service must stop before the cached repeat.
        LyricsService service = LyricsService.start(Uri.parse(LyricApp.instance.getString(R.string.lyrics_service_url)).getPort());
        JSONObject answer = new JSONObject(query("Copper Skyline", "Mira Vale"));
        // The answer is JSON with code 0 and lines whose first entry holds the song's first line.
        assertEquals(0, answer.getInt("code"));
        assertEquals("The skyline turns to copper at six", answer.getJSONArray("lines").getJSONObject(0).getString("line"));
        service.stop();

        // The repeat comes from the cache while the service is gone.
        assertEquals(answer.toString(), new JSONObject(query("copper skyline", "MIRA VALE")).toString());

        // "Clear lyrics" empties the cache, and a failed fetch answers nothing.
        LyricProvider.trimCache(true);
        // With the cache empty and the service stopped, the cursor's single value is an empty
        // string.
        assertEquals("", query("Copper Skyline", "Mira Vale"));
    }

    @Test
    public void cacheKeyRemovedInOtherCaseIsGoneInEveryCase() {
        CaseInsensitiveMap<String> cache = new CaseInsensitiveMap<String>();
        cache.putEntry("Copper Skyline*?*Mira Vale", "lyrics");
        cache.removeEntry("copper skyline*?*mira vale");
        assertFalse(cache.hasKey("Copper Skyline*?*Mira Vale"));
        assertNull(cache.getEntry("Copper Skyline*?*Mira Vale"));
    }

    /**
     * A player's query: artist, title, file path, id and support level; off the main thread, as the
     * provider requires.
     */
    private static String query(final String title, final String artist) throws Exception {
        // A single-thread executor runs the query, and get blocks until it returns, rethrowing
        // failures wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            @Override
            public String call() {
                try (Cursor cursor = LyricApp.instance.getContentResolver().query(Uri.parse("content://com.valrezo.lyrics/"),
                        new String[]{"_lyric"}, null, new String[]{artist, title, "", "", "15"}, null)) {
                    cursor.moveToFirst();
                    return cursor.getString(0);
                }
            }
        }).get();
    }
}
