package com.valrezo.Lyrics;

/**
 * Carries an IabResult whose message becomes the exception message. The cause may be null.
 */
public final class LyricException extends Exception {
    IabResult info;

    private LyricException(IabResult errorInfo) {
        this(errorInfo, null);
    }

    public LyricException(int code, String message) {
        this(new IabResult(code, message));
    }

    private LyricException(IabResult errorInfo, Exception exc) {
        super(errorInfo.message, exc);
        this.info = errorInfo;
    }

    public LyricException(int code, String message, Exception exc) {
        this(new IabResult(code, message), exc);
    }
}
