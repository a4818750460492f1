/*
 * A plain enum of two constants, with PLAYING declared first, at ordinal 0.
 */
package com.valrezo.Lyrics;

/**
 * The two states the play/pause button shows.
 */
public enum PlayState {
    PLAYING,
    PAUSED
}
