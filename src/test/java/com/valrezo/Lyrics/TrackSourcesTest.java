/*
 * Checks two routes by which track changes reach LyricsManager: active media sessions and the
 * notifications NLService reads. Two shadows apply to the whole class. ListenerAccess makes
 * session listing throw until NLService has notification-listener access, and KeyRecorder captures
 * the media keys sent to a session's controller. session registers a controller with the session
 * manager's shadow. notification builds a StatusBarNotification whose custom view carries a title
 * line and an artist line.
 */
package com.valrezo.Lyrics;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

import com.lyrics.on.android.R;
import com.valrezo.Lyrics.players.ChameleonPlayer;
import com.valrezo.Lyrics.players.MusicPlayerForAndroid;
import com.valrezo.Lyrics.players.SimpleMusicPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The players' other ways in: media sessions (readable once NLService is an enabled notification
 * listener) and the notifications NLService reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackSourcesTest.ListenerAccess.class, TrackSourcesTest.KeyRecorder.class})
public class TrackSourcesTest {

    @Test
    public void sessionsReachLyricsManagerOnceNotificationAccessIsGranted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Without access, starting main shows a dialog asking for it, and the dialog's first
        // button opens the notification-listener settings screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Grant access", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ((ViewGroup) dialog.findViewById(R.id.buttonLayout)).getChildAt(0).performClick();
        assertEquals("android.settings.NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // Access granted, the user comes back; the one player there is paused.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(new ComponentName(app, NLService.class), true);
        // before is kept so that assertSame can show that nothing replaced the current track.
        TrackInfo before = LyricsManager.getCurrent();
        session("com.spotify.music", PlaybackState.STATE_PAUSED, NowPlayingTest.metadata("Kettle Song", "Odd Sparrows"));
        // Pausing and resuming stands for the user coming back. A paused session must not become
        // the current track.
        main.pause().resume();
        assertSame(before, LyricsManager.getCurrent());

        // Milk Music starts later: its playing state comes before its metadata.
        ShadowMediaController milk = session("com.samsung.mdl.radio", PlaybackState.STATE_PLAYING, null);
        shadowOf(getMainLooper()).idle();
        assertSame(before, LyricsManager.getCurrent());
        // Firing the metadata callback is what finally sets the track. The test then waits for the
        // title to show on screen.
        milk.executeOnMetadataChanged(NowPlayingTest.metadata("Copper Skyline", "Mira Vale"));
        NowPlayingTest.waitFor(() -> NowPlayingTest.text(main.get(), R.id.artist_name_song_name).equals("Copper Skyline"));
        assertTrue(LyricsManager.isActive());

        main.get().findViewById(R.id.btn_next).performClick();
        // Both the down and the up event of the next key reach this same KeyRecorder shadow.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), ((KeyRecorder) milk).keys);
    }

    @Test
    public void notificationsOfTheirPlayersSetTheTrack() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        for (String player : new String[] {SimpleMusicPlayer.packageName, ChameleonPlayer.packageName, MusicPlayerForAndroid.packageName}) {
            StatusBarNotification posted = notification(player, "Salt on the Window", "The Quiet Harbour/Low Tide Radio");
            // The part of the second line before the slash becomes the artist, so "The Quiet
            // Harbour/Low Tide Radio" gives the artist The Quiet Harbour.
            service.onNotificationPosted(posted);
            TrackInfo track = LyricsManager.getCurrent();
            assertEquals(player + " Salt on the Window The Quiet Harbour", track.packageName + " " + track.title + " " + track.artist);
            assertTrue(LyricsManager.isActive());
            // Chameleon and Music Player for Android stop the track when their notification goes.
            service.onNotificationRemoved(posted);
            // The player name is the assertion's message. After removal, the track stays active
            // only for the simple player's package.
            assertEquals(player, player.equals(SimpleMusicPlayer.packageName), LyricsManager.isActive());
        }

        // A styled title, as players often post it.
        SpannableString title = new SpannableString("Kettle Song");
        // Bold is set over the first six characters, and the stored title must still equal the
        // plain text.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        service.onNotificationPosted(notification(SimpleMusicPlayer.packageName, title, "Odd Sparrows"));
        assertEquals("Kettle Song Odd Sparrows", LyricsManager.getCurrent().title + " " + LyricsManager.getCurrent().artist);
    }

    private static ShadowMediaController session(String packageName, int state, MediaMetadata metadata) {
        Context context = RuntimeEnvironment.getApplication();
        // The new MediaSession only supplies a real token. The controller's package, state and
        // metadata come from its shadow.
        MediaController controller = new MediaController(context, new MediaSession(context, "player").getSessionToken());
        ShadowMediaController shadow = shadowOf(controller);
        shadow.setPackageName(packageName);
        shadow.setPlaybackState(new PlaybackState.Builder().setState(state, 0, 1f).build());
        shadow.setMetadata(metadata);
        // The controller is added to the session manager so that getActiveSessions, gated by
        // ListenerAccess, lists it.
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
        return shadow;
    }

    private static StatusBarNotification notification(String player, CharSequence line1, String line2) {
        Context context = RuntimeEnvironment.getApplication();
        // The search row layout is reused for its two text views: name_art carries the title and
        // line1 carries the artist line.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_item_search);
        views.setTextViewText(R.id.name_art, line1);
        views.setTextViewText(R.id.line1, line2);
        Notification notification = new Notification.Builder(context, "player").setCustomContentView(views).build();
        // The package and the tag are both the player's name and the id is 1. The uid and the user
        // handle are this process's own.
        return new StatusBarNotification(player, player, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 0);
    }

    /**
     * The platform's rule: media sessions can be read only while NLService is an enabled
     * notification listener.
     */
    @Implements(MediaSessionManager.class)
    public static class ListenerAccess extends ShadowMediaSessionManager {
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // Access is checked for the component passed in, so only granting it to NLService's
            // component lets the call through.
            if (!RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(listener)) {
                throw new SecurityException("Missing permission to control media.");
            }
            return super.getActiveSessions(listener);
        }
    }

    /**
     * A player's session that records the media keys it gets.
     */
    @Implements(MediaController.class)
    public static class KeyRecorder extends ShadowMediaController {
        /**
         * Each shadow has its own list, so each controller records only the keys sent to it.
         */
        final List<Integer> keys = new ArrayList<Integer>();

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Returning true reports the key as handled, and the key goes no further than this
            // list.
            keys.add(event.getKeyCode());
            return true;
        }
    }
}
