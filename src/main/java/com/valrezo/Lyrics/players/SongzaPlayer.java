/*
 * Fixed capability answers for Songza. Only its kind changes with the Android release, and it
 * reports both track info and now-playing while declining media-button control.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.ScreenUtils;

public final class SongzaPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.ad60.songza";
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
        return "Songza";
    }

    @Override
    public final int getKind() {
        // Lollipop or newer reports ADVANCED, the same cutoff iHeartRadio uses, and older releases
        // report BASIC.
        if (ScreenUtils.isLollipopOrNewer()) {
            return MusicAppKind.ADVANCED;
        }

        return MusicAppKind.BASIC;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/Songza.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        return 19;
    }

    @Override
    public final boolean supportsMediaButton() {
        // Returns false, overriding the inherited answer, as the Pandora and iHeartRadio adapters
        // do.
        return false;
    }

    @Override
    public final boolean isRestricted() {
        return false;
    }

}
