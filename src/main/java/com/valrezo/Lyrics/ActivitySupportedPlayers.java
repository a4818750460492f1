/*
 * Lists players in a SearchFragment that is added to the content frame after the activity_search
 * layout is set, and a restored fragment is reused after recreation. Back returns to the list from
 * the fragment's setup-instructions view while that view is visible, and otherwise finishes. The
 * menu offers settings, and the home button finishes.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrezo.tools.LocalizedStrings;
import com.lyrics.on.android.R;

/**
 * Player picker hosting a SearchFragment. As in the other screens, the theme follows the light
 * theme setting and a change restarts the activity on resume.
 */
public class ActivitySupportedPlayers extends Activity
{
    /**
     * A NullPointerException while starting is swallowed, as in the other screens' start methods.
     */
    public static void start(Activity context)
    {
        try
        {
            UiHelper.startActivityWithTransition(context, new Intent(context,
                    ActivitySupportedPlayers.class));
        }
        catch (NullPointerException npe)
        {
            // ignore
        }
    }

    private boolean lightTheme = false;

    private Menu optionsMenu;
    private SearchFragment playersFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLightPlayers);
            lightTheme = true;
        }
        super.onCreate(savedInstanceState);

        // The layout is set first and the fragment is then added to the same content frame, so
        // both sit inside it.
        setContentView(R.layout.activity_search);

        setTitle(LocalizedStrings.getString("pick_player", R.string.pick_player));

        FragmentManager fm = getFragmentManager();
        // A restored fragment is reused, so recreation does not add a second copy.
        if (fm.findFragmentById(android.R.id.content) == null)
        {
            playersFragment = new SearchFragment();
            fm.beginTransaction().add(android.R.id.content, playersFragment).commit();
        }
        else
        {
            playersFragment = (SearchFragment) fm.findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts when the light theme setting no longer matches the one chosen in onCreate.
        if (LyricPrefs.isLightTheme() != lightTheme)
        {
            UiHelper.restartActivity(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LyricApp.acquire();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LyricApp.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionsMenu = menu;

        // Id 0 opens settings through case 0 in onOptionsItemSelected.
        menu.add(0, 0, 0, LocalizedStrings.getString("settings",
                R.string.settings));

        return super.onCreateOptionsMenu(menu);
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

            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public void onBackPressed()
    {
        // playersFragment is assigned in onCreate. The null check lets setupInstructions be
        // absent.
        SearchFragment fragment = this.playersFragment;
        boolean finish = true;
        // Go back to the list if the overlay is showing
        if (fragment.setupInstructions != null && fragment.setupInstructions.getVisibility() == View.VISIBLE)
        {
            fragment.showList();
            finish = false;
        }
        if (finish)
        {
            // Finishes through the fragment's activity, which is this one while the fragment is
            // attached.
            fragment.getActivity().finish();
        }
    }
}
