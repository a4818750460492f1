/*
 * Covers ActivitySettings: the effect of each preference, the restart into the light theme, and
 * picking an account. Preferences are found by key or by title, and click finds the preference's
 * row in the settings list, clicks it and idles the main looper. lyricsFromProvider and
 * historySize work together to count the lookups the service recorded, so clearing the cache shows
 * up as one more lookup. nextStarted and logged come from PlayersTest.
 */
package com.valrezo.Lyrics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.lyrics.on.android.R;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static com.valrezo.Lyrics.PlayersTest.logged;
import static com.valrezo.Lyrics.PlayersTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void eachPreferenceDoesItsPart() throws Exception {
        shadowOf(AccountManager.get(LyricApp.instance)).addAccount(new Account("one@mail.example", "com.google"));
        ActivitySettings settings = open();
        // With one account neither pp nor yos is offered, while the account-switch test finds yos
        // with two accounts.
        assertNull(settings.findPreference("pp"));
        assertNull(settings.findPreference("yos"));

        logged("Settings opened");
        click(settings, titled(settings, R.string.support_with_log));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("/cache/share/log.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        lyricsFromProvider();
        lyricsFromProvider();
        // The same song was looked up twice before this count. After cl the next lookup of that
        // song must add exactly one entry to the history.
        int lookups = historySize();
        click(settings, settings.findPreference("cl"));
        lyricsFromProvider();
        assertEquals(lookups + 1, historySize());

        click(settings, settings.findPreference("nn"));
        // One click on each of nn and ss leaves that setting off.
        assertFalse(LyricPrefs.isLyricsNotificationEnabled());
        click(settings, settings.findPreference("ss"));
        assertFalse(LyricPrefs.isUsageStatsEnabled());

        click(settings, titled(settings, R.string.eula));
        assertEquals(Uri.parse("http://www.site.example/eula/"), nextStarted().getData());
        click(settings, titled(settings, R.string.opensourcetitle));
        assertEquals(Uri.parse("http://www.site.example/open-source-licenses/"), nextStarted().getData());
    }

    @Test
    public void lightThemeRestartsEveryScreenLight() {
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Pausing and stopping main puts it in the background while the theme changes in settings.
        main.pause().stop();
        ActivitySettings settings = open();
        click(settings, settings.findPreference("lt"));

        // Settings finishes itself and restarts through a new intent, and the test builds an
        // activity from that intent to read the theme it gets.
        assertTrue(settings.isFinishing());
        Intent restart = nextStarted();
        assertEquals(R.style.Theme_LyricLight, Robolectric.buildActivity(ActivitySettings.class, restart).setup().get().getThemeResId());
        // Bringing main back to the front makes it finish and start a fresh ActivityMain, and that
        // activity gets the light now-playing theme.
        main.restart().resume();
        assertTrue(main.get().isFinishing());
        assertEquals(ActivityMain.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(R.style.Theme_LyricLightNowPlaying, Robolectric.buildActivity(ActivityMain.class).setup().get().getThemeResId());
    }

    @Test
    public void accountSwitchStoresHashedAccount() throws Exception {
        shadowOf(AccountManager.get(LyricApp.instance)).addAccount(new Account("one@mail.example", "com.google"));
        shadowOf(AccountManager.get(LyricApp.instance)).addAccount(new Account("two@mail.example", "com.google"));
        ActivitySettings settings = open();
        click(settings, settings.findPreference("yos"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        // Comparing against hashKey keeps the test independent of how the hash is computed.
        assertEquals(LyricPrefs.hashKey("two@mail.example"), LyricPrefs.getHashedKey());
    }

    private static ActivitySettings open() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return settings;
    }

    private static Preference titled(ActivitySettings settings, int title) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        int i = 0;
        // Preferences are matched by their title text. A title that is not on the screen walks
        // past the last preference and ends in an exception.
        while (!screen.getPreference(i).getTitle().equals(settings.getString(title))) {
            i++;
        }
        return screen.getPreference(i);
    }

    static void click(ActivitySettings settings, Preference preference) {
        ListView list = settings.getListView();
        int i = 0;
        // The match is by identity, since the list's items are the Preference objects the screen
        // holds.
        while (list.getItemAtPosition(i) != preference) {
            i++;
        }
        list.performItemClick(null, i, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Asks the lyrics provider for a song of the service, off the main thread as players do. */
    private static void lyricsFromProvider() throws InterruptedException {
        // The query runs on its own thread, which is joined, as players call the provider. The
        // selection arguments are the artist, the title and an empty string, in that order.
        Thread player = new Thread(() -> {
            Cursor c = LyricApp.instance.getContentResolver().query(Uri.parse("content://com.valrezo.lyrics/"),
                    null, null, new String[] {"Odd Sparrows", "Kettle Song", ""}, null);
            c.close();
        });
        player.start();
        player.join();
    }

    /** The number of lookups the service fetched lyrics for. */
    private static int historySize() throws Exception {
        String history = new Scanner(new URL(LyricApp.instance.getString(R.string.lyrics_service_url) + "history?user="
                + URLEncoder.encode(LyricPrefs.getHashedKey(), "UTF-8"))
                .openStream(), "UTF-8").useDelimiter("\\A").next();
        // Counts the quoted key ti in the response. Splitting on it gives one more piece than
        // there are matches, so two entries give three pieces and a count of 2.
        return history.split("\"ti\"").length - 1;
    }
}
