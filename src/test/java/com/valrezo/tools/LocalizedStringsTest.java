/*
 * Checks LocalizedStrings, which puts strings fetched in the background in place of the app's
 * resource strings. In French, the settings screen shows the fetched texts, while keys with no
 * fetched text keep their resource strings. A language with no fetched strings keeps English and
 * still records a timestamp. Each test starts the fetch with LyricApp.startBackgroundInit and
 * polls, since nothing signals when the strings arrive. A separate test covers how JsonArray reads
 * a JSON null.
 */
package com.valrezo.tools;

import android.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lyrics.on.android.R;
import com.valrezo.Lyrics.ActivitySettings;
import com.valrezo.Lyrics.LyricApp;
import com.valrezo.Lyrics.LyricPrefs;
import com.valrezo.Lyrics.LyricsServiceRule;
import com.valrezo.json.JsonArray;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {
    @Rule public final LyricsServiceRule service = new LyricsServiceRule();

    @After
    public void englishAgain() throws Exception {
        // The strings outlive this test's app in the JVM: later tests start with English ones.
        Locale.setDefault(Locale.US);
        LocalizedStrings.load();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchScreensShowServiceStringsAndResourcesForTheRest() throws Exception {
        LyricApp.startBackgroundInit();
        // Polls up to 50 times at 100 ms, about five seconds, until the settings string is no
        // longer the English resource text; on a timeout the loop just ends and the asserts below
        // fail.
        for (int i = 0; i < 50 && LocalizedStrings.getString("settings", R.string.settings).equals("Settings"); i++) {
            Thread.sleep(100);
        }
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals("Paramètres", settings.getTitle().toString());
        assertEquals("Vider le cache des paroles", settings.findPreference("cl").getTitle().toString());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The second-last preference is expected to keep its resource title, having no fetched
        // translation; adding or moving preferences near the end changes which one this reads.
        assertEquals(settings.getString(R.string.eula), screen.getPreference(screen.getPreferenceCount() - 2).getTitle().toString());
        // The fetched strings are also written as UTF-8 text to the file bb in the files
        // directory, and that text must hold the French title.
        assertTrue(new String(Files.readAllBytes(new File(LyricApp.instance.getFilesDir(), "bb").toPath()), "UTF-8").contains("Paramètres"));
    }

    @Test
    public void jsonNullInAnArrayReadsAsNull() throws Exception {
        // A JSON null at index 1 must read back as Java null rather than as a string.
        assertNull(new JsonArray("[\"k\", null]").getString(1));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void languageTheServiceLacksKeepsResourcesAndWaits() throws Exception {
        LyricApp.startBackgroundInit();
        // Waits up to about five seconds for a timestamp under derDE, the key matching the
        // qualifier de-rDE; 0 means none has been recorded yet.
        for (int i = 0; i < 50 && LyricPrefs.getTimestamp("derDE") == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(LyricPrefs.getTimestamp("derDE") > 0);
        // Once the timestamp shows the attempt has ended, the settings string must still be the
        // English resource.
        assertEquals("Settings", LocalizedStrings.getString("settings", R.string.settings));
    }
}
