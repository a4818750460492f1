/*
 * Describes a media-button player that reports track info and now-playing support. Its kind
 * depends on the system version, and it has an instructions URL and sort order 22.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.ScreenUtils;

public final class BeatsPlayer extends MediaButtonPlayer
{

    public BeatsPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        return "com.beatsmusic.android.client";
    }

    @Override
    public final boolean supportsTrackInfo()
    {
        return true;
    }

    @Override
    public final boolean supportsNowPlaying()
    {
        return true;
    }

    @Override
    public final String getDisplayName() {
        return "Beats";
    }

    @Override
    public final int getKind()
    {
        // ADVANCED on Lollipop and newer and BASIC before. So only on Lollipop and newer can a new
        // state 1 track from this package raise the lyrics notification in LyricsManager.
        return ScreenUtils.isLollipopOrNewer() ? MusicAppKind.ADVANCED : MusicAppKind.BASIC;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/Beats.txt";
    }

    @Override
    public final int getSupportLevel()
    {
        return 0;
    }

    @Override
    public final int getSortOrder()
    {
        return 22;
    }

    @Override
    public final boolean isRestricted()
    {
        // Never restricted, unlike the MediaButtonPlayer default, which restricts systems older
        // than Jelly Bean MR2.
        return false;
    }
}
