/*
 * Fixed capability answers for iHeartRadio. Only its kind depends on the running Android release,
 * and it reports both track info and now-playing while declining media-button control.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.ScreenUtils;

public final class IHeartRadioPlayer extends MediaButtonPlayer {

    @Override
    public final String getPackageName() {
        return "com.clearchannel.iheartradio.controller";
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
        return "iHeartRadio";
    }

    @Override
    public final int getKind() {
        // Lollipop and newer report ADVANCED, and older releases fall back to BASIC. Pandora uses
        // Jelly Bean MR2 as its cutoff instead.
        if (ScreenUtils.isLollipopOrNewer()) {
            return MusicAppKind.ADVANCED;
        }

        return MusicAppKind.BASIC;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/iHeartRadio.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        return 20;
    }

    @Override
    public final boolean supportsMediaButton() {
        // Returns false instead of inheriting the MediaButtonPlayer answer.
        return false;
    }

    @Override
    public final boolean isRestricted() {
        return false;
    }
}
