/*
 * Describes one music app to the player framework through fixed answers to MediaButtonPlayer's
 * queries, and reports its playback to LyricsManager through two static entry points.
 * parseNotification inflates the app's status-bar notification, picks title and artist out of its
 * text views and hands them to LyricsManager.setNowPlaying. reportStopped sends a stop state for
 * the same app. Both static methods use the packageName constant, so what they report always
 * matches getPackageName.
 */
package com.valrezo.Lyrics.players;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.valrezo.Lyrics.LyricsManager;
import com.valrezo.Lyrics.UiHelper;
import com.valrezo.tools.AppConfig;

public final class ChameleonPlayer extends MediaButtonPlayer {

    /**
     * Read from AppConfig once, at class load. It is the package reported by reportStopped and
     * parseNotification.
     */
    public static final String packageName = AppConfig.getChameleonPackage();

    @Override
    public final String getPackageName() {
        return packageName;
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
    public final boolean isRestricted() {
        return false;
    }

    @Override
    public final String getDisplayName() {
        return "Chameleon Music Player";
    }

    @Override
    public final int getKind() {
        return MusicAppKind.FULL;
    }

    @Override
    public final boolean isServiceBased() {
        return true;
    }

    @Override
    public final int getSupportLevel() {
        return 15;
    }

    @Override
    public final int getSortOrder() {
        return 3;
    }

    public static void reportStopped() {
        // Passes this player's package to LyricsManager with state 0.
        LyricsManager.updatePlayState(packageName, 0, true);
    }

    // Reads title and artist from the text views of the player's notification layout
    @TargetApi(18)
    public static void parseNotification(final Context context, StatusBarNotification sbn) {
        // Both stay empty when the notification has no content view or inflation yields no view.
        // An empty title then suppresses the report at the end.
        String title = "";
        String artist = "";

        RemoteViews remoteViews = sbn.getNotification().contentView;

        if (remoteViews != null) {
            FrameLayout localView = new FrameLayout(context);
            try {
                // Gives the current thread a Looper before the layout is inflated. If the thread
                // already has one, prepare throws and the empty catch ignores it.
                Looper.prepare();
            } catch (Throwable e) {
            }

            // Inflates the notification's layout into real views, with a throwaway FrameLayout as
            // parent, so their text can be read.
            View view = remoteViews.apply(context, localView);
            if (null != view) {
                title = UiHelper.findFirstText(view, "", new UiHelper.TextSkipCounter(1));
                String artistAlbum = UiHelper.findFirstText(view, "", new UiHelper.TextSkipCounter(2));
                String buffering = UiHelper.findFirstText(view, "", new UiHelper.TextSkipCounter(3));
                // A non-empty third text is used ahead of the second. Only the part before the
                // first slash is kept, so "Artist / Album" gives "Artist " with its trailing
                // space, and "/Album" gives an empty artist.
                if (buffering.length() > 0) {
                    artist = buffering.split("/")[0];
                } else {
                    artist = artistAlbum.split("/")[0];
                }
            }
        }

        if (title.length() > 0) {
            LyricsManager.setNowPlaying(title, artist, null, packageName, 1, true);
        }
    }
}
