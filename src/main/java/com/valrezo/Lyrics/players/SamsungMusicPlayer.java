/*
 * Component player whose constructor names the player's service class and its toggle pause, next
 * and previous command actions, so below Ice Cream Sandwich ComponentPlayer.sendKey starts that
 * service with the matching action. It has ADVANCED kind, sort order 25 and no track info, and is
 * never restricted.
 */
package com.valrezo.Lyrics.players;

public final class SamsungMusicPlayer extends ComponentPlayer
{

    public SamsungMusicPlayer()
    {
        packageName = "com.sec.android.app.music";
        className = "com.sec.android.app.music.player.service.CorePlayerService";
        playPauseAction = "com.sec.android.app.music.musicservicecommand.togglepause";
        nextAction = "com.sec.android.app.music.musicservicecommand.next";
        previousAction = "com.sec.android.app.music.musicservicecommand.previous";
        activityName = "com.sec.android.app.music";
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
        // An empty display name, so the label falls back to "" when no launcher activity of the
        // package is found.
        return "";
    }

    @Override
    public final int getKind()
    {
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
        return 25;
    }

    @Override
    public final boolean isRestricted()
    {
        return false;
    }
}
