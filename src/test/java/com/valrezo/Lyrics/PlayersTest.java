/*
 * Drives the supported-players list in both its places, the main screen and
 * ActivitySupportedPlayers, and the support mail that attaches the log. Rows are reached by
 * package name: position walks the adapter's MusicApp items, and row renders that position through
 * the adapter. loadedList must come before any row lookup, because the labels fill in later from a
 * loader. tap idles the main looper so the started activity or panel change can be checked.
 * newProcessLog and logged are also used by SettingsTest.
 */
package com.valrezo.Lyrics;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.lyrics.on.android.R;
import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.tools.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    @Test
    public void mainScreenListsPlayersAndOpensStoreOrSetupPanel() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Clicking this text puts the player list in main_content, and idling lets that fragment
        // change run before the view is looked up.
        main.findViewById(R.id.play_music_text).performClick();
        shadowOf(getMainLooper()).idle();
        View screen = main.getFragmentManager().findFragmentById(R.id.main_content).getView();
        ListView list = loadedList(screen);

        View gonemad = row(list, "gonemad.gmmp");
        assertEquals("GoneMAD", ((TextView) gonemad.findViewById(R.id.player_name)).getText().toString());
        // Two support levels are checked here: this row reads static support and the next row
        // reads partial support.
        assertEquals(main.getString(R.string.static_support), ((TextView) gonemad.findViewById(R.id.level_of_support)).getText().toString());
        assertEquals(main.getString(R.string.partial_support),
                ((TextView) row(list, "com.spotify.music").findViewById(R.id.level_of_support)).getText().toString());

        // A player that is not installed opens its store page instead of launching.
        tap(list, "gonemad.gmmp");
        assertEquals(Uri.parse("http://market.android.com/details?id=gonemad.gmmp"), nextStarted().getData());

        // A row with partial support opens the setup panel instead, with its text formatted around
        // the player's display name.
        tap(list, "com.spotify.music");
        assertTrue(screen.findViewById(R.id.setup_instructions).isShown());
        assertEquals(String.format(main.getString(R.string.play_music_in_player), "Spotify"),
                ((TextView) screen.findViewById(R.id.go_play_in_format)).getText().toString());
        assertEquals(main.getString(R.string.download_supported_player), ((TextView) screen.findViewById(R.id.download)).getText().toString());
    }

    @Test
    public void installedPlayerLaunchesAndBackClosesSetupPanelFirst() throws Exception {
        // A launcher activity makes a package count as installed, so a tap on its row launches it
        // instead of opening the store.
        ComponentName gonemad = install("gonemad.gmmp", "gonemad.gmmp.Main", "GoneMAD");
        // Two players of one kind, each under its own launcher label.
        install("com.sec.android.app.music", "com.sec.android.app.music.Main", "Samsung Music");
        install("com.android.music", "com.android.music.Main", "Music");
        ActivitySupportedPlayers activity = Robolectric.buildActivity(ActivitySupportedPlayers.class).setup().get();
        Fragment players = activity.getFragmentManager().findFragmentById(android.R.id.content);
        loadedList(players.getView());
        // The list's view made anew, as on a return from the back stack, lists the players still.
        activity.getFragmentManager().beginTransaction().detach(players).commitNow();
        activity.getFragmentManager().beginTransaction().attach(players).commitNow();
        View screen = players.getView();
        ListView list = loadedList(screen);
        assertEquals("Samsung Music", ((TextView) row(list, "com.sec.android.app.music").findViewById(R.id.player_name)).getText().toString());
        assertEquals("Music", ((TextView) row(list, "com.android.music").findViewById(R.id.player_name)).getText().toString());

        tap(list, "gonemad.gmmp");
        Intent launch = nextStarted();
        assertEquals(gonemad, launch.getComponent());
        // The default of false makes this assertion fail when the launch intent lacks the extra.
        assertTrue(launch.getBooleanExtra("EnableLyrics", false));

        tap(list, "com.spotify.music");
        // The first back press only hides the setup panel and shows the list again, and the
        // activity stays. Only the second press finishes it.
        activity.onBackPressed();
        assertFalse(screen.findViewById(R.id.setup_instructions).isShown());
        assertTrue(list.isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestSupportMailAttachesCopyOfLog() throws Exception {
        // This runs before the activity is built, so the first logging call of this test uses this
        // test's app.
        newProcessLog();
        ActivitySupportedPlayers activity = Robolectric.buildActivity(ActivitySupportedPlayers.class).setup().get();
        File log = logged("Player list shown");
        // logged has already waited for the entry to reach the file, so the copy made on this
        // click must contain it.
        activity.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.request_support).performClick();

        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String copy = new Scanner(activity.getContentResolver().openInputStream(
                (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)), "UTF-8").useDelimiter("\\A").next();
        // The attached Uri points at a copy under the cache's share folder, not at the log file
        // itself.
        assertEquals("/cache/share/log.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(copy.contains("Player list shown"));
        // startsWith is used because the log can keep growing after the copy was made, so the copy
        // need only be a prefix of the file.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith(copy));
    }

    /**
     * Robolectric creates the app anew for each test within one process, while the log writer is
     * made once a process: let the earlier app's writer go, as a new process starts without it.
     */
    public static void newProcessLog() {
        ReflectionHelpers.setStaticField(Logger.class, "logHandler", null);
    }

    /** Logs the entry as the app does and waits until Log.txt holds it. */
    public static File logged(String entry) throws Exception {
        Logger.logDebug(entry);
        File log = Logger.getLogFile(LyricApp.instance);
        // Polls up to 50 times at 100 ms, about 5 s, because the entry reaches the file later. The
        // file is returned even if the entry never shows, and the caller's checks then fail.
        for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains(entry)); i++) {
            Thread.sleep(100);
        }
        return log;
    }

    /** A launcher activity of the package, as an installed app has. */
    private static ComponentName install(String packageName, String activity, String label) {
        ComponentName component = new ComponentName(packageName, activity);
        // nonLocalizedLabel is the label the list shows for this package, which lets two packages
        // of one kind be told apart.
        shadowOf(LyricApp.instance.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(LyricApp.instance.getPackageManager()).addIntentFilterForActivity(component, launcher);
        return component;
    }

    /**
     * Each call removes and returns the oldest started activity not yet taken, so calls pair with
     * starts in order. It returns null when none is left.
     */
    static Intent nextStarted() {
        return shadowOf(LyricApp.instance).getNextStartedActivity();
    }

    /** The fragment's list once the loader has filled in the players' labels. */
    private static ListView loadedList(View screen) throws InterruptedException {
        ListView list = screen.findViewById(android.R.id.list);
        // An empty label in row 0 means the loader has not filled in the list yet. The loop runs
        // up to 50 rounds of a 100 ms sleep and a looper idle, about 5 s, and then returns the
        // list as it is.
        for (int i = 0; i < 50 && label(list, 0).length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        return list;
    }

    private static CharSequence label(ListView list, int position) {
        // A fresh row view is built from the adapter with no view to reuse, so it reflects the
        // adapter's data even for rows that are not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.player_name)).getText();
    }

    private static int position(ListView list, String packageName) {
        int i = 0;
        // A package that is not in the list walks past the last item and ends in an exception, not
        // in a returned index.
        while (!((MusicApp) list.getItemAtPosition(i)).getPackageName().equals(packageName)) {
            i++;
        }
        return i;
    }

    private static View row(ListView list, String packageName) {
        return list.getAdapter().getView(position(list, packageName), null, list);
    }

    private static void tap(ListView list, String packageName) {
        // Idling runs whatever the click queued on the main looper before the caller checks the
        // result.
        list.performItemClick(null, position(list, packageName), 0);
        shadowOf(getMainLooper()).idle();
    }
}
