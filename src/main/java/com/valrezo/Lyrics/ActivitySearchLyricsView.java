package com.valrezo.Lyrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lyrics.on.android.R;

public class ActivitySearchLyricsView extends ActivityFragmentBase
{
    /**
     * Opens the lyrics view for one search result. The style's background and text go in as
     * "sbackground" and "stext". A null style ends in the swallowed NullPointerException.
     */
    public static void start(Activity context, String title, String artist, String lfid,
            ViewStyles.ViewStyle style)
    {
        try
        {
            Intent intent = new Intent(context, ActivitySearchLyricsView.class);
            intent.putExtra("title", title);
            intent.putExtra("artist", artist);
            intent.putExtra("lfid", lfid);
            intent.putExtra("sbackground", style.background);
            intent.putExtra("stext", style.text);
            intent.putExtra("screen", "Search");
            UiHelper.startActivityWithTransition(context, intent);
        }
        catch (NullPointerException npe)
        {
            // ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it applies to the window.
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLightSearch);
            lastKnownState = true;
        }
        super.onCreate(savedInstanceState);
    }
}
