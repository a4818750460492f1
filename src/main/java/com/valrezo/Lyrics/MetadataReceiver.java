/*
 * Turns music-player broadcasts into now-playing updates for LyricsManager. onReceive tests the
 * intent action against a chain of known player actions. A handling branch reads the track, artist
 * and album extras and passes them with a package name to LyricsManager.setNowPlaying, either with
 * a play state of 1 or 0 or through the four-argument form without one; other recognized actions
 * have empty branches and are ignored. The helpers differ only in the package name they report and
 * the boolean extra they read for the state. Broadcasts are processed only when
 * LyricPrefs.isNotLowEndDevice is set or NLService is not running.
 */
package com.valrezo.Lyrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;

public class MetadataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the device flag is false and NLService is running, the broadcast is dropped without
        // being logged.
        if (LyricPrefs.isNotLowEndDevice || !NLService.running) {
            String action = intent.getAction();
            // Each action is logged at error level before any matching, including actions that are
            // then ignored.
            Logger.logError(action);
            if (action != null) {
                // Each handling branch returns at once; for example, a metachanged broadcast for
                // this first action goes to handleAnotherMusicPlayer, which reads the playing
                // extra.
                if (action.equals("com.valrezo.AnotherMusicPlayer.metachanged")) {
                    handleAnotherMusicPlayer(intent);
                    return;
                } else if (action.equals("com.valrezo.AnotherMusicPlayer.playstatechanged")) {
                    handleAnotherMusicPlayer(intent);
                    return;
                } else if (action.equals("com.valrezo.music.metachanged")) {
                    handleJrtMusic(intent);
                    return;
                } else if (action.equals("com.valrezo.music.playstatechanged")) {
                    handleJrtMusic(intent);
                    return;
                } else if (action.equals("com.valrezo.AnotherMusicPlayer.metachanged")
                        || action.equals("com.valrezo.AnotherMusicPlayer.playstatechanged")) {
                } else if (action.equals("com.android.music.metachanged")) {
                    // These generic actions can come from several players, so handleGenericIntent
                    // picks the package from the extras the intent carries.
                    handleGenericIntent(intent);
                    return;
                } else if (action.equals("com.android.music.playstatechanged")) {
                    handleGenericIntent(intent);
                    return;
                } else if (action.equals("com.android.music.playstatusresponse")) {
                } else if (action.equals("com.rdio.android.metachanged")) {
                    // handleRdio reads the state from isPlaying rather than playing.
                    handleRdio(intent);
                    return;
                } else if (action.equals("com.rdio.android.playstatechanged")) {
                    handleRdio(intent);
                    return;
                } else if ((action.equals("com.miui.player.metachanged")
                        || action.equals("com.miui.player.playstatechanged")
                        || action.equals("com.samsung.MusicPlayer.metachanged")
                        || action.equals("com.samsung.sec.metachanged")
                        || action.equals("com.samsung.music.metachanged")
                        || action.equals("com.samsung.sec.android.MusicPlayer.metachanged")
                        || action.equals("com.samsung.sec.android.MusicPlayer.playstatechanged")
                        || action.equals("com.lge.music.metachanged")
                        || action.equals("com.lge.music.playstatechanged")
                        || action.equals("com.sec.android.app.music.metachanged")
                        || action.equals("com.sec.android.app.music.playstatechanged")
                        || action.equals("com.sec.android.app.music.musicservicecommand.mediainfo")
                        || action.equals("com.rhapsody.metachanged")
                        || action.equals("com.rhapsody.playstatechanged")
                        || action.equals("com.maxmpz.audioplayer.playstatechanged")
                        || action.equals("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
                        || action.equals("com.andrew.apollo.metachanged")

                        || action.equals("com.amazon.mp3.playstatechanged")
                        || action.equals("com.amazon.mp3.metachanged")
                )) {
                } else if (action.equals("com.spotify.music.metadatachanged")) {
                    // Metadata from this action comes without a state, so the four-argument
                    // setNowPlaying is used; the state arrives through the playbackstatechanged
                    // action handled next.
                    sendTrackInfoForPackage(intent, "com.spotify.music");
                    return;
                } else if (action.equals("com.spotify.music.playbackstatechanged")) {
                    // Only the play state changes: 1 when the playing extra is true, otherwise 0.
                    LyricsManager.updatePlayState("com.spotify.music", intent.getBooleanExtra("playing", false) ? 1 : 0, false);
                    return;
                } else if (action.equals("com.jetappfactory.jetaudio.playstatechanged")
                        || action.equals("com.jetappfactory.jetaudio.metachanged")
                        || action.equals("com.jetappfactory.jetaudioplus.playstatechanged")
                        || action.equals("com.jetappfactory.jetaudioplus.metachanged")) {
                } else if ((action.equals("com.e8tracks.playstatechanged")
                        || action.equals("com.e8tracks.metachanged"))) {
                } else if (action.equals("com.doubleTwist.androidPlayer.metachanged")) {
                    // Meta and play-state actions for this package and the next two are handled
                    // alike, reading the playing extra.
                    sendTrackInfoWithState(intent, "com.doubleTwist.androidPlayer", "playing");
                    return;
                } else if (action.equals("com.doubleTwist.androidPlayer.playstatechanged")) {
                    sendTrackInfoWithState(intent, "com.doubleTwist.androidPlayer", "playing");
                    return;
                } else if (action.equals("com.tbig.playerpro.metachanged")) {
                    sendTrackInfoWithState(intent, "com.tbig.playerpro", "playing");
                    return;
                } else if (action.equals("com.tbig.playerpro.playstatechanged")) {
                    sendTrackInfoWithState(intent, "com.tbig.playerpro", "playing");
                    return;
                } else if (action.equals("com.tbig.playerprotrial.metachanged")) {
                    sendTrackInfoWithState(intent, "com.tbig.playerprotrial", "playing");
                    return;
                } else if (action.equals("com.tbig.playerprotrial.playstatechanged")) {
                    sendTrackInfoWithState(intent, "com.tbig.playerprotrial", "playing");
                    return;
                } else if (action.equals("com.nullsoft.winamp.metachanged")
                        || action.equals("com.nullsoft.winamp.playstatechanged")) {
                } else if ((action.equals("com.miui.player.playbackcomplete")
                        || action.equals("com.miui.player.metachanged")
                        || action.equals("com.miui.player.queuechanged")
                        || action.equals("com.miui.player.playstatechanged"))) {
                } else if ((action.equals("com.dell.media.metachanged")
                        || action.equals("com.dell.media.playbackcomplete")
                        || action.equals("com.dell.media.playstatechanged"))) {
                } else if (action.equals("com.android.music.playbackcomplete")
                        || action.equals("com.android.music.queuechanged")) {
                } else if (action.equals("com.valrezo.music.playstatechanged")) {
                } else if (action.equals("com.htc.music.playstatechanged")) {
                    // All three actions for this package, playbackcomplete included, report the
                    // track with the playing extra, so a missing extra counts as not playing.
                    sendTrackInfoWithState(intent, "com.htc.music", "playing");
                    return;
                } else if (action.equals("com.htc.music.metachanged")) {
                    sendTrackInfoWithState(intent, "com.htc.music", "playing");
                    return;
                } else if (action.equals("com.htc.music.playbackcomplete")) {
                    sendTrackInfoWithState(intent, "com.htc.music", "playing");
                    return;
                } else if (action.equals("com.adam.aslfms.notify.playstatechanged")) {

                    // This action names the sending player in the app-package extra instead of a
                    // fixed package.
                    String title = intent.getStringExtra("track");
                    String artist = intent.getStringExtra("artist");
                    String album = intent.getStringExtra("album");
                    String packageName = intent.getStringExtra("app-package");

                    // Without a state extra nothing is sent. States 0 and 1 map to playing and 2
                    // and 3 to not playing, so state 2 sends 0; any other value, including the
                    // default -1, returns without an update.
                    if (intent.hasExtra("state")) {
                        boolean playing;
                        switch (intent.getIntExtra("state", -1)) {
                            case 0:
                                playing = true;
                                break;
                            case 1:
                                playing = true;
                                break;
                            case 3:
                                playing = false;
                                break;
                            case 2:
                                playing = false;
                                break;
                            default:
                                return;
                        }
                        LyricsManager.setNowPlaying(title, artist, album, packageName, playing ? 1 : 0, false);
                        return;
                    }
                } else if (action.equals("fm.last.android.metachanged")) {
                } else if (action.equals("fm.last.android.playbackpaused")) {
                } else if (action.equals("fm.last.android.playbackcomplete")) {
                } else if (action.equals("musicPlayer.service.updatePlayComplete")) {
                } else if (action.equals("musicPlayer.service.updateMediaInfo")) {
                } else if (action.equals("musicPlayer.service.updatePlayInfo")) {
                } else if (action.equals("com.sonyericsson.music.TRACK_COMPLETED")) {
                } else if (action.equals("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED")) {
                } else if (action.equals("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED")) {
                }
            }
        }
    }

    /**
     * Picks the player from the extras present, testing them in order so the first match wins. An
     * intent that matches none of them but carries a playing extra is dropped.
     */
    private static void handleGenericIntent(Intent intent) {
        if (intent.hasExtra("com.maxmpz.audioplayer.source")) {
            String name = intent.getStringExtra("track");
            if (name != null) {
                // A name with two or more hyphens is cut to the text before the first one, so
                // A-B-C becomes A; A-B splits into only two parts and stays whole.
                if (name.contains("-")) {
                    String parts[] = name.split("-");
                    if (parts.length > 2)
                        name = parts[0];
                }

                LyricsManager.setNowPlaying(name,
                        intent.getStringExtra("artist"),
                        intent.getStringExtra("album"),
                        "com.maxmpz.audioplayer",
                        intent.getBooleanExtra("playing", false) ? 1 : 0,
                        false);
            }
        } else if (intent.hasExtra("gonemad.gmmp"))
        {
            // With a playing extra the state is sent; without it the four-argument call leaves the
            // state out.
            if (intent.hasExtra("playing")) {
                sendTrackInfoWithState(intent, "gonemad.gmmp", "playing");
            } else {
                sendTrackInfoForPackage(intent, "gonemad.gmmp");
            }
        } else if (intent.hasExtra("streaming")) {
            sendTrackInfoWithState(intent, "com.google.android.music", "playing");
        } else if (intent.hasExtra("isfavorite") && intent.hasExtra("shuffleMode")) {
            sendTrackInfoWithState(intent, "another.music.player", "playing");
        } else if ("samsung".equals(Build.MANUFACTURER.toLowerCase()) && intent.hasExtra("playerState")) {
            sendTrackInfoWithState(intent, "com.sec.android.app.music", "playing");
        } else if (!intent.hasExtra("playing")) {
            // An intent with no playing extra is assigned to this package only when it is
            // installed, with the state taken from whether music audio is active on the device.
            if (NetworkUtils.isPackageInstalled(LyricApp.instance, "com.beatsmusic.android.client"))
            {
                AudioManager am = (AudioManager) LyricApp.instance.getSystemService(Context.AUDIO_SERVICE);
                boolean audioActive = am.isMusicActive();
                LyricsManager.setNowPlaying(intent.getStringExtra("track"),
                        intent.getStringExtra("artist"),
                        intent.getStringExtra("album"),
                        "com.beatsmusic.android.client",
                        audioActive ? 1 : 0,
                        false);
            }
        }
    }

    private static void handleRdio(Intent intent) {
        sendTrackInfoWithState(intent, "com.rdio.android.ui", "isPlaying");
    }

    private static void handleAnotherMusicPlayer(Intent intent) {
        sendTrackInfoWithState(intent, "com.valrezo.AnotherMusicPlayer", "playing");
    }

    private static void handleJrtMusic(Intent intent) {
        sendTrackInfoWithState(intent, "com.valrezo.music", "playing");
    }

    /**
     * Reads the state from the named boolean extra, so a missing extra yields 0.
     */
    private static void sendTrackInfoWithState(Intent intent, String packageName, String nameOfBooleanExtraForState) {
        LyricsManager.setNowPlaying(intent.getStringExtra("track"),
                intent.getStringExtra("artist"),
                intent.getStringExtra("album"),
                packageName,
                intent.getBooleanExtra(nameOfBooleanExtraForState, false) ? 1 : 0,
                false);
    }

    /**
     * Sends no play state, using the four-argument setNowPlaying.
     */
    private static void sendTrackInfoForPackage(Intent intent, String packageName) {
        LyricsManager.setNowPlaying(intent.getStringExtra("track"),
                intent.getStringExtra("artist"),
                intent.getStringExtra("album"),
                packageName);
    }
}
