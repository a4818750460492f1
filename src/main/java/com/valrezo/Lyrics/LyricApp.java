/*
 * Sets up process-wide services when the app starts: crash reporting and log files through Logger,
 * a string source for LocalizedStrings backed by LyricPrefs and the app's private files, and a
 * background thread that forwards queued analytics events to Firebase. logEvent only enqueues, and
 * the single EventWorker thread started in onCreate takes events one at a time. Under the same
 * lock that guards the analytics flag, EventWorker copies each event's properties into Firebase
 * user properties and then logs the event. A separate counter, guarded by inUseLock, tracks
 * acquire calls that have no matching release. The static fields instance and mainHandler are set
 * in onCreate, so code that reads them must run after it.
 */
package com.valrezo.Lyrics;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrezo.json.JsonArray;
import com.valrezo.tools.AppConfig;
import com.valrezo.tools.CrashHandler;
import com.valrezo.tools.DebugLog;
import com.valrezo.tools.LocaleCountry;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LyricApp extends Application {

    /**
     * Unbounded queue between logEvent, which may be called on any thread, and EventWorker; add
     * never blocks, and take waits until an event arrives.
     */
    private static BlockingQueue<AnalyticsEvent> _eventQueue = new LinkedBlockingQueue<AnalyticsEvent>();
    /**
     * Held by logEvent while it checks the flag and enqueues, and by EventWorker while it calls
     * Firebase, so both sides read analyticsEnabled under the same monitor.
     */
    private static final Object lock = new Object();
    /**
     * This flag is read once in onCreate and never refreshed. It is guarded by lock.
     */
    private static boolean analyticsEnabled;
    /**
     * Created lazily by EventWorker on its first event; in this class only that thread reads or
     * writes it.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * This is the number of outstanding acquire calls. It is guarded by inUseLock and never goes
     * negative.
     */
    private static int inUseCount = 0;
    private static final Object inUseLock = new Object();
    /**
     * Null until onCreate runs; the callbacks below and MetadataReceiver use it as the application
     * Context.
     */
    public static LyricApp instance;

    private static LocalizedStrings.StringSource stringSource;

    /**
     * Created during onCreate, which runs on the main thread, so it posts to the main looper.
     */
    public static Handler mainHandler;

    public LyricApp() {

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Must be set first, because every callback and thread created below reads instance.
        instance = this;
        mainHandler = new Handler();

        LyricPrefs.recordFirstRunTime();

        // Fabric is started only when usage stats are enabled; every Crashlytics call in this
        // class sits inside a catch of Throwable, so any error it raises is swallowed.
        analyticsEnabled = LyricPrefs.isUsageStatsEnabled();
        if (analyticsEnabled) {
            Fabric.with(this, new CrashlyticsCore());
        }
        DebugLog.enableLogging();

        // Logger sends reported throwables, crash-handler creation and its ready notice through
        // this host.
        Logger.setHost(new Logger.LogHost() {
            @Override
            public void onThrowable(Throwable ex) {
                try {
                    Crashlytics.logException(ex);
                } catch (Throwable th) {
                }
            }

            @Override
            public CrashHandler createHandler() {
                // Compares the day of month stored in prefs with today's to tell CrashHandler
                // whether a new day began; for example, stored 14 and today 15 gives newDay true
                // and stores 15.
                boolean newDay = false;
                int dayNum = LyricPrefs.getLastLogDay(instance);
                int today = new Date().getDate();
                if (today != dayNum) {
                    newDay = true;
                    LyricPrefs.setLastLogDay(instance, today);
                }
                // Stays null when Logger has no log file or creating the handler fails, and null
                // is then returned; an IOException is logged, while a NullPointerException is
                // dropped silently.
                CrashHandler crashHandler = null;
                try {
                    File logFile = Logger.getLogFile(instance);
                    if (logFile != null) {
                        crashHandler = new CrashHandler(instance, logFile, newDay);
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                } catch (NullPointerException e) {
                }
                return crashHandler;
            }

            @Override
            public void onInitialized() {
                // Writes the app version, device model and maker, Android release and kernel
                // version to the log once Logger is ready; any exception, such as a failed package
                // lookup, is ignored.
                try {
                    String appName = "Lyrics";
                    String verName = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
                    Logger.logDebug(appName + " Version: " + verName);
                    String androidVer = android.os.Build.VERSION.RELEASE;
                    String clientInfo = "Device: " + android.os.Build.MODEL + " (" + android.os.Build.DEVICE.toUpperCase() + ") by " + android.os.Build.MANUFACTURER + " on Android " + androidVer;
                    if (LyricPrefs.isAmazonStore)
                        clientInfo += " from Amazon";
                    Logger.logDebug(clientInfo);
                    // On Android the os.version property holds the Linux kernel version string.
                    Logger.logDebug("Version: " + System.getProperty("os.version"));
                } catch (Exception e) {
                }
            }
        });

        // Adapter that lets LocalizedStrings keep its language choice, per-language status and
        // cache times in LyricPrefs, keep its files in private storage, and fetch strings over the
        // network.
        stringSource = new LocalizedStrings.StringSource() {
            @Override
            public String getFallbackString(int resourceId) {
                // Falls back to the string packaged in the app's resources for this id.
                return instance.getString(resourceId);
            }

            @Override
            public String cachedLocaleKey() {
                return LyricPrefs.getPreferredLanguage();
            }

            @Override
            public void saveStatus(String langCode, boolean allOK) {
                // The per-language result is stored as a feature flag, which isCached reads back.
                LyricPrefs.setFeatureFlag(langCode, allOK);
            }

            @Override
            public void saveLocaleKey(String lang) {
                LyricPrefs.setPreferredLanguage(lang);
            }

            @Override
            public boolean isCached(String language) {
                return LyricPrefs.getFeatureFlag(language);
            }

            @Override
            public long getCacheTime(String code) {
                return LyricPrefs.getTimestamp(code);
            }

            @Override
            public JsonArray fetchStrings(final ArrayList<LocalizedStrings.LocaleEntry> languages) throws IOException, org.json.simple.parser.ParseException {
                // Splits the entries into parallel lists, so index i of langs and countries
                // describes the same entry.
                final ArrayList<String> langs = new ArrayList<String>();
                final ArrayList<String> countries = new ArrayList<String>();
                for (LocalizedStrings.LocaleEntry loc : languages) {
                    langs.add(loc.language);
                    countries.add(loc.country);
                }
                return LocaleCountry.fetch(instance, langs, countries);
            }

            @Override
            public void markFailed(String code) {
                // A failure only stamps the current time for the code, which getCacheTime then
                // returns.
                LyricPrefs.setTimestampNow(code);
            }

            @Override
            public void logInfo(String message) {
                Logger.logDebug(message);
            }

            @Override
            public void clearCache() {
                try {
                    // setPackage limits delivery to receivers inside this app; any failure to send
                    // is ignored.
                    Intent intent = new Intent("com.valrezo.sl");
                    intent.setPackage(instance.getPackageName());
                    instance.sendBroadcast(intent);
                } catch (Exception e) {
                }
            }

            @Override
            public InputStream openInputStream(String fileName) throws FileNotFoundException {
                return instance.openFileInput(fileName);
            }

            @Override
            public OutputStream openOutputStream(String fileName) throws FileNotFoundException {
                // MODE_PRIVATE creates or truncates the file in the app's private files directory.
                return instance.openFileOutput(fileName, MODE_PRIVATE);
            }

            @Override
            public boolean isNetworkAllowed() {
                // Permission to use the network comes from a preference, while canDownload checks
                // actual connectivity.
                return LyricPrefs.isPromptBelowLimit();
            }

            @Override
            public boolean canDownload() {
                return NetworkUtils.isNetworkConnected(instance);
            }
        };

        // Registered ahead of startBackgroundInit at the end of onCreate, which starts
        // LocalizedStrings.load with this source in place.
        LocalizedStrings.setProvider(stringSource);

        // The only consumer of _eventQueue; its loop never exits.
        Thread eventWorkerThread = new Thread(new EventWorker());
        eventWorkerThread.start();

        // Queues the AppStartUp event from its own thread through logEvent, so nothing is queued
        // when analytics is disabled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasJRTApp = NetworkUtils.isPackageInstalled(instance, "com.lyrics.on.android");
                Map<String, String> eventProperties = new HashMap<String, String>();
                try {
                    String currentLang = LocalizedStrings.currentLanguage();
                    // The lang property is added only for a non-empty language; an exception while
                    // reading it goes to Crashlytics, and the event is still logged.
                    if (currentLang != null && currentLang.length() > 0) {
                        eventProperties.put("lang", currentLang);
                    }
                } catch (Exception e) {
                    try {
                        Crashlytics.logException(e);
                    } catch (Throwable th) {
                    }
                }
                eventProperties.put("MultiJRTAppUser", String.valueOf(hasJRTApp));

                eventProperties.put("ABTest1Config", AbTests.getAbTestGroup());

                logEvent("AppStartUp", eventProperties, 0L);

            }
        }).start();


        // Billing is initialized only when the store flag tested here is false.
        if (!LyricPrefs.isAmazonStore) {
            PurchaseManager.initBilling(false);
        }

        try {
            // A SecurityException is ignored so that startup still reaches startBackgroundInit.
            LyricsManager.acquire();
        } catch (java.lang.SecurityException e) {
        }

        startBackgroundInit();


    }

    /**
     * One queued event: a name, a numeric value, and a property map that may be null.
     */
    private static final class AnalyticsEvent {
        public String name;
        public long value;
        public Map<String, String> properties;
    }

    /**
     * Loop body of the single consumer thread: it blocks on take, gets the Firebase instance once,
     * then, holding lock, either turns collection off or sends the properties and the event.
     */
    private static final class EventWorker implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    AnalyticsEvent event = _eventQueue.take();

                    if (event != null) {
                        String eventName = event.name;
                        long eventValue = event.value;
                        Map<String, String> eventProperties = event.properties;

                        if (mFirebaseAnalytics == null) {
                            mFirebaseAnalytics = FirebaseAnalytics.getInstance(instance);
                        }

                        synchronized (lock) {

                            // When the flag is off, Firebase collection is switched off rather
                            // than the event being logged.
                            if (!analyticsEnabled) {
                                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                            } else {

                                // Each event overwrites the user property named value plus one
                                // property per non-null key and value, and these persist across
                                // events; the logged event itself carries only value, as a string.
                                // For example, value 0 with {lang=en} sets value=0 and lang=en,
                                // then logs the event with the bundle value="0".
                                mFirebaseAnalytics.setUserProperty("value", String.valueOf(eventValue));
                                if (eventProperties != null) {
                                    for (String key : eventProperties.keySet()) {

                                        if (key != null) {
                                            String value = eventProperties.get(key);
                                            if (value != null) {
                                                mFirebaseAnalytics.setUserProperty(key, value);
                                            }
                                        }
                                    }
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("value", String.valueOf(eventValue));
                                mFirebaseAnalytics.logEvent(eventName, bundle);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable, including an interrupt during take, is reported, and the loop
                    // goes on to the next event.
                    try {
                        Crashlytics.logException(e);
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    /**
     * Queue an analytics event with the given name, properties and value.
     * Does nothing if analytics is disabled.
     */
    public static void logEvent(String eventName, Map<String, String> eventProperties, long eventValue) {

        // Checking the flag and enqueuing under lock means an event is queued only while
        // analyticsEnabled is true; the map is queued by reference and read later on the worker
        // thread, so later changes by the caller can appear in what is sent.
        synchronized (lock) {
            if (analyticsEnabled) {
                AnalyticsEvent event = new AnalyticsEvent();
                event.name = eventName;
                event.value = eventValue;
                event.properties = eventProperties;
                _eventQueue.add(event);
            }
        }
    }

    /**
     * True while at least one acquire has no matching release.
     */
    public static boolean isInUse() {
        synchronized (inUseLock) {
            return inUseCount > 0;
        }
    }

    /**
     * Each call raises the count by one and cancels the sneak peek and lyrics notifications, all
     * while inUseLock is held.
     */
    public static void acquire() {
        synchronized (inUseLock) {
            inUseCount++;
            NotificationHelper.cancelSneakPeekNotification();
            NotificationHelper.cancelLyricsNotification();
        }

    }

    public static void release() {
        synchronized (inUseLock) {
            // Extra releases are absorbed: at count 0 a release leaves 0, so one later acquire
            // makes isInUse true again.
            inUseCount--;
            if (inUseCount < 0)
                inUseCount = 0;
        }
    }

    /**
     * Starts a new thread on each call; any Throwable from load is logged instead of ending the
     * thread with an error.
     */
    public static void startBackgroundInit() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    LocalizedStrings.load();
                } catch (Throwable e) {
                    Logger.logException(e);
                }
            }
        }).start();
    }

    /**
     * The cutoff comes from a Calendar for the current moment, and set changes only the year,
     * month and day, so the cutoff keeps the current time of day; Calendar months are zero-based.
     */
    public static boolean isBeforeCutoffDate() {
        Date now = Calendar.getInstance().getTime();
        Calendar calDate = Calendar.getInstance();
        calDate.set(2018, 5, 1);
        return now.before(calDate.getTime());
    }
}
