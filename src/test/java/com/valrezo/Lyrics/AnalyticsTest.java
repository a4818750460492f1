/*
 * Reads what the app sends to analytics from the messages ShadowLog captured under the
 * FirebaseAnalytics tag, which analytics() joins one per line. One test follows a lyrics
 * notification from post to tap and checks the events with their properties; the other turns the
 * "ss" preference off, reruns onCreate and expects no messages.
 */
package com.valrezo.Lyrics;

import android.app.Application;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The analytics stand-in writes what reaches it to logcat under its tag.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void eventsReachTheStandInWhileSharingIsOn() throws Exception {
        NowPlayingTest.waitFor(() -> analytics().contains("event AppStartUp"));

        // A lyrics notification is shown for a new song and tapped.
        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", "Sunday Crumbs", "com.spotify.music", 1, null, true);
        ShadowNotificationManager notifications = shadowOf(LyricApp.instance.getSystemService(NotificationManager.class));
        NowPlayingTest.waitFor(() -> notifications.getNotification(4011) != null);
        // Building ActivityNowPlaying from the notification's saved content intent does what a tap
        // on it would.
        Robolectric.buildActivity(ActivityNowPlaying.class, shadowOf(notifications.getNotification(4011).contentIntent).getSavedIntent()).setup();

        NowPlayingTest.waitFor(() -> analytics().contains("property playerPackage=com.spotify.music\nevent ShowLyricsNotificationClicked"));
        // The trailing space keeps this match off ShowLyricsNotificationClicked, and the property
        // line must sit right before the event line.
        assertTrue(analytics().contains("property playerPackage=com.spotify.music\nevent ShowLyricsNotification "));
    }

    @Test
    public void nothingReachesTheStandInWhileSharingIsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NowPlayingTest.waitFor(() -> analytics().contains("event AppStartUp"));
        // commit writes synchronously, so the onCreate below already reads false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ss", false).commit();
        // Clearing drops the first start's AppStartUp, so only the second start could add
        // messages.
        ShadowLog.clear();

        // The app's next start reads the setting; its startup event is not sent.
        app.onCreate();
        // An absence gives no condition to poll for, so a fixed second lets worker threads log
        // anything they would.
        Thread.sleep(1000);
        assertEquals("", analytics());
    }

    static String analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
