/*
 * Describes a media-button player of BASIC kind and sort order 31, with no track info or
 * now-playing support. It is restricted below Jelly Bean MR2 by the inherited default.
 */
package com.valrezo.Lyrics.players;

public final class SonyEricssonPlayer extends MediaButtonPlayer
{

    public SonyEricssonPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        return "com.sonyericsson.music";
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
        // A null display name, so resolveLabel returns null when no launcher activity of the
        // package is found.
        return null;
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
        return 31;
    }
}
