/*
 * Installs a MediaSessionManager shadow whose getActiveSessions always throws SecurityException,
 * so the app cannot read media sessions. It then sends a player's metachanged broadcast and
 * expects the main screen to show that song's lyrics and title.
 */
package com.valrezo.Lyrics;

import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import com.lyrics.on.android.R;

import static org.junit.Assert.assertEquals;

/**
 * Without notification access the media sessions cannot be read, so the players' broadcasts are
 * taken instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerBroadcastTest.NoNotificationAccess.class)
public class PlayerBroadcastTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void playerBroadcastShowsItsSongsLyrics() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // The extras carry the track, artist, album and a playing flag.
        Intent metaChanged = new Intent("com.valrezo.music.metachanged")
                .putExtra("track", "Salt on the Window")
                .putExtra("artist", "The Quiet Harbour")
                .putExtra("album", "Low Tide Radio")
                .putExtra("playing", true);
        // Robolectric delivers the broadcast to registered receivers when the main looper runs,
        // which waitFor does.
        activity.sendBroadcast(metaChanged);

        NowPlayingTest.waitFor(() -> NowPlayingTest.text(activity, R.id.lyrics).startsWith("There is salt on the window again"));
        assertEquals("Salt on the Window", NowPlayingTest.text(activity, R.id.artist_name_song_name));
    }

    @Implements(MediaSessionManager.class)
    public static class NoNotificationAccess extends ShadowMediaSessionManager {
        @Implementation
        protected List<MediaController> getActiveSessions(ComponentName notificationListener) {
            throw new SecurityException("Missing permission to control media.");
        }
    }
}
