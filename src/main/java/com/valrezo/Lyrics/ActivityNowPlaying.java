/*
 * Hosts the now-playing lyrics screen: one NowPlayingFragment in the content area, plus a settings
 * item and a launch-player item in the options menu. While the activity is started, UpdateReceiver
 * listens for the UPDATE broadcast and passes its title to the fragment. When LyricsManager
 * reports a different player package, the receiver stores it and redraws the launch item's icon
 * through updateLaunchIcon. playerPackage is shared state: onCreateOptionsMenu seeds it from the
 * last saved player, the receiver replaces it, and menu item 1 launches it. A notification click,
 * seen through the launch intent or through onNewIntent, sets fromNotification, after which each
 * resume hides the fragment's empty-player view.
 */
package com.valrezo.Lyrics;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;
import com.valrezo.tools.ScreenUtils;
import com.lyrics.on.android.R;

/**
 * Shows lyrics for the current track in a NowPlayingFragment. onCreate picks the theme from
 * LyricPrefs.isLightTheme(). If that value has changed by a later resume, the activity restarts.
 */
public class ActivityNowPlaying extends Activity
{
    /**
     * Opens this screen with the shared transition. A NullPointerException raised while building
     * or starting the intent is swallowed, and the call then has no effect.
     */
    public static void start(Activity context)
    {
        try
        {
            UiHelper.startActivityWithTransition(context, new Intent(context,
                    ActivityNowPlaying.class));
        }
        catch (NullPointerException npe)
        {
            // ignore
        }
    }
    /**
     * The theme chosen in onCreate. onResume compares it with the current setting to decide
     * whether to restart.
     */
    private boolean lightTheme;

    /**
     * The player whose icon is shown and which menu item 1 starts. It stays null until the menu is
     * created or the first broadcast arrives.
     */
    private String playerPackage;

    /**
     * Null until onCreateOptionsMenu runs and again after onDestroy. updateLaunchIcon skips its
     * work while it is null.
     */
    private MenuItem launchMenuItem;

    /**
     * Registered in onStart and unregistered in onStop, so updates only arrive while the activity
     * is started.
     */
    final class UpdateReceiver extends BroadcastReceiver
    {
	@Override
	public final void onReceive(Context context, Intent intent)
	{
	    // Each broadcast asks the fragment for lyrics, even when the player is unchanged. The
	    // title is null if the sender left the extra out.
	    lyricsFragment.requestLyrics(intent.getStringExtra("title"));
	    
	    // equals is called on packageName, so LyricsManager must return a non-null value here.
	    String packageName = LyricsManager.getPackageName();
	    // Only a change of player redraws the icon, so repeated broadcasts from the same player
	    // cost a single string comparison.
	    if (!packageName.equals(playerPackage))
	    {
	        playerPackage = packageName;
	        updateLaunchIcon();
	    }
	    
	}
    }

    /**
     * Set once a notification click is seen and never cleared, so every later resume keeps hiding
     * the empty-player view.
     */
    private boolean fromNotification;

    /**
     * Either created in onCreate or recovered from the FragmentManager after a recreation, so it
     * always refers to the fragment on screen.
     */
    private NowPlayingFragment lyricsFragment;

