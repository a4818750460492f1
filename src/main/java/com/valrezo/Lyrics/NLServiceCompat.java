/*
 * Starts NLServiceKitKat.registerController, with calls serialized on this class's lock.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;

@TargetApi(18)
public final class NLServiceCompat
{
    public static synchronized void start() {
        NLServiceKitKat.registerController();
    }
}
