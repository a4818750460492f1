/*
 * Follows media sessions of other apps through MediaSessionManager on Lollipop and newer.
 * startTracking registers a listener for changes to the active session list and a MediaCallback on
 * each listed controller. Each callback forwards play state to LyricsManager.updatePlayState and
 * track metadata to LyricsManager.setNowPlaying, tagged with the controller's package. The static
 * controllerCallbacks map is shared by registration, by onSessionDestroyed, which removes entries,
 * and by sendMediaKey, which sends key presses to the sessions of one package. stopTracking
 * removes only the list listener; callbacks already in the map stay registered.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;

import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class MediaSessionTracker
{
    /**
     * One callback per controller, until its session is destroyed. The containsKey check keeps
     * repeated session lists from registering a controller twice.
     */
    static HashMap<MediaController, MediaCallback> controllerCallbacks;
    /**
     * Created in the static block; on each change it runs registerControllers over the new session
     * list.
     */
    private static MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static synchronized void startTracking()
    {
        // Below Lollipop nothing is tracked.
        if (ScreenUtils.isLollipopOrNewer())
        {
            final MediaSessionManager mediaSessionManager = (MediaSessionManager)LyricApp.instance.getSystemService(Context.MEDIA_SESSION_SERVICE);
            // The NLService component names the notification listener through which the platform
            // grants session access; without that access getActiveSessions throws a
            // SecurityException.
            final List<MediaController> activeSessions = mediaSessionManager.getActiveSessions(new ComponentName(LyricApp.instance, NLService.class));
            // The listener is added before the initial list is registered, and registerControllers
            // skips controllers already in the map.
            mediaSessionManager.addOnActiveSessionsChangedListener(MediaSessionTracker.sessionsListener, new ComponentName(LyricApp.instance, NLService.class));
            registerControllers(activeSessions);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void registerControllers(final List<MediaController> controllers) {
        // Controllers missing from a new list are not removed here; entries leave the map only
        // through onSessionDestroyed.
        for (final MediaController controller : controllers) {
            final PlaybackState playbackState = controller.getPlaybackState();
            // An int flag, 1 for STATE_PLAYING and 0 for any other or missing state, handed to
            // MediaCallback.
            int playing = 0;
            // This runs for every listed controller, including registered ones, so with several
            // players playing, the last supported one in the list is saved as the last player.
            if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                playing = 1;
                final String packageName = controller.getPackageName();
                // Only packages that PlayerRegistry knows are saved as the last player.
                if (PlayerRegistry.hasPlayer(packageName))
                {
                    LyricPrefs.setLastPlayerPackage(packageName);
                }
            }
            if (!MediaSessionTracker.controllerCallbacks.containsKey(controller)) {
                final MediaCallback mediaCallback = new MediaCallback(controller.getPackageName(), playing);
                controller.registerCallback(mediaCallback);
                MediaSessionTracker.controllerCallbacks.put(controller, mediaCallback);
                // Callbacks fire only on later changes, so an already playing controller has its
                // state and metadata pushed at once. State goes first, so updatePlayState runs
                // before setNowPlaying.
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    final MediaMetadata metadata = controller.getMetadata();
                    mediaCallback.onPlaybackStateChanged(playbackState);
                    mediaCallback.onMetadataChanged(metadata);
                }
                Logger.logDebug("Registered callback for " + controller.getPackageName());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void stopTracking()
    {
        if (ScreenUtils.isLollipopOrNewer())
        {
            final MediaSessionManager mediaSessionManager = (MediaSessionManager)LyricApp.instance.getSystemService(Context.MEDIA_SESSION_SERVICE);
            mediaSessionManager.removeOnActiveSessionsChangedListener(MediaSessionTracker.sessionsListener);
        }
    }

    // sends a key down (half a second ago) and key up to every session of the given package
    public static void sendMediaKey(final String packageName, final int keyCode) {
        // Every controller of the package receives the press; with no match nothing is sent.
        for (final MediaController mediaController : MediaSessionTracker.controllerCallbacks.keySet()) {
            if (mediaController.getPackageName().equals(packageName)) {
                final long currentTimeMillis = System.currentTimeMillis();
                // The down event is stamped 500 ms before the up event, e.g. at time 10000 the
                // down is at 9500 and the up at 10000.
                mediaController.dispatchMediaButtonEvent(new KeyEvent(currentTimeMillis - 500L, currentTimeMillis - 500L, KeyEvent.ACTION_DOWN, keyCode, 0));
                mediaController.dispatchMediaButtonEvent(new KeyEvent(currentTimeMillis, currentTimeMillis, KeyEvent.ACTION_UP, keyCode, 0));
            }
        }
    }

    static {
        // The map is created before the listener, so registration never sees a null map.
        MediaSessionTracker.controllerCallbacks = new HashMap<MediaController, MediaCallback>();
        sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            public final void onActiveSessionsChanged(final List<MediaController> list) {
                registerControllers(list);
            }
        };
    }

    /**
     * Holds a controller's package and its last play flag; the flag goes along with each metadata
     * update.
     */
    static final class MediaCallback extends MediaController.Callback
    {
        String packageName;
        int playing;

        MediaCallback(String packageName, int playing) {
            this.packageName = packageName;
            this.playing = playing;
        }

        public final void onSessionDestroyed() {
            // The ended session's controller and this callback leave the map.
            MediaSessionTracker.controllerCallbacks.values().remove(this);
            super.onSessionDestroyed();
        }

        public final void onSessionEvent(final String event, final Bundle bundle) {
            super.onSessionEvent(event, bundle);
        }

        public final void onPlaybackStateChanged(final PlaybackState playbackState) {
            // A null state keeps the previous flag and sends nothing to LyricsManager.
            if (playbackState != null) {
                this.playing = ((playbackState.getState() == PlaybackState.STATE_PLAYING) ? 1 : 0);
                LyricsManager.updatePlayState(this.packageName, this.playing, true);
            }
            super.onPlaybackStateChanged(playbackState);
        }

        public final void onMetadataChanged(final MediaMetadata mediaMetadata) {
            // Null metadata sends nothing; the OutOfMemoryError or RuntimeException catch drops an
            // update that fails, e.g. while reading artwork.
            if (mediaMetadata != null) {
                try {
                    final String title = mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                    String artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                    // Falls back to the album artist when the track has no artist.
                    if (artist == null) {
                        artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                    }
                    final String album = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                    Bitmap bitmap = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
                    // Falls back to album art when no track art is set.
                    if (bitmap == null) {
                        bitmap = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    }
                    // Passes the current play flag, so the push from registerControllers, made
                    // after onPlaybackStateChanged, carries 1.
                    LyricsManager.setNowPlaying(title, artist, album, this.packageName, this.playing, bitmap, true);
                } catch (OutOfMemoryError | RuntimeException ignored) {
                    // ignore
                }
            }
            super.onMetadataChanged(mediaMetadata);
        }

        /**
         * This and the following overrides only call the superclass.
         */
        public final void onQueueChanged(final List<MediaSession.QueueItem> list) {
            super.onQueueChanged(list);
        }

        public final void onQueueTitleChanged(final CharSequence charSequence) {
            super.onQueueTitleChanged(charSequence);
        }

        public final void onExtrasChanged(final Bundle bundle) {
            super.onExtrasChanged(bundle);
        }

        public final void onAudioInfoChanged(final MediaController.PlaybackInfo playbackInfo) {
            super.onAudioInfoChanged(playbackInfo);
        }
    }
}
