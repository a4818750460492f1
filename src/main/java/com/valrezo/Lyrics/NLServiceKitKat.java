/*
 * Feeds playback and metadata from the system RemoteController into LyricsManager, and sends media
 * keys through the same controller. The controller and its listener instance are static, and
 * register and unregister update them together under the class lock. If the service is running,
 * they also point or clear its bridge target. Because the controller does not say which app is
 * playing, every update is reported against LyricsManager's last known package.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataEditor;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * KitKat's way to follow the player: a RemoteController feeds LyricsManager and sends the media
 * keys. The system lets it register only when its listener's class is an enabled notification
 * listener, so on API 19 and 20 this class is the app's notification listener service (the
 * manifest enables it there and NLService on the other levels).
 */
@TargetApi(19)
public final class NLServiceKitKat extends NLService implements RemoteController.OnClientUpdateListener {
    /**
     * Non-null only while registered; shared between the static methods and sendKey.
     */
    private static RemoteController controller;
    private static NLServiceKitKat listener;
    /**
     * Kept from the last playback update so a metadata update can report it; it starts at 0, not
     * playing.
     */
    private int state;

    @Override
    public void onCreate() {
        // If the service is created after registration, this links its bridge to the listener
        // already registered; otherwise the target stays null until registerController runs.
        super.onCreate();
        // The controller is usually registered at the app's start, before this service runs.
        helper.target = listener;
    }

    public static synchronized void registerController() {
        // Calling again while a controller is held does nothing, so repeated calls at start are
        // harmless.
        if (controller == null) {
            // The system checks only the listener's class, so a plain instance serves; the
            // service the system runs is another one.
            NLServiceKitKat kitKat = new NLServiceKitKat();
            RemoteController rc = new RemoteController(LyricApp.instance, kitKat);
            AudioManager am = (AudioManager) LyricApp.instance.getSystemService(Context.AUDIO_SERVICE);
            // Registration fails while the notification listener is not enabled.
            if (am.registerRemoteController(rc)) {
                controller = rc;
                listener = kitKat;
                ServiceBridge helper = NLService.helper;
                if (helper != null) {
                    helper.target = kitKat;
                }
            }
        }
    }

    /**
     * Clears all three links so the bridge never points at a listener whose controller is gone.
     */
    public static synchronized void unregisterController() {
        if (controller != null) {
            AudioManager am = (AudioManager) LyricApp.instance.getSystemService(Context.AUDIO_SERVICE);
            am.unregisterRemoteController(controller);
            controller = null;
            listener = null;
            ServiceBridge helper = NLService.helper;
            if (helper != null) {
                helper.target = null;
            }
        }
    }

    final void sendKey(Activity activity, int key) {
        // Reads the static once, so an unregister on another thread cannot null it between the
        // check and the send.
        RemoteController rc = controller;
        if (rc != null) {
            long now = SystemClock.uptimeMillis();
            // A down then an up event with the same times form one key press; sending only the
            // down could leave the key held.
            rc.sendMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
            rc.sendMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
        }
    }

    @Override
    public void onClientChange(boolean clearing) {
    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        // Every state other than playing, such as buffering or stopped, is reported as 0.
        this.state = state == RemoteControlClient.PLAYSTATE_PLAYING ? 1 : 0;
        LyricsManager.updatePlayState(LyricsManager.getPackageName(), this.state, true);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        // The position and speed are dropped; only the state is passed on.
        onClientPlaybackStateUpdate(state);
    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
    }

    /**
     * The controller does not name the player, so the package last seen playing is used.
     */
    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor editor) {
        String title = editor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, null);
        String artist = editor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, null);
        // Falls back to the album artist when the track artist is missing; both may still be null.
        if (artist == null) {
            artist = editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, null);
        }
        String album = editor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, null);
        Bitmap art = editor.getBitmap(MediaMetadataEditor.BITMAP_KEY_ARTWORK, null);
        LyricsManager.setNowPlaying(title, artist, album, LyricsManager.getPackageName(), state, art, true);
    }
}
