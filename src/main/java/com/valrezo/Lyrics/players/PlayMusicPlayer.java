/*
 * Describes the media-button player for com.google.android.music. It has no track info or
 * now-playing support, ADVANCED kind and sort order 11, and is never restricted.
 */
package com.valrezo.Lyrics.players;

public final class PlayMusicPlayer extends MediaButtonPlayer
{

    public PlayMusicPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        return "com.google.android.music";
    }

    @Override
    public final boolean supportsTrackInfo()
    {
        return false;
    }

    @Override
    public final boolean supportsNowPlaying()
    {
        return false;
    }

    @Override
    public final String getDisplayName() {
        return "Play Music";
    }

    @Override
    public final int getKind()
    {
        // ADVANCED lets a new state 1 track from this package raise the lyrics notification, even
        // though the player reports no track info.
        return MusicAppKind.ADVANCED;
    }

    @Override
    public final int getSupportLevel()
    {
        return 0;
    }

    @Override
    public final int getSortOrder()
    {
        return 11;
    }

    @Override
    public final boolean isRestricted()
    {
        return false;
    }
}
