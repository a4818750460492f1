/*
 * Writes debug and error lines to the Android log under one fixed tag, but only after
 * enableLogging has been called; until then both methods do nothing.
 */
package com.valrezo.tools;

import android.util.Log;

public final class DebugLog {
    private static boolean enabled = false;

    private static String tag = "ValreZoTools";

    static {
        DebugLog.enabled = false;
    }

    // disabled by default
    public static void enableLogging() {
        DebugLog.enabled = true;
    }

    public static void logError(Throwable error) {
        if (DebugLog.enabled)
            Log.e(DebugLog.tag, StackTraceFormatter.format(error));
    }

    public static void log(String message) {
        if (DebugLog.enabled)
            Log.d(DebugLog.tag, message);
    }


}
