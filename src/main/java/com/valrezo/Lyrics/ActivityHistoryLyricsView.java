/*
 * Opens a lyrics view from the history screen. It passes the title, artist, lfid and the style's
 * colours as intent extras, tagged with the screen name "History". Theme handling and display come
 * from ActivityFragmentBase, with the light history theme set first.
 */
package com.valrezo.Lyrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lyrics.on.android.R;

public class ActivityHistoryLyricsView extends ActivityFragmentBase {

    public static void openLyricsView(Activity activity, final String title, final String artist, final String lfid, ViewStyles.ViewStyle style) {
        try {
            Intent intent = new Intent(activity, ActivityHistoryLyricsView.class);
            intent.putExtra("title", title);
            intent.putExtra("artist", artist);
            intent.putExtra("lfid", lfid);
            // The ViewStyle is split into its background and text values, because the object
            // itself is not put in the intent.
            intent.putExtra("sbackground", style.background);
            intent.putExtra("stext", style.text);
            intent.putExtra("screen", "History");
            UiHelper.startActivityWithTransition(activity, intent);
        } catch (NullPointerException e) {
            // Intentional
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        if (LyricPrefs.isLightTheme()) {
            setTheme(R.style.Theme_LyricLightHistory);
            // Marks the inherited state flag as light, to match the theme chosen here.
            lastKnownState = true;
        }

        super.onCreate(bundle);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the base back handling has finished.
        UiHelper.resetTimestamp();
    }


}
