/*
 * Describes PowerAMP with constant answers only. It reports track info and now-playing, an
 * ADVANCED kind, and no restriction, and keeps the inherited media-button behavior.
 */
package com.valrezo.Lyrics.players;

public final class PowerAmpPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.maxmpz.audioplayer";
    }

    @Override
    public final boolean supportsTrackInfo() {
        return true;
    }

    @Override
    public final boolean supportsNowPlaying() {
        return true;
    }

    @Override
    public final String getDisplayName() {
        return "PowerAMP";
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
        return "http://www.lyrics-help.example/files/LyricInstructions/Poweramp.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        // 7 is the lowest sort order among the ADVANCED adapters here that report both track info
        // and now-playing.
        return 7;
    }
}
