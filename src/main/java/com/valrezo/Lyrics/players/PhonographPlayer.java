/*
 * Describes the Phonograph app with constant answers only, so nothing here depends on the device
 * or the Android release. It reports support for both track info and now-playing.
 */
package com.valrezo.Lyrics.players;

public final class PhonographPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.kabouzeid.gramophone";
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
        return "Phonograph";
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
        // Returns an empty string here, not null.
        return "";
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        // 12 sits between PlayerPro's 9 and Rdio's 18.
        return 12;
    }
}
