/*
 * Describes Rdio with constant answers only. It reports track info and now-playing, an ADVANCED
 * kind, and no restriction, and keeps the inherited key sending.
 */
package com.valrezo.Lyrics.players;

public final class RdioPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.rdio.android.ui";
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
        return "Rdio";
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
        return "http://www.lyrics-help.example/files/LyricInstructions/Rdio.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        // 18 sits just below Songza's 19 and iHeartRadio's 20.
        return 18;
    }
}
