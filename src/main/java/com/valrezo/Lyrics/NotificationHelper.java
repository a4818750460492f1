/*
 * Posts and cancels two notifications under fixed ids, using LyricApp.instance as context. The
 * sneak-peek-ended notice (4014) is posted only when the length check is enabled and opens
 * ActivityMain with an expired extra. The lyrics notice (4011) is posted only when that
 * notification is enabled and lyrics exist for the track, and it opens ActivityNowPlaying for the
 * player's package. A static Timer, guarded by timerLock, cancels the lyrics notice ten minutes
 * after it was last shown; cancelLyricsNotification stops that timer before removing the notice.
 * Both notices are built with Notification.Builder, using getNotification before Jelly Bean.
 */
package com.valrezo.Lyrics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.lyrics.on.android.R;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom notification helper class
 */
public final class NotificationHelper
{
    /**
     * Guards hideTimer; under it each show cancels the old timer before setting a new one, so at
     * most one hide is pending.
     */
    private static final Object timerLock = new Object();
    /**
     * Null when no hide is pending; each Timer runs its task on its own thread.
     */
    private static Timer hideTimer = null;

    public static void showSneakPeekEndedNotification()
    {
        // When the check is off, nothing is posted and no analytics event is sent.
        if (LyricPrefs.isLengthCheckEnabled()) {
            final Context context = LyricApp.instance;
            final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            final String statusBarText = LocalizedStrings.getString("sneak_peek_ended", R.string.sneak_peek_ended);

            System.currentTimeMillis();

            Notification.Builder builder = new Notification.Builder(context);
            builder.setTicker(statusBarText);
            builder.setSmallIcon(R.drawable.ic_notification);

            try {
                // The app icon is decoded and scaled unfiltered to the system large-icon size; on
                // OutOfMemoryError the notification is posted without a large icon.
                Bitmap largeIcon = BitmapFactory.decodeResource(LyricApp.instance.getResources(), R.drawable.icon);
                final Resources resources = LyricApp.instance.getResources();
                largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) resources.getDimension(android.R.dimen.notification_large_icon_width), (int) resources.getDimension(android.R.dimen.notification_large_icon_height), false);
                if (largeIcon != null)
                    builder.setLargeIcon(largeIcon);
            }
            catch (final OutOfMemoryError e) {
                // do nothing
            }

            final String subText = LocalizedStrings.getString("please_subscribe", R.string.please_subscribe);
            final Intent notificationIntent = new Intent(LyricApp.instance, ActivityMain.class);
            notificationIntent.putExtra("expired", true);
            int intentFlags = 0;
            notificationIntent.addFlags(intentFlags);
            int pintentFlags = 0;
            // Request code 0 with no flags.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, pintentFlags);
            builder.setContentTitle(statusBarText);
            builder.setContentText(subText);
            builder.setContentIntent(intent);
            // Public visibility shows the full content on the lock screen.
            if (ScreenUtils.isLollipopOrNewer())
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            // A tap removes the notification.
            builder.setAutoCancel(true);

            AnalyticsTracker.trackSneakPeekFinished();

            // build() from Jelly Bean on, getNotification() before it; the same id 4014 replaces
            // any earlier notice.
            if (ScreenUtils.isJellyBeanOrNewer()) {
                mNotificationManager.notify(4014, builder.build());
            } else {
                mNotificationManager.notify(4014, builder.getNotification());
            }
        }

    }

    public static void cancelSneakPeekNotification()
    {
        final Context context = LyricApp.instance;
        final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the sneak-peek notice by id; there is no timer for it.
        mNotificationManager.cancel(4014);
    }

    /**
     * Shows under id 4011 only when isLyricsNotificationEnabled and lyrics exist for the track. An
     * UnsupportedEncodingException from the lookup is only logged.
     */
    public static void showLyricsNotification(String title, String artist, String packageName)
    {
        if (LyricPrefs.isLyricsNotificationEnabled()) {
            try {
                // Nothing is posted when no lyrics are found for the title and artist.
                if (SubscriptionHelper.hasLyrics(title, artist, "")) {

                    final Context context = LyricApp.instance;
                    final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                    final String statusBarText = LocalizedStrings.getString("see_the_lyrics", R.string.see_the_lyrics);

                    Notification.Builder builder = new Notification.Builder(context);
                    builder.setTicker(statusBarText);
                    builder.setSmallIcon(R.drawable.ic_notification);

                    try {
                        Bitmap largeIcon = BitmapFactory.decodeResource(LyricApp.instance.getResources(), R.drawable.icon);
                        final Resources resources = LyricApp.instance.getResources();
                        largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) resources.getDimension(android.R.dimen.notification_large_icon_width), (int) resources.getDimension(android.R.dimen.notification_large_icon_height), false);
                        if (largeIcon != null)
                            builder.setLargeIcon(largeIcon);
                    }
                    catch (final OutOfMemoryError ignored) {
                        // do nothing
                    }

                    // E.g. title "Intro" and artist "Band" give "Intro / Band"; a null part shows
                    // as "null" through string concatenation.
                    final String subText = title + " / " + artist;
                    final Intent notificationIntent = new Intent(LyricApp.instance, ActivityNowPlaying.class);
                    // CLEAR_TOP brings an existing ActivityNowPlaying forward and closes
                    // activities above it instead of stacking a new one.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("notif", "notif");
                    notificationIntent.putExtra("package", packageName);
                    // FLAG_UPDATE_CURRENT puts this track's extras into a matching existing PendingIntent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setTicker(statusBarText);
                    builder.setContentTitle(statusBarText);
                    builder.setContentText(subText);
                    builder.setContentIntent(pendingIntent);
                    if (ScreenUtils.isLollipopOrNewer())
                        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                    builder.setAutoCancel(true);

                    AnalyticsTracker.trackShowLyricsNotification(packageName);

                    if (ScreenUtils.isJellyBeanOrNewer()) {
                        // Reposting under 4011 replaces any lyrics notice already shown.
                        mNotificationManager.notify(4011, builder.build());
                    } else {
                        mNotificationManager.notify(4011, builder.getNotification());
                    }

                    // Each show restarts the countdown, e.g. shows at minute 0 and minute 5 hide
                    // the notice at minute 15.
                    synchronized(timerLock) {
                        if (hideTimer != null)
                            hideTimer.cancel();
                        hideTimer = new Timer();
                        // hide the notification again after ten minutes
                        hideTimer.schedule(new TimerTask() {
                            public void run() {
                                // Runs on the timer thread; cancelLyricsNotification also cancels
                                // this timer and clears the field.
                                cancelLyricsNotification();
                            }
                        }, 600000L);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
            }
        }

    }

    public static void cancelLyricsNotification()
    {
        // The pending hide is cancelled first so its task cannot run after the field is cleared.
        synchronized(timerLock) {
            if (hideTimer != null)
                hideTimer.cancel();
            hideTimer = null;
        }

        final Context context = LyricApp.instance;
        final NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(4011);
    }
}
