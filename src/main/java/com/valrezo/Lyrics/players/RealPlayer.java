/*
 * Marks RealPlayer as a BASIC app with neither track info nor now-playing. Its restriction and
 * instructions URL are not overridden and come from MediaButtonPlayer.
 */
package com.valrezo.Lyrics.players;

public final class RealPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.real.IMP";
    }

    @Override
    public final boolean supportsTrackInfo() {
        return false;
    }

    @Override
    public final boolean supportsNowPlaying() {
        return false;
    }

    @Override
    public final String getDisplayName() {
        // Null display name, as for HtcMusicPlayer and PlayerProPlayer.
        return null;
    }

    @Override
    public final int getKind() {
        return MusicAppKind.BASIC;
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        return 30;
    }
}
