/*
 * Checks that the now-playing screen's previous, play and next buttons reach the player whose
 * track is shown. A package-manager entry gives that player a receiver for media-button
 * broadcasts. Once the track's lyrics appear, the three buttons are clicked and every media-button
 * broadcast the application sent is collected in order. Each broadcast must be addressed to that
 * receiver, and the key codes must come in button order.
 */
package com.valrezo.Lyrics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lyrics.on.android.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void controlsSendMediaKeysToThePlayingPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName("com.spotify.music", "com.spotify.music.MediaButtonReceiver");
        // The component assertion below depends on this receiver being registered with a filter
        // for the media-button action for the player's package.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        NowPlayingTest.play("com.spotify.music", "Kettle Song", "Odd Sparrows");
        // Waiting until the lyrics show makes this package the current player, so the buttons act
        // on it and not on an earlier one.
        NowPlayingTest.waitFor(() -> NowPlayingTest.text(activity, R.id.lyrics).startsWith("The kettle sings"));

        activity.findViewById(R.id.btn_previous).performClick();
        activity.findViewById(R.id.btn_play).performClick();
        activity.findViewById(R.id.btn_next).performClick();

        List<Integer> keys = new ArrayList<Integer>();
        // getBroadcastIntents holds every broadcast the application has sent so far, so only those
        // with the media-button action are kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                assertEquals(receiver, intent.getComponent());
                keys.add(((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }
        // Each key goes out twice, as its down and its up event.
        assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), keys);
    }
}
