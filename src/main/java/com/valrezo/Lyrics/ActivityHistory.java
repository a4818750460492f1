/*
 * Shows the search history screen by hosting a SearchHistoryFragment in the activity's content
 * area, with a back arrow and a Settings menu item. The light theme is applied before the base
 * onCreate runs and remembered, so onResume can restart the activity once the preference no longer
 * matches. LyricApp.acquire and LyricApp.release are paired on onStart and onStop, so each visible
 * period counts once.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lyrics.on.android.R;

public class ActivityHistory extends Activity {

    /**
     * Records the theme used at creation; onResume compares it with the current preference.
     */
    private boolean lightTheme = false;
    private SearchHistoryFragment historyFragment;
    private Menu menu;

    public static void openHistory(Activity activity) {
        try {
            Intent intent = new Intent(activity, ActivityHistory.class);
            UiHelper.startActivityWithTransition(activity, intent);
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // setTheme must come before super.onCreate, or views are built with the default theme.
        if (LyricPrefs.isLightTheme()) {
            setTheme(R.style.Theme_LyricLightHistory);
            lightTheme = true;
        }

        super.onCreate(bundle);

        setTitle(com.valrezo.tools.LocalizedStrings.getString("history", R.string.history));

        getActionBar().setIcon(R.drawable.ic_back_arrow);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getFragmentManager();
        // After recreation, such as a rotation, the FragmentManager restores the fragment itself,
        // so only a missing one is added; adding again would stack two fragments.
        if (fm.findFragmentById(android.R.id.content) == null) {
            historyFragment = new SearchHistoryFragment();
            fm.beginTransaction().add(android.R.id.content, historyFragment).commit();
        } else {
            historyFragment = (SearchHistoryFragment) fm.findFragmentById(android.R.id.content);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // restart when the theme setting changed since this activity was created
        if (LyricPrefs.isLightTheme() != lightTheme) {
            UiHelper.restartActivity(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        LyricApp.acquire();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LyricApp.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Settings: Standard options menu
        menu.add(0, 0, 0, com.valrezo.tools.LocalizedStrings.getString("settings", R.string.settings));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            // Id 0 is the Settings item added in onCreateOptionsMenu; any exception from launching
            // settings is swallowed, so this screen stays open.
            case 0:
                try {
                    ActivitySettings.start(this);
                } catch (Exception e) {
                }
                break;
            case android.R.id.home:
                finish();
                break;
            // Returning false passes unknown items on to other handlers.
            default:
                ret = false;
                break;
        }

        return ret;
    }


}
