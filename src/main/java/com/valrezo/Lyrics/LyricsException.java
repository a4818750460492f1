/*
 * Checked exception type, built with or without a message.
 */
package com.valrezo.Lyrics;

public final class LyricsException extends Exception {
    public LyricsException(String message) {
        super(message);
    }

    public LyricsException() {
        super();
    }
}
