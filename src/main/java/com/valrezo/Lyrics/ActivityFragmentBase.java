/*
 * Base activity that fills its content view with one LyricsFragment and hands it the launching
 * intent's extras. LyricApp.acquire and release are paired with onStart and onStop. The activity
 * restarts itself when the light theme preference no longer matches lastKnownState. When a
 * purchase flow returns, it runs a ForceUpdateTask for the hosted fragment on a new thread. The
 * action bar home arrow and a single Settings menu item handle navigation.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.valrezo.tools.DebugLog;
import com.valrezo.tools.LocalizedStrings;
import com.lyrics.on.android.R;

public class ActivityFragmentBase extends Activity {
    /**
     * Compared in onResume with LyricPrefs.isLightTheme; it starts false.
     */
    protected boolean lastKnownState = false;
    private LyricsFragment fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.app.FragmentManager fm = getFragmentManager();

        Bundle bundle = getIntent().getExtras();
        // On recreation the fragment manager already holds the fragment, so it is looked up rather
        // than added again, which would stack a second copy.
        if (fm.findFragmentById(android.R.id.content) == null) {
            fragment = new LyricsFragment();
            fragment.setArguments(bundle);
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = (LyricsFragment) fm.findFragmentById(android.R.id.content);
        }

        getActionBar().setIcon(R.drawable.ic_back_arrow);
        getActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public void onResume() {
        super.onResume();
        // A light theme setting that differs from lastKnownState restarts the activity so the
        // screen matches the setting.
        if (LyricPrefs.isLightTheme() != lastKnownState) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PurchaseManager.getRequestCode()) {
            // this is a result from a purchase attempt
            if (resultCode == Activity.RESULT_OK) {
                PurchaseManager.onPurchaseSuccess();
            }
            if (fragment != null) {
                DebugLog.log("Learned of successful purchase");
                // This runs for any result code of the purchase request, not only RESULT_OK, and
                // it runs on its own thread.
                new Thread(new ForceUpdateTask(fragment)).start();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 must match the SETTINGS constant in onOptionsItemSelected.
        final int SETTINGS = 0;
        menu.add(0, SETTINGS, 0, LocalizedStrings.getString("settings", R.string.settings));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int SETTINGS = 0;

        switch (item.getItemId()) {
            case SETTINGS:
                try {
                    ActivitySettings.start(this);
                } catch (Exception ex) {
                }
                break;
            case android.R.id.home:
                UiHelper.resetTimestamp();
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

}
