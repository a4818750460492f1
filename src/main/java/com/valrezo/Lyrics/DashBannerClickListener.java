/*
 * Click listener that opens the purchase flow from the main activity, passing the strings
 * "Dashboard" and "DashBanner".
 */
package com.valrezo.Lyrics;

import android.view.View;

final class DashBannerClickListener implements View.OnClickListener {
    private final ActivityMain activity;

    @Override
    public final void onClick(View view) {
        PurchaseManager.launchPurchase(activity, "Dashboard", "DashBanner");
    }

    DashBannerClickListener(ActivityMain activity) {
        this.activity = activity;
    }
}
