/*
 * Checks each ad-bearing screen's adView: it is visible right after setup and hidden once a second
 * of main-looper time passes with no ad, while the main screen never shows it.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lyrics.on.android.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void unpaidScreensLoadAnAdAndHideItsViewWhenNoneComes() {
        for (Class<? extends Activity> screen : List.of(ActivityNowPlaying.class, ActivityHistory.class, ActivitySearch.class)) {
            View ad = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.adView);
            assertEquals(screen.getSimpleName(), View.VISIBLE, ad.getVisibility());
            // idleFor advances the paused main looper's clock by one second and runs what became
            // due, which is when the screen reacts to no ad having arrived.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(screen.getSimpleName(), View.GONE, ad.getVisibility());
        }
        // The main screen keeps its ad view hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(ActivityMain.class).setup().get().findViewById(R.id.adView).getVisibility());
    }
}
