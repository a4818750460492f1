/*
 * Adapter for HTC's music app, with fixed capability answers, a cached label and icon, and a way
 * of sending keys that depends on the Android version. The label and icon are kept in static
 * fields, so the first successful lookup is shared by every instance and later calls skip
 * resolveLabel and loadIcon. On Ice Cream Sandwich or newer, keys go through the inherited
 * media-button path. Before that they become command intents aimed at the app's playback service.
 */
package com.valrezo.Lyrics.players;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.valrezo.tools.ScreenUtils;

public final class HtcMusicPlayer extends MediaButtonPlayer {
    public static String cachedLabel = null;
    public static String cachedSummary = null;
    public static String cachedUrl = null;
    public static ComponentName componentName = null;
    public static Drawable cachedIcon = null;

    @Override
    public final String getPackageName() {
        return "com.htc.music";
    }

    @Override
    public final String getLabel(final Context context) {
        // A null result is not stored, so the lookup runs again on the next call.
        if (cachedLabel == null) {
            cachedLabel = resolveLabel(context);
        }
        return cachedLabel;
    }

    @Override
    public final Drawable getIcon(final Context context) {
        // Uses the same lazy caching as the label, so a null icon is loaded again next time.
        if (cachedIcon == null) {
            cachedIcon = loadIcon(context);
        }
        return cachedIcon;
    }

    @Override
    public final void sendKey(final Context context, int keyCode) {
        if (ScreenUtils.isIceCreamSandwichOrNewer()) {
            super.sendKey(context, keyCode);
            return;
        }

        // Older HTC players are driven through their playback service instead of media buttons
        try {
            // Key codes other than play/pause, next and previous leave mediaServiceIntent null.
            // setComponent then throws, and the catch ends the call without starting anything, as
            // it does for any failure in startService.
            final ComponentName intentComponentName = new ComponentName("com.htc.music", "com.htc.music.MediaPlaybackService");
            Intent mediaServiceIntent = null;

            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mediaServiceIntent = new Intent("com.htc.music.musicservicecommand.togglepause");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    mediaServiceIntent = new Intent("com.htc.music.musicservicecommand.next");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    mediaServiceIntent = new Intent("com.htc.music.musicservicecommand.previous");
                    break;
            }

            mediaServiceIntent.setComponent(intentComponentName);
            context.startService(mediaServiceIntent);

        } catch (Exception ignored) {
        }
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
        return null;
    }

    @Override
    public final int getKind() {
        return MusicAppKind.ADVANCED;
    }

    @Override
    public final boolean isRestricted() {
        // Restricted only on releases older than Jelly Bean MR2.
        return !ScreenUtils.isJellyBeanMr2OrNewer();
    }

    @Override
    public final String getInstructionsUrl() {
        return null;
    }

    @Override
    public final boolean isServiceBased() {
        return false;
    }

    @Override
    public final int getSupportLevel() {
        return 0;
    }

    @Override
    public final int getSortOrder() {
        return 28;
    }
}
