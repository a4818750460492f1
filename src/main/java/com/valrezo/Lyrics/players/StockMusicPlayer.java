/*
 * Component player for com.android.music that names the service class and command actions
 * ComponentPlayer.sendKey uses below Ice Cream Sandwich. It has BASIC kind and sort order 25,
 * reports no track info, and is never restricted.
 */
package com.valrezo.Lyrics.players;

public final class StockMusicPlayer extends ComponentPlayer
{

    public StockMusicPlayer()
    {
        // Same package as AndroidMusicPlayer, which comes later in PlayerRegistry, so findPlayer
        // for this package returns AndroidMusicPlayer instead of this player.
        packageName = "com.android.music";
        className = "com.android.music.player.service.CorePlayerService";
        playPauseAction = "com.android.music.musicservicecommand.togglepause";
        nextAction = "com.android.music.musicservicecommand.next";
        previousAction = "com.android.music.musicservicecommand.previous";
        activityName = "com.android.music.CorePlayer";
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
        return "";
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
        return 25;
    }

    @Override
    public final boolean isRestricted()
    {
        return false;
    }
}
