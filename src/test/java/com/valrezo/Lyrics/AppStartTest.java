/*
 * Launches ActivityMain and checks that LyricApp.instance is its application, that main_content
 * holds a NowPlayingFragment, and that with no player the empty_player panel is on screen.
 */
package com.valrezo.Lyrics;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lyrics.on.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsNowPlayingWithEmptyPlayerPanel() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertSame(activity.getApplication(), LyricApp.instance);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof NowPlayingFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_player).getVisibility());
        // isShown also needs the view attached and every ancestor visible, which getVisibility
        // alone does not check.
        assertTrue(activity.findViewById(R.id.empty_player).isShown());
    }
}
