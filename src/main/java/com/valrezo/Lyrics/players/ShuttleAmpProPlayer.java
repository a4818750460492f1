/*
 * Constant answers for Shuttle's Pro edition, which reports neither track info nor now-playing.
 * ShuttlePlayer creates an instance of this class only to read its package name when checking
 * whether this edition is installed.
 */
package com.valrezo.Lyrics.players;

public final class ShuttleAmpProPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.simplecity.amp_pro";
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
        return "Shuttle";
    }

    @Override
    public final int getKind() {
        return MusicAppKind.ADVANCED;
    }

    @Override
    public final boolean isRestricted() {
        return false;
    }

    @Override
    public final String getInstructionsUrl() {
        return "";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        // Shares sort order 8 and the display name "Shuttle" with ShuttlePlayer.
        return 8;
    }
}