    private UpdateReceiver updateReceiver = new UpdateReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so the window and action bar are built
        // with it.
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLightNowPlaying);
            lightTheme = true;
        }
        super.onCreate(savedInstanceState);

        // Set title
        this.setTitle(" ");

        FragmentManager fm = getFragmentManager();
        // After a configuration change the FragmentManager restores the old fragment into the
        // content view. Adding a new one only when none exists avoids stacking two.
        if (fm.findFragmentById(android.R.id.content) == null)
        {
            lyricsFragment = new NowPlayingFragment();
            fm.beginTransaction().add(android.R.id.content, lyricsFragment).commit();
        }
        else
        {
            lyricsFragment = (NowPlayingFragment) fm.findFragmentById(android.R.id.content);
        }

        // Up navigation shows the back-arrow icon. Selecting it arrives in onOptionsItemSelected
        // as android.R.id.home and finishes the activity.
        ActionBar ab = getActionBar();
        ab.setIcon(R.drawable.ic_back_arrow);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Example: the screen was created dark (lightTheme false), then the user turned the light
        // theme on in settings and came back. true != false, so the activity restarts and picks
        // the light style.
        if (LyricPrefs.isLightTheme() != lightTheme)
        {
            UiHelper.restartActivity(this);
        }

        // getIntent() keeps returning the launching intent, because onNewIntent does not call
        // setIntent. Its notification click is tracked on the first resume only; onNewIntent
        // tracks later clicks.
        Intent intent = getIntent();
        // if it is from a notification, hide the list view
        if (intent != null)
        {
            // The !fromNotification check stops the unchanged launch intent from being counted
            // again on every later resume.
            if (intent.hasExtra("notif") && !fromNotification)
            {
                fromNotification = true;

                if (intent.hasExtra("package"))
                {
                    AnalyticsTracker.trackShowLyricsNotificationClicked(intent
                            .getStringExtra("package"));
                }
            }
        }

        if (fromNotification)
        {
            lyricsFragment.hideEmptyPlayer();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
         if (intent != null)
         {
             // A click delivered to the running instance is counted every time. The following
             // onResume then finds fromNotification set and hides the empty-player view.
             if (intent.hasExtra("notif"))
             {
                 fromNotification = true;

                 if (intent.hasExtra("package"))
                 {
                     AnalyticsTracker.trackShowLyricsNotificationClicked(intent
                             .getStringExtra("package"));
                 }
             }
         }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // These fields are null from here on, so no later callback may rely on them.
        updateReceiver = null;
        lyricsFragment = null;
        launchMenuItem = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the purchase flow's request code is handled. A cancelled purchase, or any other
        // request code, passes through with no action.
        if (requestCode == PurchaseManager.getRequestCode())
        {
            if (resultCode == RESULT_OK)
            {
                Logger.logError("purchase successful!!");
                PurchaseManager.onPurchaseSuccess();

                // lyricsFragment is null after onDestroy, so this check guards a result that
                // arrives late.
                if (lyricsFragment != null)
                    lyricsFragment.refreshAfterPurchase();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Item id 0 opens settings and id 1 launches the player. onOptionsItemSelected switches on
        // these same ids.
        menu.add(0, 0, 0, LocalizedStrings
                .getString("settings", R.string.settings));

        launchMenuItem = menu.add(0, 1, 1, LocalizedStrings.getString("launch_app",
                R.string.launch_app));

        // Seeding from the last saved player lets the icon appear before any broadcast.
        // updateLaunchIcon has to run after launchMenuItem is assigned, or it does nothing.
        playerPackage = LyricPrefs.getLastPlayerPackage();
        updateLaunchIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Paired with release in onStop, the same pairing each screen in this package uses.
        LyricApp.acquire();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lyrics.on.android.UPDATE");
        registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        LyricApp.release();

        // unregisterReceiver throws if the receiver is not registered, so any failure here is
        // ignored.
        try
        {
            unregisterReceiver(updateReceiver);
        }
        catch (Throwable ex)
        {
            // ignore
        }
    }

    /**
     * Does nothing before the menu exists or when no player matches playerPackage, and the
     * previous icon then stays. Bitmap icons are shown in grayscale at alpha 167 of 255, about 65%
     * opaque. Other drawables are used unchanged.
     */
    private void updateLaunchIcon()
    {
        if (launchMenuItem != null)
        {
            MusicApp player = PlayerRegistry.findPlayer(playerPackage);
            if (player != null)
            {
                Drawable icon = player.getIcon(this);
                if (icon instanceof BitmapDrawable)
                {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    Bitmap grayscale = UiHelper.toGrayscale(bitmap);

                    // If the grayscale conversion returns null, the original colored drawable is
                    // used at full opacity.
                    if (grayscale != null)
                    {
                        // When ScreenUtils.isLollipopOrNewer is true, the drawable is built with
                        // the activity's resources, which sets its density from them. Otherwise
                        // the constructor without resources is used.
                        if (ScreenUtils.isLollipopOrNewer())
                            icon = new BitmapDrawable(getResources(), grayscale);
                        else
                            icon = new BitmapDrawable(grayscale);
                        icon.setAlpha(167);
                    }
                }
                launchMenuItem.setIcon(icon);
                // Menu items default to never showing as actions. This moves the launch item into
                // the action bar once it has an icon.
                launchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                break;
            case 0:
                try
                {
                    ActivitySettings.start(this);
                }
                catch (Exception e)
                {
                }
                break;
            case 1:
                try
                {
                    // Launches playerPackage with FLAG_ACTIVITY_NEW_TASK. Any exception is
                    // swallowed, and the selection reports false.
                    Intent intent = NetworkUtils.getLaunchIntent(this, playerPackage,
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                }
                ret = false;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }
}
