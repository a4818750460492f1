package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.Stopwatch;

import java.util.HashMap;
import java.util.List;

/**
 * Watches every active media session and forwards playback state and track metadata to
 * LyricsManager.
 */
@TargetApi(21)
public final class MediaSessionTracker
{
    /**
     * One callback per controller, until its session is destroyed. The containsKey check keeps
     * repeated session lists from registering a controller twice.
     */
    static HashMap<MediaController, MediaCallback> controllerCallbacks;
    private static MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    @TargetApi(21)
    public static synchronized void startTracking()
    {
        // getActiveSessions needs NLService enabled as a notification listener, or it throws
        // SecurityException.
        if (ScreenUtils.isLollipopOrNewer())
        {
            final MediaSessionManager mediaSessionManager = (MediaSessionManager)LyricApp.instance.getSystemService("media_session");
            final List<MediaController> activeSessions = mediaSessionManager.getActiveSessions(new ComponentName(LyricApp.instance, NLService.class));
            // The listener is added after the snapshot is taken, so a session appearing in between
            // is still reported to it.
            mediaSessionManager.addOnActiveSessionsChangedListener(MediaSessionTracker.sessionsListener, new ComponentName(LyricApp.instance, NLService.class));
            registerControllers(activeSessions);
        }
    }

    @TargetApi(21)
    private static void registerControllers(final List<MediaController> list) {
        for (final MediaController key : list) {
            final PlaybackState playbackState = key.getPlaybackState();
            int playing = 0;
            // State 3 is STATE_PLAYING. This runs for every listed controller, including
            // registered ones, so with several players playing, the last supported one in the list
            // sets the lyrics code.
            if (playbackState != null && playbackState.getState() == 3) {
                playing = 1;
                final String packageName = key.getPackageName();
                if (PlayerRegistry.hasPlayer(packageName))
                {
                    LyricPrefs.setLyricsCode(packageName);
                }
            }
            if (!MediaSessionTracker.controllerCallbacks.containsKey(key)) {
                final MediaCallback mediaCallback = new MediaCallback(key.getPackageName(), playing);
                key.registerCallback((MediaController.Callback)mediaCallback);
                MediaSessionTracker.controllerCallbacks.put(key, mediaCallback);
                // Callbacks fire only on later changes, so an already playing controller has its
                // state and metadata pushed at once. State goes first, so handleMediaKey runs
                // before setNowPlaying.
                if (playbackState != null && playbackState.getState() == 3) {
                    final MediaMetadata metadata = key.getMetadata();
                    mediaCallback.onPlaybackStateChanged(playbackState);
                    mediaCallback.onMetadataChanged(metadata);
                }
                Logger.logDebug("Registered callback for " + key.getPackageName());
            }
        }
    }

    @TargetApi(21)
    public static void stopTracking()
    {
        // Removes only the session listener. Callbacks already registered on controllers keep
        // firing.
        if (ScreenUtils.isLollipopOrNewer())
        {
            final MediaSessionManager mediaSessionManager = (MediaSessionManager)LyricApp.instance.getSystemService("media_session");
            mediaSessionManager.removeOnActiveSessionsChangedListener(MediaSessionTracker.sessionsListener);
        }
    }

    // sends a key down (half a second ago) and key up to every session of the given package
    public static void sendMediaKey(final String packageName, final int keyCode) {
        MediaSessionTracker.controllerCallbacks.values();
        for (final MediaController mediaController : MediaSessionTracker.controllerCallbacks.keySet()) {
            if (mediaController.getPackageName().equals(packageName)) {
                final long currentTimeMillis = System.currentTimeMillis();
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP, both with repeat count 0.
                mediaController.dispatchMediaButtonEvent(new KeyEvent(currentTimeMillis - 500L, currentTimeMillis - 500L, 0, keyCode, 0));
                mediaController.dispatchMediaButtonEvent(new KeyEvent(currentTimeMillis, currentTimeMillis, 1, keyCode, 0));
            }
        }
    }

    static {
        // The map must exist before the listener can fire, since every change re-scans the full
        // session list.
        MediaSessionTracker.controllerCallbacks = new HashMap<MediaController, MediaCallback>();
        sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            public final void onActiveSessionsChanged(final List<MediaController> list) {
                registerControllers(list);
            }
        };
    }

    /**
     * playing is 1 while the state is STATE_PLAYING and 0 otherwise. It is passed along with every
     * metadata update.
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
            // A null state leaves playing unchanged but is still passed to super.
            if (playbackState != null) {
                new Stopwatch();
                this.playing = ((playbackState.getState() == 3) ? 1 : 0);
                LyricsManager.handleMediaKey(this.packageName, this.playing, true);
            }
            super.onPlaybackStateChanged(playbackState);
        }

        public final void onMetadataChanged(final MediaMetadata mediaMetadata) {
            if (mediaMetadata != null) {
                new Stopwatch();
                // An OutOfMemoryError or RuntimeException while reading or passing on the metadata
                // is dropped. That update is lost, but the callback keeps working.
                try {
                    // Artist falls back to album artist and art to album art, and any field may
                    // still be null when passed on.
                    final String string = mediaMetadata.getString("android.media.metadata.TITLE");
                    String s = mediaMetadata.getString("android.media.metadata.ARTIST");
                    if (s == null) {
                        s = mediaMetadata.getString("android.media.metadata.ALBUM_ARTIST");
                    }
                    final String string2 = mediaMetadata.getString("android.media.metadata.ALBUM");
                    Bitmap bitmap;
                    bitmap = mediaMetadata.getBitmap("android.media.metadata.ART");
                    if (bitmap == null) {
                        bitmap = mediaMetadata.getBitmap("android.media.metadata.ALBUM_ART");
                    }
                    LyricsManager.setNowPlaying(string, s, string2, this.packageName, this.playing, bitmap, true);
                } catch (OutOfMemoryError | RuntimeException ignored) {
                    // ignore
                }
            }
            super.onMetadataChanged(mediaMetadata);
        }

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
