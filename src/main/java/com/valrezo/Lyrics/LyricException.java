package com.valrezo.Lyrics;

/**
 * Carries an ErrorInfo whose message becomes the exception message. The cause may be null.
 */
public final class LyricException extends Exception {
    ErrorInfo info;

    private LyricException(ErrorInfo errorInfo) {
        this(errorInfo, null);
    }

    public LyricException(int code, String message) {
        this(new ErrorInfo(code, message));
    }

    private LyricException(ErrorInfo errorInfo, Exception exc) {
        super(errorInfo.message, exc);
        this.info = errorInfo;
    }

    public LyricException(int code, String message, Exception exc) {
        this(new ErrorInfo(code, message), exc);
    }
}
