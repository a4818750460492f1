package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for the ad service's AdView, the view the layouts hold. With no ad network every
// load fails; the failure is posted to the main looper, as a real load answers later, after
// the caller has made the view visible.
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // 3: no ad to show.
                    l.onAdFailedToLoad(3);
                }
            });
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
