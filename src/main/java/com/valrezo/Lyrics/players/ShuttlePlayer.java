/*
 * Adapter for the free Shuttle app. Its track-info and now-playing answers turn off when the Pro
 * edition's package is installed, and all its other answers are constant.
 */
package com.valrezo.Lyrics.players;

import android.content.Context;

import com.valrezo.Lyrics.LyricApp;
import com.valrezo.tools.NetworkUtils;

public final class ShuttlePlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "another.music.player";
    }

    // Only offered when the Pro edition of Shuttle is not installed
    @Override
    public final boolean supportsTrackInfo() {

        // The method has no Context parameter, so it uses LyricApp.instance. A new
        // ShuttleAmpProPlayer exists only to supply the Pro package name for
        // NetworkUtils.isPackageInstalled, and the check is repeated on each call.
        Context context = LyricApp.instance;
        return !NetworkUtils.isPackageInstalled(context, new ShuttleAmpProPlayer().getPackageName());
    }

    @Override
    public final boolean supportsNowPlaying() {
        // Uses the same check as supportsTrackInfo, so the two answers are always equal.
        Context context = LyricApp.instance;
        return !NetworkUtils.isPackageInstalled(context, new ShuttleAmpProPlayer().getPackageName());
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
        // Shares sort order 8 with ShuttleAmpProPlayer, which carries the same display name.
        return 8;
    }
}
