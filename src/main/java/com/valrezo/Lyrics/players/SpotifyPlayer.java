/*
 * Describes a media-button player that reports track info and now-playing support, with an
 * instructions URL and sort order 6. Unlike most players here, it is restricted below Lollipop.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.ScreenUtils;

/**
 * ADVANCED kind, so a new track in state 1 can raise the lyrics notification.
 * LyricsManager.updatePlayState also treats this package specially.
 */
public final class SpotifyPlayer extends MediaButtonPlayer
{

    public SpotifyPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        // LyricsManager.updatePlayState compares against this same literal, so changing one
        // without the other stops that special handling.
        return "com.spotify.music";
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
        return "Spotify";
    }

    @Override
    public final int getKind()
    {
        return MusicAppKind.ADVANCED;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/Spotify.txt";
    }

    @Override
    public final int getSupportLevel()
    {
        return 0;
    }

    @Override
    public final int getSortOrder()
    {
        return 6;
    }

    @Override
    public final boolean isRestricted()
    {
        // Lollipop cutoff, later than the Jelly Bean MR2 default in MediaButtonPlayer.
        return !ScreenUtils.isLollipopOrNewer();
    }
}
