/*
 * Search screen that hosts a SearchTabsFragment and drives it from an action-bar SearchView that
 * is expanded from the start. Every text change calls the fragment's refresh and a submit calls
 * its search, so tabsFragment must be set in onCreate before the menu is built. searchQuery
 * carries the fragment's currentQuery across a recreation and is put back into the view without
 * submitting. Collapsing the search view or pressing back finishes the activity.
 */
package com.valrezo.Lyrics;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.valrezo.tools.LocalizedStrings;
import com.lyrics.on.android.R;

public class ActivitySearch extends Activity
{
    /**
     * The theme chosen in onCreate. onResume restarts the activity when the setting no longer
     * matches it.
     */
    private boolean lightTheme = false;

    public static void start(Activity context)
    {
        try
        {
            UiHelper.startActivityWithTransition(context, new Intent(context,
                    ActivitySearch.class));
        }
        catch (NullPointerException npe)
        {
            // ignore
        }
    }
    /**
     * Empty on a fresh start. onCreateOptionsMenu puts it back into the view only when it is
     * non-null and non-empty.
     */
    private String searchQuery = "";

    private Menu optionsMenu;
    private SearchTabsFragment tabsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the window uses this style.
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLightSearch);
            lightTheme = true;
        }
        super.onCreate(savedInstanceState);

        setTitle(LocalizedStrings.getString("action_search", R.string.action_search));

        FragmentManager fm = getFragmentManager();
        // A fragment restored after recreation keeps its last query. The query is copied so the
        // search box can show it again.
        if (fm.findFragmentById(android.R.id.content) == null)
        {
            tabsFragment = new SearchTabsFragment();
            fm.beginTransaction().add(android.R.id.content, tabsFragment).commit();
        }
        else
        {
            tabsFragment = (SearchTabsFragment) fm.findFragmentById(android.R.id.content);
            searchQuery = tabsFragment.currentQuery;
        }

        ActionBar ab = getActionBar();
        ab.setIcon(R.drawable.ic_back_arrow);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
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

        // The search item comes from R.menu.search, and its action view must be a SearchView or
        // the cast below fails.
        getMenuInflater().inflate(R.menu.search, menu);

        final MenuItem item = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) item.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public final boolean onQueryTextSubmit(String query)
            {
                // Returning true marks the submit as handled, so SearchView does not run its
                // default search action.
                tabsFragment.search(query);
                return true;
            }

            @Override
            public final boolean onQueryTextChange(String newText)
            {
                tabsFragment.refresh(newText);
                return true;
            }
        });

        // Settings uses id 0, matching case 0 in onOptionsItemSelected.
        menu.add(0, 0, 0,
                LocalizedStrings.getString("settings", R.string.settings));

        // Passing false fills the box without submitting the query.
        if (searchQuery != null && searchQuery.length() > 0)
            searchView.setQuery(searchQuery, false);
        // Not iconified and expanded together, so the screen opens ready for typing.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
        item.expandActionView();

        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {

            @Override
            public final boolean onMenuItemActionExpand(MenuItem item)
            {
                return true;
            }

            @Override
            public final boolean onMenuItemActionCollapse(MenuItem item)
            {

                // Collapsing the expanded search view ends the screen. Returning true lets the
                // collapse go ahead.
                finish();
                return true;
            }
        });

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
        // Back finishes directly, without collapsing the search view first.
        ActivitySearch.this.finish();
    }
}
