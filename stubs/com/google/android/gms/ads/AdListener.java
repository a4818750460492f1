package com.google.android.gms.ads;

// Stand-in for the ad service's listener: the app overrides the load failure.
public abstract class AdListener {
    /**
     * The library's other callbacks, such as onAdLoaded, are absent here.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
