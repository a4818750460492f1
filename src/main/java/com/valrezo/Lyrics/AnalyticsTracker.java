/*
 * Static helpers that send named analytics events through LyricApp.logEvent. Some events carry a
 * one-entry map holding the player package, and some carry the hours since first run. The
 * sneak-peek and first-fetch events are logged at most once each, guarded by preference flags that
 * are set right after logging. Every other event is logged on each call.
 */
package com.valrezo.Lyrics;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    public static void trackSneakPeekFinished() {
        // The flag makes this a one-time event, and it is set only after the event is logged.
        if (!LyricPrefs.isPfFlagSet()) {
            LyricApp.logEvent("SeakPeekFinished", null, hoursSinceInstall());
            LyricPrefs.setPfFlag();
        }
    }

    public static void trackFirstLyricFetch() {
        // Only users without access count here: their first fetch logs the event once, and each of
        // their fetches raises the splash count.
        if (!PurchaseManager.hasAccess()) {
            if (!LyricPrefs.isSpfFlagSet()) {
                LyricApp.logEvent("FirstLyricFetch", null, hoursSinceInstall());
                LyricPrefs.setSpfFlag();
            }

            LyricPrefs.incrementSplashCount();
        }
    }

    public static void trackLyricsExpired() {
        LyricApp.logEvent("LyricsExpired", null, 0);
    }

    public static void trackLyricsExpiredAgain() {
        LyricApp.logEvent("LyricsExpired", null, 0);
    }

    public static void trackPurchaseSuccessful() {
        LyricApp.logEvent("PurchaseSuccessful", null, hoursSinceInstall());
    }

    public static void trackClickedStartTrial() {
        LyricApp.logEvent("ClickedStartTrial", null, 0);
    }

    public static void trackFetchLyrics() {
        LyricApp.logEvent("FetchLyrics", null, 0);
    }

    public static void trackInstalledPlayerClicked(String playerPackage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("playerPackage", playerPackage);
        LyricApp.logEvent("InstalledPlayerClicked", map, 0);
    }

    public static void trackMissingPlayerClicked(String playerPackage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("playerPackage", playerPackage);
        LyricApp.logEvent("MissingPlayerClicked", map, 0);
    }

    public static void trackShowLyricsNotification(String playerPackage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("playerPackage", playerPackage);
        LyricApp.logEvent("ShowLyricsNotification", map, 0);
    }

    public static void trackShowLyricsNotificationClicked(String playerPackage) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("playerPackage", playerPackage);
        LyricApp.logEvent("ShowLyricsNotificationClicked", map, 0);
    }

    private static int hoursSinceInstall() {
        // Elapsed milliseconds are divided by 3,600,000 and truncated, so 90 minutes after first
        // run gives 5,400,000 / 3,600,000 = 1 hour.
        return (int) ((System.currentTimeMillis() - LyricPrefs.getFirstRunTime()) / (1000 * 60 * 60));
    }
    public static String schemaVersion = "4";
}
