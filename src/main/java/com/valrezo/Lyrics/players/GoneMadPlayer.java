/*
 * Describes a media-button player of THIRD_PARTY kind with track info and now-playing support,
 * service based, with support level 17 and sort order 5. Restriction follows the MediaButtonPlayer
 * default, so it is restricted below Jelly Bean MR2.
 */
package com.valrezo.Lyrics.players;

public final class GoneMadPlayer extends MediaButtonPlayer
{

    public GoneMadPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        return "gonemad.gmmp";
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
        return "GoneMAD";
    }

    @Override
    public final int getKind()
    {
        return MusicAppKind.THIRD_PARTY;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/GoneMad.txt";
    }

    @Override
    public final boolean isServiceBased()
    {
        // Overrides MediaButtonPlayer's default of false.
        return true;
    }

    @Override
    public final int getSupportLevel()
    {
        return 17;
    }

    @Override
    public final int getSortOrder()
    {
        return 5;
    }
}
