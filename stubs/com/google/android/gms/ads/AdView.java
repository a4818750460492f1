package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the ad service's AdView, the view the layouts hold. With no ad network every
// load fails; the failure comes on the main looper a second later, as a real load answers after
// its request, when the caller has made the view visible.
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, nothing at all happens, whereas the library's AdView still makes the
     * request.
     */
    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // 3: no ad to show.
                    l.onAdFailedToLoad(3);
                }
            }, 1000);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
