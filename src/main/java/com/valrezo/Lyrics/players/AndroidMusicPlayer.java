/*
 * Describes the com.android.music package as a BASIC media-button player with no track info or
 * now-playing support, display name "Music" and sort order 11.
 */
package com.valrezo.Lyrics.players;

public final class AndroidMusicPlayer extends MediaButtonPlayer
{

    public AndroidMusicPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        // StockMusicPlayer reports the same package, but it comes earlier in PlayerRegistry, so
        // findPlayer returns this player.
        return "com.android.music";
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
        return "Music";
    }

    @Override
    public final int getKind()
    {
        return MusicAppKind.BASIC;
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
}
