/*
 * Settings screen built in code: each resume creates a new PreferenceScreen, fills it through
 * buildPreferenceScreen and installs it, so every label is read again from LocalizedStrings. The
 * entries are a support e-mail with device info and a shared copy of the log file, a
 * cache-clearing trigger, a light theme switch, several toggles, an account chooser and two
 * browser links. Entries with keys store their values, and some handlers act on a change: a theme
 * change restarts the screen and an account change resets billing. onPause calls
 * UiHelper.resetState, and onStart and onStop pair LyricApp acquire and release.
 */
package com.valrezo.Lyrics;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;

import com.valrezo.tools.AccountUtils;
import com.valrezo.tools.FileUtils;
import com.valrezo.tools.LocalizedStrings;
import com.valrezo.tools.Logger;
import com.valrezo.tools.ScreenUtils;
import com.valrezo.tools.StorageSettings;
import com.valrezo.tools.ui.PreferenceItemBuilder;
import com.lyrics.on.android.R;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivitySettings extends PreferenceActivity
{

    static final String[] platformNames = new String[] { "Android", "iOS", "Windows", "Blackberry" };

    static boolean enabled = true;

    public static void start(Activity context)
    {
        try
        {
            UiHelper.startActivityWithTransition(context, new Intent(context,
                    ActivitySettings.class));
        }
        catch (NullPointerException npe)
        {
            // ignore
        }
    }

    private int summaryColor = Color.parseColor("#757575");

    private boolean lightTheme;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate to affect the window. lightTheme records the
        // choice for onResume.
        if (LyricPrefs.isLightTheme())
        {
            this.setTheme(R.style.Theme_LyricLight);
            lightTheme = true;
        }
        super.onCreate(savedInstanceState);

        this.setTitle(LocalizedStrings.getString("settings", R.string.settings));

        // Enables the home button, which onOptionsItemSelected maps to finish.
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Restart when the light theme setting no longer matches the theme chosen in onCreate.
        if (LyricPrefs.isLightTheme() != lightTheme)
        {
            UiHelper.restartActivity(this);
        }

        // A new screen on each resume replaces the previous one, so preference objects are never
        // reused between resumes.
        PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(this);
        buildPreferenceScreen(prefScreen);

        setPreferenceScreen(prefScreen);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        UiHelper.resetState();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LyricApp.acquire();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LyricApp.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        switch (item.getItemId())
        {

            case android.R.id.home:
                this.finish();
                break;
            default:
                // Any other item goes to PreferenceActivity's own handling, and its result is
                // returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Adds entries to parent in display order. The keys on stored entries (lt, pp, nn, ss, yos)
     * are the names their values are saved under, so changing a key leaves earlier saved values
     * behind.
     */
    private void buildPreferenceScreen(PreferenceScreen parent)
    {
        // Add support link
        PreferenceScreen supportScreen = getPreferenceManager().createPreferenceScreen(this);
        supportScreen.setTitle(LocalizedStrings.getString("support_with_log",
                R.string.support_with_log));
        supportScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // The mail intent is built on each click. ACTION_SEND with an HTML type lets the
                // user pick any app that handles it.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "support@mail.example" });
                // The version name is appended when the package info can be read. Otherwise the
                // subject ends after the prefix and the exception is logged.
                String subject = "Lyrics On Android Ver. ";
                try
                {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    subject = "Lyrics On Android Ver.  " + pInfo.versionName;
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Lyrics On Android - "
                        + getDeviceInfo());
                try
                {
                    // Grab and attach existing Log file
                    File log = Logger.getLogFile(ActivitySettings.this);
                    // With no log file, or no share directory, the mail is sent without an
                    // attachment.
                    if (log.exists())
                    {
                        File logDir = FileUtils
                                .getShareDirectory(ActivitySettings.this);
                        if (logDir != null)
                        {
                            final File logCopy = new File(logDir.getAbsolutePath()
                                    + File.separator + "log.txt");
                            // The copy is written to logCopy and shared through FileProvider.
                            // The authority is the package name plus ".provider" and has to match
                            // the provider declared for the app.
                            StorageSettings.Settings settings = StorageSettings.load(ActivitySettings.this);
                            FileUtils.copyFile(ActivitySettings.this, settings,
                                    log.getAbsolutePath(), logCopy.getAbsolutePath());
                            Uri uri = FileProvider.getUriForFile(ActivitySettings.this,
                                    getApplicationContext().getPackageName()
                                            + ".provider", logCopy);

                            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                        }
                    }
                }
                catch (IOException e)
                {
                    // An IOException can only come before EXTRA_STREAM is set. It is logged, and
                    // the mail still opens without an attachment.
                    Logger.logException(e);
                }
                startActivity(emailIntent);
                return true;
            }
        });
        parent.addPreference(supportScreen);

        PreferenceItemBuilder cleanLyricsPref = new PreferenceItemBuilder(this);
        cleanLyricsPref.setKey("cl");
        cleanLyricsPref.setTitle(LocalizedStrings.getString("clean_lyrics", R.string.clean_lyrics));
        cleanLyricsPref.setSummary(LocalizedStrings.getString("clean_lyrics_message",
                R.string.clean_lyrics_message));
        // Not stored, so the item acts as a trigger: each change clears the cache through
        // trimCache(true).
        cleanLyricsPref.setPersistent(false);
        cleanLyricsPref.setOnChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                LyricProvider.trimCache(true);
                return true;
            }
        });

        parent.addPreference(cleanLyricsPref.build());

        // Themes
        PreferenceItemBuilder themeSwitcher = new PreferenceItemBuilder(this);
        themeSwitcher.setKey("lt");
        themeSwitcher.setTitle(LocalizedStrings.getString("light_theme_title",
                R.string.light_theme_title));
        themeSwitcher.setSummary(LocalizedStrings.getString("light_theme_message",
                R.string.light_theme_message));
        // Persisted under "lt". A change restarts the screen, and the restarted activity picks its
        // theme again from LyricPrefs.isLightTheme().
        themeSwitcher.setPersistent(true);
        themeSwitcher.setOnChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                UiHelper.restartActivity(ActivitySettings.this);

                return true;
            }
        });
        parent.addPreference(themeSwitcher.build());

        if (!ScreenUtils.isMarshmallowOrNewer())
        {
            // The personal pictures toggle is added only when ScreenUtils reports a platform older
            // than Marshmallow. It defaults to true.
            PreferenceItemBuilder personalPicturesPreference = new PreferenceItemBuilder(this);
            personalPicturesPreference.setKey("pp");
            personalPicturesPreference.setTitle(LocalizedStrings.getString("personal_pictures_t",
                    R.string.personal_pictures_t));
            personalPicturesPreference.setSummary(LocalizedStrings.getString("personal_pictures_m",
                    R.string.personal_pictures_m));
            personalPicturesPreference.setPersistent(true);
            personalPicturesPreference.setDefaultValue(true);
            parent.addPreference(personalPicturesPreference.build());
        }

        PreferenceItemBuilder disableNotificationsPreference = new PreferenceItemBuilder(this);
        disableNotificationsPreference.setKey("nn");
        disableNotificationsPreference.setTitle(LocalizedStrings.getString(
                "turn_off_notifications_title", R.string.turn_off_notifications_title));
        disableNotificationsPreference.setSummary(LocalizedStrings.getString(
                "turn_off_notifications_message", R.string.turn_off_notifications_message));
        disableNotificationsPreference.setPersistent(true);
        // Defaults to true. The change listener accepts every value and does nothing else.
        disableNotificationsPreference.setDefaultValue(true);
        disableNotificationsPreference
                .setOnChangeListener(new Preference.OnPreferenceChangeListener()
                {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {

                        return true;
                    }
                });

        parent.addPreference(disableNotificationsPreference.build());

        // The account chooser is left out when the store flag is set or when there is at most one
        // account, since there is nothing to switch between.
        if (!LyricPrefs.isAmazonStore)
        {
            String[] items = AccountUtils.getGoogleAccountNames(this);
            if (items.length > 1)
            {
                ListPreference yourOnStuffListPref = new ListPreference(this);

                yourOnStuffListPref.setEntries(items);
                // Each entry value is the hashed account name at the same index, so picking an
                // account stores its hash rather than its name.
                String[] keys = new String[items.length];

                // Example: two accounts a and b give entries [a, b] and values [hashKey(a),
                // hashKey(b)].
                for (int i = 0; i < items.length; i++)
                {
                    try
                    {
                        keys[i] = LyricPrefs.hashKey(items[i]);
                    }
                    catch (NoSuchAlgorithmException e)
                    {
                        Logger.logException(e);
                    }
                    catch (InvalidKeySpecException e)
                    {
                        Logger.logException(e);
                    }
                }

                yourOnStuffListPref.setEntryValues(keys);
                yourOnStuffListPref.setDialogTitle(LocalizedStrings.getString("select_account",
                        R.string.select_account));
                yourOnStuffListPref.setKey("yos");
                yourOnStuffListPref.setTitle(LocalizedStrings.getString("switch_accounts",
                        R.string.switch_accounts));
                yourOnStuffListPref.setSummary(LocalizedStrings.getString("switch_accounts_message",
                        R.string.switch_accounts_message));
                yourOnStuffListPref
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                        {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                    final Object newValue)
                            {
                                // Any account change disposes the billing helper and initialises
                                // billing again, both with true. The new value itself is not read
                                // here.
                                PurchaseManager.disposeHelper(true);
                                PurchaseManager.initBilling(true);

                                return true;
                            }
                        });

                parent.addPreference(yourOnStuffListPref);
            }
        }
        PreferenceItemBuilder usageStatsPref = new PreferenceItemBuilder(this);
        usageStatsPref.setKey("ss");
        usageStatsPref.setPersistent(true);
        // Defaults to true. With no change listener, a change is only stored.
        usageStatsPref.setDefaultValue(true);
        usageStatsPref.setTitle(LocalizedStrings.getString("disable_annon_usage_title",
                R.string.disable_annon_usage_title));
        usageStatsPref.setSummary(LocalizedStrings.getString("disable_annon_usage_message",
                R.string.disable_annon_usage_message));
        parent.addPreference(usageStatsPref.build());

        PreferenceScreen eulaScreen = getPreferenceManager().createPreferenceScreen(this);
        eulaScreen.setTitle(LocalizedStrings.getString("eula", R.string.eula));
        eulaScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://www.site.example/eula/"));
                ActivitySettings.this.startActivity(browserIntent);
                return true;
            }
        });
        parent.addPreference(eulaScreen);

        PreferenceScreen openSourceScreen = getPreferenceManager().createPreferenceScreen(this);
        openSourceScreen.setTitle(LocalizedStrings.getString("opensourcetitle", R.string.opensourcetitle));
        openSourceScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri
                        .parse("http://www.site.example/open-source-licenses/"));
                // When no app can handle the link, ActivityNotFoundException is caught and the
                // click still counts as handled.
                try
                {
                ActivitySettings.this.startActivity(browserIntent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    //ignore
                }
                return true;
            }
        });
        parent.addPreference(openSourceScreen);

    }

    /**
     * Builds the text that the support mail appends to its body. Example: model M1, device m1,
     * maker Acme and release 9 give "\n\nDevice: M1 (M1) by Acme on Android 9", with a suffix
     * added when the store flag is set.
     */
    public static String getDeviceInfo()
    {
        String androidRelease = Build.VERSION.RELEASE;
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nDevice: ");
        sb.append(Build.MODEL);
        sb.append(" (");
        sb.append(Build.DEVICE.toUpperCase());
        sb.append(") by ");
        sb.append(Build.MANUFACTURER);
        sb.append(" on Android ");
        sb.append(androidRelease);
        if (LyricPrefs.isAmazonStore)
            sb.append(" from Amazon");
        return sb.toString();
    }
}
