/*
 * Describes Milk Music. Whether it gives track info depends on the device maker, and the way keys
 * are sent depends on the Android release.
 */
package com.valrezo.Lyrics.players;

import android.content.Context;
import android.os.Build;

import com.valrezo.Lyrics.MediaSessionTracker;
import com.valrezo.tools.ScreenUtils;

public final class MilkMusicPlayer extends MediaButtonPlayer {
    @Override
    public final String getPackageName() {
        return "com.samsung.mdl.radio";
    }

    @Override
    public final boolean supportsTrackInfo() {
        // Lowercases the manufacturer before comparing, so "Samsung" or "SAMSUNG" returns true and
        // any other maker returns false.
        return "samsung".equals(Build.MANUFACTURER.toLowerCase());
    }

    @Override
    public final boolean supportsNowPlaying() {
        return false;
    }

    @Override
    public final String getDisplayName() {
        return "Milk Music";
    }

    @Override
    public final int getKind() {
        return MusicAppKind.ADVANCED;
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
        return 24;
    }

    @Override
    public final void sendKey(Context context, int keyCode) {
        if (ScreenUtils.isLollipopOrNewer()) {
            // From Lollipop on, the key goes to the app's media session through
            // MediaSessionTracker, using the same package string that getPackageName returns.
            // Older releases use the inherited media-button path.
            MediaSessionTracker.sendMediaKey("com.samsung.mdl.radio", keyCode);
        } else {
            super.sendKey(context, keyCode);
        }
    }
}
