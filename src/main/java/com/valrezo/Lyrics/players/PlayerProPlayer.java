/*
 * Constant answers for the full PlayerPro app, which reports neither track info nor now-playing.
 * PlayerProTrialPlayer builds an instance of this class only to read its package name when
 * checking whether this edition is installed.
 */
package com.valrezo.Lyrics.players;

public final class PlayerProPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.tbig.playerpro";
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
        // No display name is given, while the trial adapter shows "PlayerPro".
        return null;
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
        return "http://www.lyrics-help.example/files/LyricInstructions/PlayerPro.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        // Shares sort order 9 and the instructions URL with PlayerProTrialPlayer.
        return 9;
    }
}
