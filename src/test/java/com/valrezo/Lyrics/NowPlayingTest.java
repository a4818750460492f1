/*
 * Plays songs through a shadowed media session and checks that the main screen shows their timed
 * lyrics with the current line highlighted, the line heights, song changes and the message for a
 * song the service lacks, plus the no-network panel. The static helpers play, metadata, waitFor
 * and text serve other test classes too. waitFor lets main-looper time and real time pass
 * together, so posted callbacks and the app's worker threads both progress.
 */
package com.valrezo.Lyrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lyrics.on.android.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    @Rule
    public final LyricsServiceRule service = new LyricsServiceRule();

    @Test
    public void playedSongShowsItsLyricsWithThePlayingLineHighlighted() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        MediaController player = play("com.spotify.music", "Paper Lanterns", "The Quiet Harbour");

        TextView lyrics = activity.findViewById(R.id.lyrics);
        // Playback starts at position 0, so the first timed line lights first.
        waitFor(() -> highlighted(lyrics).equals("We folded the evening into paper lanterns\n"));
        assertEquals("Paper Lanterns", text(activity, R.id.artist_name_song_name));
        assertEquals("The Quiet Harbour", text(activity, R.id.artist_name));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_player).getVisibility());
        // A font shorter than the highlighted line grows upward by the shortfall: its ascent
        // keeps its place below the top.
        LineHeightSpan lineHeight = ((Spanned) lyrics.getText()).getSpans(0, lyrics.length(), LineHeightSpan.class)[0];
        Paint.FontMetricsInt font = new Paint.FontMetricsInt();
        font.top = -4;
        font.ascent = -3;
        font.descent = 1;
        font.bottom = 2;
        lineHeight.chooseHeight(lyrics.getText(), 0, 0, 0, 0, font);
        assertTrue(font.bottom - font.top > 6);
        assertEquals(1, font.ascent - font.top);
        // The second line starts at 4.5 s of playing time.
        waitFor(() -> highlighted(lyrics).equals("And let them drift over the harbour wall\n"));

        // The song's art comes a moment later: the next line still lights up.
        shadowOf(player).executeOnMetadataChanged(new MediaMetadata.Builder(metadata("Paper Lanterns", "The Quiet Harbour"))
                .putBitmap(MediaMetadata.METADATA_KEY_ART, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build());
        waitFor(() -> highlighted(lyrics).equals("Every light a question we forgot to ask\n"));

        // The next song's timed lyrics open with a blank line: they replace the last song's.
        shadowOf(player).executeOnMetadataChanged(metadata("Slow Thaw", "Juniper Coil"));
        // Equality on the whole text shows that no line of the last song is left.
        waitFor(() -> lyrics.getText().toString().equals("\nIce lets go of the river\nOne drop, then the rest\n"));

        // The player moves on to a song the service lacks: its error message shows.
        shadowOf(player).executeOnMetadataChanged(metadata("No Such Song", "Nobody"));
        // The title changes first; the message is polled for separately because it waits on the
        // service's answer.
        waitFor(() -> text(activity, R.id.artist_name_song_name).equals("No Such Song"));
        waitFor(() -> lyrics.getText().toString().equals("No lyrics found for No Such Song by Nobody"));
    }

    @Test
    public void withoutNetworkTheNoInternetPanelShows() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // No waitFor here: the panel is already shown when setup returns.
        assertTrue(activity.findViewById(R.id.no_internets).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_player).getVisibility());
    }

    /**
     * A player's media session: its package, its song and the playing state.
     */
    static MediaController play(String packageName, String title, String artist) {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh MediaSession supplies a real token; the shadow then sets the package, state and
        // metadata directly.
        MediaController controller = new MediaController(context, new MediaSession(context, "player").getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        // The state is playing at position 0 with speed 1, so the playback position advances from
        // the time of this state.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(controller).setMetadata(metadata(title, artist));
        // addController makes MediaSessionManager report this controller among its active
        // sessions, where the app finds it.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        return controller;
    }

    static MediaMetadata metadata(String title, String artist) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build();
    }

    /**
     * Runs the main looper while the app's worker threads answer, for up to ten seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of the 200 rounds gives the paused main looper 50 ms of clock and the worker
        // threads 50 ms of real time, so the wait lasts about ten seconds on either clock.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Asserting after the loop makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String highlighted(TextView view) {
        CharSequence text = view.getText();
        // Plain text without spans counts as nothing highlighted.
        if (!(text instanceof Spanned)) {
            return "";
        }
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // Only the first colour span is read, so a single highlighted line is expected.
        return spans.length == 0 ? "" : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
    }
}
