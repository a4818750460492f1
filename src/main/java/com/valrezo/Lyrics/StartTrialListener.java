package com.valrezo.Lyrics;

import android.view.View;

/**
 * Helper class to start a trial when the view is tapped
 */
final class StartTrialListener implements View.OnClickListener
{
    /**
     * Fragment to start the free trial from
     */
    private final LyricsFragment fragment;
    
    /**
     * Opens the purchase flow from the fragment's current activity, with fixed "LyricView" labels.
     * The listener holds the fragment strongly.
     */
    @Override
    public void onClick(View view)
    {
    	String purchaseScreen = "";
        if (fragment.getArguments().containsKey("screen"))
        {
			purchaseScreen = fragment.getArguments().getString("screen");
        }

        PurchaseManager.launchPurchase(fragment.getActivity(), "LyricView", "LyricView");
    }
    
    /**
     * Constructor
     * @param _fragment fragment to start the trial from
     */
    StartTrialListener(LyricsFragment _fragment)
    {
        fragment = _fragment;
    }
}
