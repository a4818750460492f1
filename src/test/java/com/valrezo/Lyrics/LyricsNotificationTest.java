/*
 * Checks the lyrics notification that a worker thread posts under id 4011 when a new song with
 * lyrics starts: its text, the player package its intent carries, and its removal when
 * ActivityNowPlaying opens. It also checks that nothing is posted once the "nn" switch is clicked
 * on the settings screen, or for a song the service has no lyrics for.
 */
package com.valrezo.Lyrics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LyricsNotificationTest {
    @Rule public final LyricsServiceRule service = new LyricsServiceRule();

    @Before
    public void appNotInUse() {
        // Activities of earlier tests in this JVM were never stopped; this app has none.
        while (LyricApp.isInUse()) {
            LyricApp.release();
        }
    }

    @Test
    public void newSpotifyTrackPostsNotificationThatOpensNowPlayingAndGoesWithTheApp() throws Exception {
        // Each song notifies once a process: spellings no other test plays (the service ignores case).
        LyricsManager.setNowPlaying("Kettle song", "Odd sparrows", "Sunday Crumbs", "com.spotify.music", 1, null, true);
        Notification shown = waitForNotification();

        // The text is the title, a slash, then the artist, in the spelling the player sent.
        assertEquals("Kettle song / Odd sparrows", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActivityNowPlaying.class.getName(), open.getComponent().getClassName());
        // The package extra carries the player that reported the song.
        assertEquals("com.spotify.music", open.getStringExtra("package"));

        // The next song's notification opens with its own player.
        NotificationHelper.cancelLyricsNotification();
        LyricsManager.setNowPlaying("Salt on the window", "The quiet harbour", "Low Tide Radio", "com.samsung.mdl.radio", 1, null, true);
        assertEquals("com.samsung.mdl.radio", shadowOf(waitForNotification().contentIntent).getSavedIntent().getStringExtra("package"));
        // Opening the activity from the first intent removes the notification.
        Robolectric.buildActivity(ActivityNowPlaying.class, open).setup();
        assertNull(shadowOf(notifications()).getNotification(4011));
    }

    @Test
    public void settingOffPostsNoNotification() throws Exception {
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class).setup();
        // Idling lets the settings screen finish building its preferences before nn is looked up.
        shadowOf(getMainLooper()).idle();
        SettingsTest.click(settings.get(), settings.get().findPreference("nn"));
        settings.pause().stop();

        LyricsManager.setNowPlaying("Copper skyline", "Mira vale", "Night Trains", "com.spotify.music", 1, null, true);
        assertNull(waitForNotification());
    }

    @Test
    public void trackWithoutLyricsPostsNoNotification() throws Exception {
        // The service has no lyrics for this song, so no notification follows.
        LyricsManager.setNowPlaying("Unknown Song", "Nobody", "", "com.spotify.music", 1, null, true);
        assertNull(waitForNotification());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) LyricApp.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The lyrics notification once the worker thread posted it; null after two seconds. */
    private static Notification waitForNotification() throws InterruptedException {
        // Up to 20 polls 100 ms apart, about two seconds, stopping early once 4011 is posted.
        for (int i = 0; i < 20 && shadowOf(notifications()).getNotification(4011) == null; i++) {
            Thread.sleep(100);
        }
        return shadowOf(notifications()).getNotification(4011);
    }
}
