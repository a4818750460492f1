/*
 * Holds one song's metadata, looked-up lyrics, play timing and derived colours. setPlayState adds
 * each run of playing into positionMs, and playbackClock measures only the run in progress, so the
 * current position while playing is positionMs plus the clock's elapsed time. resolveColors fills
 * every colour field together on first use, and getAccentColor calls it first.
 */
package com.valrezo.Lyrics;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valrezo.tools.Stopwatch;
import com.lyrics.on.android.R;

/**
 * The current song as LyricsManager tracks it and NowPlayingFragment shows it. Two objects are
 * equal when title and artist match, so a refresh of the same song finds its cached display state.
 */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String packageName;
    /**
     * 1 while playing. Anything else counts as not playing.
     */
    public int playState;
    public Bitmap albumArt;
    Bitmap blurredBitmap;

    // Lyrics as looked up, and the joined text with each line's character range
    LyricsLookup.LyricsResult lyrics;
    String lyricsText;
    int[] lineStarts;
    int[] lineEnds;

    /**
     * Playing time before the last start; playbackClock counts from that start.
     */
    long positionMs;
    final Stopwatch playbackClock = new Stopwatch();

    // -1 marks a value as not resolved yet
    int cachedWidth = -1;
    int cachedHeight = -1;
    int cachedSize = -1;
    int cachedColor = -1;
    int songColor = -1;
    int pausePlayColor = -1;
    int altColor = -1;
    int highlightColor = -1;

    /**
     * A change into state 1 starts the clock; a change out of it adds the time played.
     */
    final void setPlayState(int state) {
        // Example: the clock restarted on entering state 1, 3000 ms pass, then state 2 arrives;
        // positionMs grows by 3000 and the clock is not touched until the next start.
        if (playState == 1 && state != 1) {
            positionMs += playbackClock.elapsedMillis();
        } else if (playState != 1 && state == 1) {
            playbackClock.restart();
        }
        playState = state;
    }

    /**
     * True once the lyrics were looked up, whatever the answer was.
     */
    final boolean isValid() {
        return lyrics != null;
    }

    final String getKey() {
        // A null title or artist becomes the text "null" in the key, so two tracks with null in
        // the same field compare equal.
        return title + "*?*" + artist;
    }

    /**
     * Takes the average colour of the art, or the bar colour without art, once per art.
     */
    final void resolveColors() {
        // The check runs the work once; every colour field then keeps its value until cachedColor
        // goes back to -1.
        if (cachedColor == -1) {
            if (albumArt != null) {
                // Scaling to one filtered pixel blends the art into a single colour, and the OR
                // forces full alpha.
                cachedColor = Bitmap.createScaledBitmap(albumArt, 1, 1, true).getPixel(0, 0) | 0xFF000000;
            } else {
                cachedColor = LyricApp.instance.getResources().getColor(R.color.song_info_bar);
            }
            float[] hsv = new float[3];
            Color.colorToHSV(cachedColor, hsv);
            songColor = cachedColor;
            // The value drops to 70%, e.g. 1.0 becomes 0.7, for altColor and pausePlayColor.
            hsv[2] *= 0.7f;
            altColor = Color.HSVToColor(hsv);
            pausePlayColor = altColor;
            // The highlighted line stands out from the lyrics background: light on the dark
            // theme, dark on the light one.
            if (LyricPrefs.isLightTheme()) {
                hsv[1] = Math.max(hsv[1], 0.5f);
                hsv[2] = 0.45f;
            } else {
                hsv[1] = Math.min(hsv[1], 0.5f);
                hsv[2] = 1f;
            }
            highlightColor = Color.HSVToColor(hsv);
        }
    }

    final int getAccentColor() {
        resolveColors();
        return altColor;
    }

    @Override
    public final boolean equals(Object other) {
        // Album, package, play state and lyrics are ignored, so the same title and artist from
        // another player counts as equal.
        return other instanceof TrackInfo && getKey().equals(((TrackInfo) other).getKey());
    }

    @Override
    public final int hashCode() {
        return getKey().hashCode();
    }
}
