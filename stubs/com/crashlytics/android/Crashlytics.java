package com.crashlytics.android;

import android.util.Log;

// Stand-in for the crash-report service: reported exceptions go to logcat.
public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
