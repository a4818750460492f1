/*
 * Keeps one static record of the track now playing, updates it from player reports, and routes
 * previous, play/pause and next keys to a player. setNowPlaying and updatePlayState change
 * currentTrack and then broadcast an update intent carrying the title. notifyTrackChanged can
 * raise a lyrics notification at most once for each title and artist pair. acquire and release
 * keep a count of users, and while it is above zero, setNowPlaying and updatePlayState accept only
 * updates flagged as coming from the tracker. Players are found through PlayerRegistry by package
 * name, and the last package saved in LyricPrefs is the fallback.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;

import com.valrezo.Lyrics.players.MusicApp;
import com.valrezo.tools.ScreenUtils;

import java.util.HashSet;

public final class LyricsManager
{

    /**
     * True only when a track is held and its playState field is 1; with no track it is false.
     */
    public static boolean isActive() {
        return null != currentTrack && currentTrack.playState == 1;
    }

    /**
     * Prefers the current track's package when it is non-null and non-empty, otherwise the package
     * last saved in LyricPrefs, which setNowPlaying and updatePlayState store on state 1.
     */
    public static String getPackageName() {
        String playerPackage = LyricPrefs.getLastPlayerPackage();
        if (null != currentTrack && null != currentTrack.packageName && currentTrack.packageName.length() > 0) {
            playerPackage = currentTrack.packageName;
        }
        return playerPackage;
    }

    /**
     * On Jelly Bean MR2 and newer the notification
     * listener's target gets the key first. Otherwise it goes to the current track's player, or,
     * with no track, to the player saved in preferences.
     */
    public static void sendPrevious(Activity activity) {
        if (ScreenUtils.isJellyBeanMr2OrNewer()) {
            // Read once into a local so the null checks and the call below see the same helper.
            ServiceBridge helper = NLService.helper;
            if (null != helper && null != helper.target) {
                helper.target.sendKey(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } else if (null != currentTrack) {
                sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
            }
        } else if (null != currentTrack) {
            sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }

    /**
     * Same routing as sendPrevious, with KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE.
     */
    public static void sendPlayPause(Activity activity) {
        if (ScreenUtils.isJellyBeanMr2OrNewer()) {
            ServiceBridge helper = NLService.helper;
            if (null != helper && null != helper.target) {
                helper.target.sendKey(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else if (null != currentTrack) {
                sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            }
        } else if (null != currentTrack) {
            sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        }
    }

    /**
     * Same routing as sendPrevious, with KeyEvent.KEYCODE_MEDIA_NEXT.
     */
    public static void sendNext(Activity activity) {
        if (ScreenUtils.isJellyBeanMr2OrNewer()) {
            ServiceBridge helper = NLService.helper;
            if (null != helper && null != helper.target) {
                helper.target.sendKey(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
            } else if (null != currentTrack) {
                sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_NEXT);
            } else {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
            }
        } else if (null != currentTrack) {
            sendMediaKeyToSource(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    /**
     * Fallback used when no track is held: an empty saved package, or one PlayerRegistry does not
     * know, sends nothing. The key goes out through the app instance, not the caller's activity.
     */
    private static void sendMediaKey(int keyCode) {
        String playerPackage = LyricPrefs.getLastPlayerPackage();
        if (playerPackage.length() > 0) {
            MusicApp player = PlayerRegistry.findPlayer(playerPackage);
            if (null != player) {
                player.sendKey(LyricApp.instance, keyCode);
            }
        }
    }

    /**
     * Callers reach this only after checking that currentTrack is non-null. A package that
     * PlayerRegistry does not know sends nothing.
     */
    private static void sendMediaKeyToSource(int keyCode) {
        MusicApp player = PlayerRegistry.findPlayer(currentTrack.packageName);
        if (null != player) {
            player.sendKey(LyricApp.instance, keyCode);
        }
    }

    /**
     * Reports play state 3 with no bitmap and not from the tracker, so the call is ignored while
     * acquire holds the count above zero.
     */
    public static void setNowPlaying(String title, String artist, String album, String packageName) {
        setNowPlaying(title, artist, album, packageName, 3, null, false);
    }

    /**
     * Passes no bitmap, so the track's existing album art is kept.
     */
    public static void setNowPlaying(String title, String artist, String album, String packageName, int playState, boolean fromTracker) {
        setNowPlaying(title, artist, album, packageName, playState, null, fromTracker);
    }

    public static void setNowPlaying(String title, String artist, String album, String packageName, int playState, Bitmap bitmap, boolean fromTracker) {
        // While tracking is active, only updates flagged as coming from the tracker are accepted.
        if (activeCount > 0 && !fromTracker) {
            return;
        }
        String currentPackage;
        TrackInfo trackinfo;
        boolean trackChanged;
        if (currentTrack == null) {
            currentPackage = "";
        } else {
            currentPackage = currentTrack.packageName;
        }

        // A report whose state is not 3 or 1, from a package other than the current one, is
        // dropped. With no current track the package is empty and every state passes. For example,
        // state 2 from package B while A is current returns here, but state 1 from B takes over
        // from A.
        if (playState != 3 && playState != 1 && currentPackage.length() != 0 && !packageName.equals(currentPackage)) {
            return;
        }

        // Only state 1 is remembered as the last player, which sendMediaKey and getPackageName
        // fall back to.
        if(playState == 1) {
            LyricPrefs.setLastPlayerPackage(packageName);
        }

        trackChanged = true;
        trackinfo = null;
        if (null != currentTrack) {
            TrackInfo previous = currentTrack;

            // The current track is reused only when title and artist both match.
            boolean sameTrack = true;
            // A null title matches only a null previous title, and a non-null title must equal the
            // previous one; artist follows the same rule. For example, title "X" against previous
            // "X", with both artists null, reuses the track, so its lyrics and cached values stay.
            if (null == title && null != previous.title) {
                sameTrack = false;
            }
            if (null == artist && null != previous.artist) {
                sameTrack = false;
            }
            if (null != title && !title.equals(previous.title)) {
                sameTrack = false;
            }
            if (null != artist && !artist.equals(previous.artist)) {
                sameTrack = false;
            }

            if (sameTrack) {
                trackinfo = currentTrack;
                trackChanged = false;
            }
        }
        // A changed track gets a new TrackInfo and does not overwrite the previous object.
        if (null == trackinfo) {
            trackinfo = new TrackInfo();
        }
        if (trackChanged) {
            trackinfo.title = title;
            trackinfo.artist = artist;
        }

        // A null bitmap keeps the existing art. A different bitmap object, compared by reference,
        // drops lyricsText and its lookup, so that the lyrics are looked up and the text is built
        // again, and resets the cached sizes and color to -1.
        Bitmap newBitmap = trackinfo.albumArt;
        if (null != bitmap) {
            newBitmap = bitmap;
        }
        if (newBitmap != trackinfo.albumArt) {
            trackinfo.lyricsText = null;
            trackinfo.lyrics = null;
            trackinfo.cachedWidth = -1;
            trackinfo.cachedHeight = -1;
            trackinfo.cachedSize = -1;
            trackinfo.cachedColor = -1;
        }
        trackinfo.albumArt = newBitmap;

        // Runs before album and package are stored, with the reported arguments rather than
        // trackinfo's fields.
        notifyTrackChanged(title, artist, packageName, playState, bitmap);

        trackinfo.album = album;
        trackinfo.packageName = packageName;
        // The new or reused object becomes currentTrack only here, after its title, artist, art,
        // album and package are set.
        currentTrack = trackinfo;
        trackinfo.setPlayState(playState);

        broadcastTrack(currentTrack);
    }

    /**
     * Acts only on state 1. The key joins title and artist with "*?*", counting a null artist as
     * "unknown", so a null title and artist give "null*?*unknown". seenKeys is never cleared here,
     * so each pair is checked once per process. The notification is shown only when
     * LyricApp.isInUse is false and the package's player is of ADVANCED kind.
     */
    private static void notifyTrackChanged(final String title, String artist, final String packageName, final int action, Bitmap bitmap) {
        if (1 == action) {
            if (null == artist) {
                artist = "unknown";
            }
            String key = title + "*?*" + artist;
            if (!seenKeys.contains(key)) {
                seenKeys.add(key);
                if (!LyricApp.isInUse()) {
                    MusicApp player = PlayerRegistry.findPlayer(packageName);
                    if (null != player) {
                        switch (player.getKind()) {
                            case MusicApp.MusicAppKind.ADVANCED:

                                final String artistName = artist;
                                // Builds the notification on a new thread, off the caller's
                                // thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        NotificationHelper.showLyricsNotification(title, artistName, packageName);
                                    }
                                }).start();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes only the play state of the current track, and only for a report from that track's
     * package. While acquire holds the count above zero, the report must also be flagged
     * fromTracker. With no current track, or from another package, nothing happens.
     */
    public static void updatePlayState(String packageName, int playState, boolean fromTracker) {

        if (currentTrack != null && currentTrack.packageName.equals(packageName) && (activeCount > 0 && fromTracker || activeCount <= 0)) {
            // For this one package, a state report also runs the notification check with the
            // stored title and artist, so a state 1 report can raise the notification for a pair
            // not seen before.
            if ("com.spotify.music".equals(packageName)) {
                notifyTrackChanged(currentTrack.title, currentTrack.artist, packageName, playState, currentTrack.albumArt);
            }

            if(playState == 1) {
                LyricPrefs.setLastPlayerPackage(packageName);
            }

            // State 0 removes any lyrics notification that is showing.
            if (playState == 0) {
                NotificationHelper.cancelLyricsNotification();
            }
            currentTrack.setPlayState(playState);
            broadcastTrack(currentTrack);

        }
    }

    /**
     * Every broadcast reuses one static intent and overwrites its title extra; the title is the
     * only extra set here.
     */
    private static void broadcastTrack(TrackInfo track) {
        updateIntent.putExtra("title", track.title);
        LyricApp.instance.sendBroadcast(updateIntent);
    }

    /**
     * Counts users of the tracker, and only on large screens. The first call starts
     * MediaSessionTracker on Lollipop and newer or NLServiceCompat on KitKat. Older systems start
     * nothing but still count.
     */
    public synchronized static void acquire() {
        if (!LyricPrefs.isLargeScreen) {
            return;
        } else {
            if (activeCount == 0) {
                if (ScreenUtils.isLollipopOrNewer()) {
                    MediaSessionTracker.startTracking();
                } else if (ScreenUtils.isKitKatOrNewer()) {
                    NLServiceCompat.start();
                }
            }
            activeCount++;
            return;
        }
    }

    /**
     * Does nothing unless LyricPrefs.isLargeScreen is set. At a count of 1 or less, tracking stops
     * and the count resets to 0; above that, the count goes down by one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void release() {
        if (!LyricPrefs.isLargeScreen) {
            return;
        } else {
            if (activeCount <= 1) {
                if (ScreenUtils.isLollipopOrNewer()) {
                    MediaSessionTracker.stopTracking();
                } else if (ScreenUtils.isJellyBeanMr2OrNewer()) {
                    NLServiceKitKat.unregisterController();
                }
                // Setting 0 rather than decrementing keeps an extra release from pushing the count
                // below zero.
                activeCount = 0;
            } else {
                activeCount--;
            }
            return;
        }
    }

    /**
     * Returns the shared object itself, so changes made through it show up for every caller.
     */
    public static TrackInfo getCurrent()  {
        return currentTrack;
    }



    /**
     * Null until the first accepted setNowPlaying; each later accepted call either reuses it or
     * replaces it.
     */
    private static TrackInfo currentTrack = null;
    private static boolean loaded = false;
    /**
     * Grows with each new title and artist pair seen in state 1.
     */
    private static HashSet<String> seenKeys = new HashSet<String>();
    private static Intent updateIntent = new Intent("com.lyrics.on.android.UPDATE");
    /**
     * Number of acquire calls not yet matched by release. Above zero, it limits updates to tracker
     * reports.
     */
    private static int activeCount = 0;
}
