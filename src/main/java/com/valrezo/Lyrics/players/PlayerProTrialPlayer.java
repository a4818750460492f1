/*
 * Adapter for the trial edition of PlayerPro. Its track-info and now-playing answers depend on
 * whether the full edition is installed on the device, and every other answer is constant.
 */
package com.valrezo.Lyrics.players;

import android.content.Context;

import com.valrezo.Lyrics.LyricApp;
import com.valrezo.tools.NetworkUtils;

public final class PlayerProTrialPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.tbig.playerprotrial";
    }

    // The trial is only offered when the full PlayerPro is not installed
    @Override
    public final boolean supportsTrackInfo() {
        // This method takes no Context, so it reads the application-wide one from
        // LyricApp.instance. A fresh PlayerProPlayer is created only to read its package name, and
        // the check runs on every call.
        Context context = LyricApp.instance;
        return !NetworkUtils.isPackageInstalled(context, new PlayerProPlayer().getPackageName());
    }

    @Override
    public final boolean supportsNowPlaying() {
        Context context = LyricApp.instance;
        // Runs the same installed check as supportsTrackInfo, so the two answers agree.
        return !NetworkUtils.isPackageInstalled(context, new PlayerProPlayer().getPackageName());
    }

    @Override
    public final String getDisplayName() {
        // Uses the same display name as the full edition would show, since PlayerProPlayer itself
        // returns null.
        return "PlayerPro";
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
        return 9;
    }
}
