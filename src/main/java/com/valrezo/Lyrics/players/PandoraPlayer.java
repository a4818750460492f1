/*
 * Fixed capability answers for Pandora. Only its kind depends on the running Android release, and
 * it reports both track info and now-playing.
 */
package com.valrezo.Lyrics.players;

import com.valrezo.tools.ScreenUtils;

public final class PandoraPlayer extends MediaButtonPlayer {

    @Override
    public final String getPackageName() {
        return "com.pandora.android";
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
        return "Pandora";
    }

    @Override
    public final int getKind() {
        // Jelly Bean MR2 or newer reports ADVANCED, and older releases report BASIC. iHeartRadio
        // and Songza use Lollipop as their cutoff instead.
        if (ScreenUtils.isJellyBeanMr2OrNewer()) {
            return MusicAppKind.ADVANCED;
        }

        return MusicAppKind.BASIC;
    }

    @Override
    public final String getInstructionsUrl() {
        return "http://www.lyrics-help.example/files/LyricInstructions/Pandora.txt";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        return 23;
    }

    @Override
    public final boolean supportsMediaButton() {
        // Returns false, overriding the inherited MediaButtonPlayer answer.
        return false;
    }
}
