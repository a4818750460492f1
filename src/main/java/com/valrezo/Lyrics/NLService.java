/*
 * Listens to notifications system-wide and hands those from three specific players to each
 * player's own parser, and their removal to its stop report. It publishes whether it runs, and a
 * ServiceBridge, through static fields that other classes read. Both are set on create and cleared
 * on destroy, so they describe only a live service.
 */
package com.valrezo.Lyrics;

import android.annotation.TargetApi;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.valrezo.Lyrics.players.ChameleonPlayer;
import com.valrezo.Lyrics.players.MusicPlayerForAndroid;
import com.valrezo.Lyrics.players.SimpleMusicPlayer;

/**
 * The notification listener (on API 19 and 20 its subclass NLServiceKitKat). Being enabled lets
 * MediaSessionTracker read media sessions and the KitKat remote controller register; the players
 * that report only through their notification are read here.
 */
@TargetApi(18)
public class NLService extends NotificationListenerService {
    /**
     * True while the service runs. MetadataReceiver then leaves low-end devices to this service.
     */
    public static boolean running;
    /**
     * Set while the service runs; its target is the KitKat remote controller once registered.
     */
    public static ServiceBridge helper;

    @Override
    public void onCreate() {
        super.onCreate();
        // The bridge exists before running turns true, so a reader who sees running can find the
        // bridge.
        helper = new ServiceBridge();
        running = true;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the bridge is dropped, the reverse of onCreate.
        running = false;
        helper = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();
        // Matching is by exact package name; notifications from any other app are ignored.
        if (SimpleMusicPlayer.packageName.equals(packageName)) {
            SimpleMusicPlayer.parseNotification(this, sbn);
        } else if (ChameleonPlayer.packageName.equals(packageName)) {
            ChameleonPlayer.parseNotification(this, sbn);
        } else if (MusicPlayerForAndroid.packageName.equals(packageName)) {
            MusicPlayerForAndroid.parseNotification(this, sbn);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A stop is reported only for these two players; the removal of a notification from
        // SimpleMusicPlayer is ignored.
        String packageName = sbn.getPackageName();
        if (ChameleonPlayer.packageName.equals(packageName)) {
            ChameleonPlayer.reportStopped();
        } else if (MusicPlayerForAndroid.packageName.equals(packageName)) {
            MusicPlayerForAndroid.reportStopped();
        }
    }
}
