/*
 * Hosts one content fragment at a time under the subscription banner, swapping between the now
 * playing screen and the supported players. It tracks the shown fragment itself, so the update
 * receiver and the back key act on the fragment actually shown. The receiver lives from onStart to
 * onStop, together with the app hold taken through LyricApp. The theme is fixed at creation and
 * checked again on every resume.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrezo.tools.LocalizedStrings;
import com.lyrics.on.android.R;

/**
 * The launcher. It shows the now playing screen, or the supported players in its place, under the
 * dash banner that offers the subscription.
 */
public class ActivityMain extends Activity
{
    /**
     * Remembers which theme onCreate applied, so onResume can tell when the setting has changed
     * since.
     */
    private boolean lightTheme;
    private View dashBanner;
    private Fragment shownFragment;

    /**
     * Hands track updates to the now playing screen while it is the one shown.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Updates that arrive while the supported players are shown are dropped; nothing
            // queues them.
            if (shownFragment instanceof NowPlayingFragment)
            {
                ((NowPlayingFragment) shownFragment).requestLyrics(intent.getStringExtra("title"));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView, or the views inflate
        // with the default theme.
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLightNowPlaying);
            lightTheme = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dashBanner = findViewById(R.id.dash_banner);
        dashBanner.setOnClickListener(new DashBannerClickListener(this));

        // After a configuration change the fragment manager restores the old fragment, so a new
        // one is created only on a first start.
        shownFragment = getFragmentManager().findFragmentById(R.id.main_content);
        if (shownFragment == null)
        {
            showNowPlaying();
        }
    }

    public void showNowPlaying()
    {
        show(new NowPlayingFragment());
    }

    public void showSupportedPlayers()
    {
        show(new SearchFragment());
    }

    private void show(Fragment fragment)
    {
        // The field is set here, not read back from the fragment manager, because commit runs
        // later and a lookup right after it would still find the old fragment.
        shownFragment = fragment;
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    /**
     * Shows the banner while the user has no subscription. Fragments call this from their worker
     * threads too.
     */
    public void refreshPromos()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the exact state "kdl" counts as subscribed; any other value, null included,
                // keeps the banner visible.
                boolean subscribed = "kdl".equals(PurchaseManager.getSubscriptionState());
                dashBanner.setVisibility(subscribed ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A theme change made in settings while this activity was stopped takes effect through a
        // restart, since a theme cannot be swapped on live views.
        if (LyricPrefs.isLightTheme() != lightTheme)
        {
            UiHelper.restartActivity(this);
        }
        refreshPromos();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with the release and unregister in onStop; skipping one side would leave the hold
        // counted or the receiver leaked.
        LyricApp.acquire();
        registerReceiver(updateReceiver, new IntentFilter("com.lyrics.on.android.UPDATE"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LyricApp.release();
        unregisterReceiver(updateReceiver);
    }

    @Override
    public void onBackPressed()
    {
        // The supported players close their setup panel first, then go back to the now playing
        // screen.
        if (shownFragment instanceof SearchFragment)
        {
            SearchFragment supportedPlayers = (SearchFragment) shownFragment;
            if (supportedPlayers.setupInstructions != null && supportedPlayers.setupInstructions.getVisibility() == View.VISIBLE)
            {
                supportedPlayers.showList();
            }
            else
            {
                showNowPlaying();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item ids 0, 1 and 2 given here are the cases onOptionsItemSelected switches on, so
        // the two must change together.
        menu.add(0, 0, 0, LocalizedStrings.getString("action_search", R.string.action_search));
        menu.add(0, 1, 1, LocalizedStrings.getString("history", R.string.history));
        menu.add(0, 2, 2, LocalizedStrings.getString("settings", R.string.settings));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 0:
                ActivitySearch.start(this);
                return true;
            case 1:
                ActivityHistory.openHistory(this);
                return true;
            case 2:
                ActivitySettings.start(this);
                return true;
            default:
                // Returning false lets the framework handle ids this menu did not add.
                return false;
        }
    }
}
