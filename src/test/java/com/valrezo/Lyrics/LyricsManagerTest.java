/*
 * Walks LyricsManager through one sequence of now-playing and play-state reports and checks which
 * ones change the current track. The last boolean of setNowPlaying marks a report from the
 * media-session tracker; while the app tracks sessions, other reports are dropped.
 */
package com.valrezo.Lyrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LyricsManagerTest {

    @Test
    public void trackUpdatesFollowTheSourceAndStateRules() {
        // The app started tracking media sessions, so only the tracker's updates count.
        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", null, "com.valrezo.music", 1, false);
        // A report not from the tracker leaves no current track.
        assertEquals(null, LyricsManager.getCurrent());

        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", null, "com.spotify.music", 1, true);
        TrackInfo kettle = LyricsManager.getCurrent();
        assertTrue(LyricsManager.isActive());
        // An accepted report also records its player as the last player package.
        assertEquals("com.spotify.music", LyricPrefs.getLastPlayerPackage());

        // A paused report from another player does not take the track over.
        LyricsManager.setNowPlaying("Copper Skyline", "Mira Vale", null, "com.valrezo.music", 0, true);
        // State 0 from a different player leaves the current object in place.
        assertSame(kettle, LyricsManager.getCurrent());

        // The same song again keeps its object; a pause from its player stops it.
        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", null, "com.spotify.music", 1, true);
        assertSame(kettle, LyricsManager.getCurrent());
        LyricsManager.updatePlayState("com.spotify.music", 0, true);
        // updatePlayState with the current player's package and state 0 makes the manager
        // inactive.
        assertFalse(LyricsManager.isActive());

        LyricsManager.setNowPlaying("Copper Skyline", "Mira Vale", null, "com.valrezo.music", 1, true);
        assertNotSame(kettle, LyricsManager.getCurrent());
        assertEquals("com.valrezo.music", LyricsManager.getPackageName());

        // A screen's hold and release; once the app's own hold goes too, tracking ends and any
        // source counts again.
        LyricsManager.acquire();
        LyricsManager.release();
        LyricsManager.release();
        LyricsManager.setNowPlaying("Kettle Song", "Odd Sparrows", null, "com.valrezo.music", 1, false);
        assertEquals("Kettle Song", LyricsManager.getCurrent().title);
    }
}
