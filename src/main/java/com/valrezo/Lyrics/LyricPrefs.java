/*
 * Static accessors over the app's default SharedPreferences, each reading or writing one short key
 * with a fixed default, plus a few values that are derived on first need and then saved. Most
 * methods look the preferences up through LyricApp.instance on every call, while the language,
 * feature-flag, timestamp and prompt methods share one lazily cached instance. The stored key hash
 * and the country index are computed only when nothing usable is stored, then written back so
 * later reads skip the work. The token key depends on PurchaseManager's trial status, and
 * needsKeyRefresh combines that token with the subscription state. Setting any feature flag to
 * true also moves the counter that isPromptBelowLimit compares against.
 */
package com.valrezo.Lyrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.valrezo.tools.AccountUtils;
import com.valrezo.tools.CountryDetector;
import com.valrezo.tools.DebugFlags;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.TimedPrefs;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class LyricPrefs {
    public static final boolean isLowEndDevice = ScreenUtils.isKitKatOrNewer();
    public static final boolean isLargeScreen = ScreenUtils.isKitKatOrNewer();
    /**
     * Static initializers run in textual order, so this must stay below isLowEndDevice; placed
     * above it, it would read the field's default false and always be true.
     */
    public static final boolean isNotLowEndDevice = !isLowEndDevice;
    public final static boolean isAmazonStore = "playStore".startsWith("amazon");
    /**
     * Only getPrefs writes this; it stays null until the first call to one of the methods that use
     * getPrefs.
     */
    private static SharedPreferences cachedPrefs;

    static {
        // Runs once when the class is first loaded, so touching any member of this class switches
        // DebugFlags.enabled off.
        DebugFlags.enabled = false;
    }

    public static boolean isUsageStatsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("ss", true);
    }

    public static boolean isLyricsNotificationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("nn", true);
    }

    public static boolean isPersonalPicturesEnabled() {
        // With no stored value the default follows the platform: true below Marshmallow, false on
        // Marshmallow or newer.
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("pp", !ScreenUtils.isMarshmallowOrNewer());
    }

    public static boolean isFhEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("fh", true);
    }

    public static boolean isSeEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("se", false);
    }

    public static int getLastLogDay(Context c) {
        // -1 means no day has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(c).getInt("ll", -1);
    }

    public static void setLastLogDay(Context c, int dayOfMonth) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ll", dayOfMonth);
        editor.apply();
    }

    public static String getToken() {
        // The key carries the trial status, e.g. a status of 1 reads "tks1"; after the status
        // changes the old token is not found and "" comes back, which needsKeyRefresh treats as
        // needing a refresh.
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getString("tks" + PurchaseManager.getTrialStatus(), "");
    }

    public static void setToken(String val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        SharedPreferences.Editor edLaunchCount = sp.edit();
        // Must build the key exactly as getToken does, or a saved token would never be read back.
        edLaunchCount.putString("tks" + PurchaseManager.getTrialStatus(), val);
        edLaunchCount.apply();
    }

    public static void saveHashedKey(String key) {
        try {
            // On either exception the trace is printed and nothing is written, so any earlier
            // "yos" value stays in place.
            String hkey = hashKey(key);
            saveString("yos", hkey);
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvalidKeySpecException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    // Falls back to hashing the first account name when no key is stored yet.
    public static String getHashedKey() {
        String hkey = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
            hkey = prefs.getString("yos", "");
            // An empty string marks that no hash has been stored.
            if (hkey.length() == 0) {
                String[] googleAccounts = AccountUtils.getGoogleAccountNames(LyricApp.instance);
                if (googleAccounts.length > 0) {
                    // Only the first account name is used; once its hash is saved, later calls
                    // return it without querying accounts again, even if the accounts change.
                    if (googleAccounts[0] != null && googleAccounts[0].length() > 0) {
                        hkey = hashKey(googleAccounts[0]);
                        final SharedPreferences.Editor edPrefs = prefs.edit();
                        edPrefs.putString("yos", hkey);
                        edPrefs.apply();
                        return hkey;
                    }
                }
            }
            // Empty is turned into null so callers see null both when nothing is stored and when
            // no account name was available.
            if (hkey.length() == 0)
                hkey = null;
        } catch (Exception e) {
            Logger.logException(e);
            hkey = null;
        }

        return hkey;
    }

    /**
     * Derives a 128-bit (16-byte) PBKDF2-HMAC-SHA1 key from the input with KeyMaterial.saltBytes
     * and 3000 iterations, so the same input always gives the same result. The encoded text then
     * has "#" turned into "pound" and "[", "]", "*", "?" and the file separator dropped, e.g.
     * "a#b/c" becomes "apoundbc".
     */
    public static String hashKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey hkey = pbkdf2.generateSecret(new PBEKeySpec(key.toCharArray(), KeyMaterial.saltBytes, 3000, 128));
        return Base64.encodeToString(hkey.getEncoded(), Base64.NO_WRAP).replace("#", "pound").replace("[", "").replace("]", "").replace("*", "").replace("?", "").replace(File.separator, "");
    }

    public static int getStoredCountryIndex() {
        // 70 days in milliseconds is 70*24*60*60*1000 = 6,048,000,000, above Integer.MAX_VALUE, so
        // the long literals keep the product from overflowing as int arithmetic would.
        int storedIndex = TimedPrefs.getIntIfFresh(LyricApp.instance, 70l * 24l * 60l * 60l * 1000l, "ucc");
        // A result of 0 counts as no fresh value; a detected index of 0 is not stored, so
        // detection runs again on the next call.
        if (storedIndex == 0) {
            int countryIndex = CountryDetector.getCountryIndex(LyricApp.instance);
            if (countryIndex != 0) {
                setStoredCountryIndex(countryIndex);
                return countryIndex;
            } else
                return 0;
        } else
            return storedIndex;
    }

    public static void setStoredCountryIndex(int countryIndex) {
        // Written through TimedPrefs so getStoredCountryIndex can judge it against its 70-day
        // window.
        TimedPrefs.putTimedInt(LyricApp.instance, "ucc", countryIndex);
    }

    public static boolean isLightTheme() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("lt", false);
    }

    public static boolean isCloudLinked() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("cl", false);
    }

    public static int getSelectedSearchTab() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getInt("sl", 0);
    }

    public static void setSelectedSearchTab(int position) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("sl", position);
        editor.apply();
    }

    public static void setLastPlayerPackage(String packageName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("lc", packageName);
        editor.apply();
    }

    public static String getLastPlayerPackage() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getString("lc", "");
    }

    public static void markSnShown() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("sn", true);
        editor.apply();
    }

    public static boolean isSnShown() {
        return PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).getBoolean("sn", false);
    }

    public static boolean isAbTestGroupA() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        // -1 marks a device that has not been assigned a group yet.
        int group = mPrefs.getInt("sv", -1);
        if (group == -1) {
            Random r = new Random();
            int[] values = {0, 1};
            // Picks 0 or 1 with equal chance; group 0 is group A.
            int value = values[r.nextInt(values.length)];
            final SharedPreferences.Editor edPrefs = mPrefs.edit();
            edPrefs.putInt("sv", value);
            // commit writes synchronously, so the chosen group is persisted before it is returned
            // and every later call sees the same group.
            edPrefs.commit();
            group = value;
        }

        return group == 0;
    }

    public static boolean needsKeyRefresh() {
        // For example, state "" with token "abc" gives false, state "kdl" with token "abc" gives
        // false, any other non-empty state gives true, and an empty token gives true whatever the
        // state.
        return (PurchaseManager.getSubscriptionState().length() > 0 && !"kdl".equals(PurchaseManager.getSubscriptionState())) ||
                getToken().length() == 0;
    }

    public static boolean isSpfFlagSet() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        return prefs.getBoolean("spf", false);
    }

    public static void setSpfFlag() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("spf", true);
        editor.apply();
    }

    public static void incrementSplashCount() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        // A missing counter reads as 0, so the first call stores 1.
        int value = prefs.getInt("splc", 0);
        value++;
        final SharedPreferences.Editor edPrefs = prefs.edit();
        edPrefs.putInt("splc", value);
        edPrefs.apply();
    }

    public static boolean isPfFlagSet() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        return prefs.getBoolean("pf", false);
    }

    public static void setPfFlag() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("pf", true);
        editor.apply();
    }

    public static boolean isLengthCheckEnabled() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        return sp.getBoolean("slen", true);
    }

    public static void disableLengthCheck() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("slen", false);
        editor.apply();
    }

    public static void recordFirstRunTime() {
        // A stored 0 doubles as never recorded; once a time is saved, later calls keep the first
        // one.
        if (getFirstRunTime() == 0) {
            long curTime = System.currentTimeMillis();
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
            final SharedPreferences.Editor editor = sp.edit();
            editor.putLong("it", curTime);
            editor.apply();
        }
    }

    public static long getFirstRunTime() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        return sp.getLong("it", 0);
    }

    private static void saveString(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(LyricApp.instance).edit().putString(key, value).apply();
    }

    public static String getPreferredLanguage() {
        // Goes through the cached instance and falls back to "en" when nothing is stored.
        return getPrefs().getString("aa", "en");
    }

    private static SharedPreferences getPrefs() {
        // Filled on first use, so LyricApp.instance must already be set by then.
        if (cachedPrefs == null)
            cachedPrefs = PreferenceManager.getDefaultSharedPreferences(LyricApp.instance);
        return cachedPrefs;
    }

    private static SharedPreferences.Editor getEditor() {
        // Each call returns a new editor, so every put/apply chain in the callers is its own
        // separate write.
        return getPrefs().edit();
    }

    public static void setFeatureFlag(String key, boolean value) {
        // The "ab" prefix keeps flag keys apart from the class's other keys, e.g. flag "x" is
        // stored as "abx"; getFeatureFlag adds the same prefix.
        key = "ab" + key;
        getEditor().putBoolean(key, value).apply();
        if (value) {
            // Setting any flag to true writes 3 to "ac", which equals the limit in
            // isPromptBelowLimit, so that method returns false from then on; setting a flag to
            // false leaves "ac" unchanged.
            getEditor().putInt("ac", 3).apply();

        }
    }

    public static void setPreferredLanguage(String language) {
        saveString("aa", language);
    }

    public static boolean getFeatureFlag(String key) {
        key = "ab" + key;
        return getPrefs().getBoolean(key, false);
    }

    public static long getTimestamp(String key) {
        // The "ad" prefix matches setTimestampNow; 0 comes back for a key that was never set.
        key = "ad" + key;
        return getPrefs().getLong(key, 0);
    }

    public static void setTimestampNow(String key) {
        key = "ad" + key;
        long now = System.currentTimeMillis();
        getEditor().putLong(key, now).apply();
    }

    public static boolean isPromptBelowLimit() {
        final int rateAndReviewDialogLimit = 3;
        // A missing "ac" reads as 0, so this is true until setFeatureFlag stores 3, the only write
        // to "ac" in this class.
        return getPrefs().getInt("ac", 0) < rateAndReviewDialogLimit;
    }
}
