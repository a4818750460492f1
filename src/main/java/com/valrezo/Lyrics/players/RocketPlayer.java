/*
 * Describes a media-button player whose package name is read from AppConfig once, when the class
 * loads, instead of being fixed in code. It reports track info and now-playing support, FULL kind,
 * service based, support level 16 and sort order 4, and is never restricted.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.AppConfig;

public final class RocketPlayer extends MediaButtonPlayer
{

    public RocketPlayer()
    {
    }

    @Override
    public final String getPackageName()
    {
        return packageName;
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
        return "Rocket Player";
    }

    @Override
    public final int getKind()
    {
        return MusicAppKind.FULL;
    }

    @Override
    public final boolean isServiceBased()
    {
        return true;
    }

    @Override
    public final int getSupportLevel()
    {
        return 16;
    }

    @Override
    public final int getSortOrder()
    {
        return 4;
    }

    @Override
    public final boolean isRestricted()
    {
        return false;
    }

    /**
     * Static and final, so the value read in the static block is shared by every instance and
     * fixed for the life of the process. PlayerRegistry keys this player by it.
     */
    public static final String packageName;

    static 
    {
        packageName = AppConfig.getPlayerPackage();
    }
}
