package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

// Stand-in for the crash-report service's starter: notes in logcat which kit was started.
public class Fabric {
    public static void with(Context context, Object kit) {
        Log.i("Fabric", "with " + kit.getClass().getSimpleName());
    }
}
