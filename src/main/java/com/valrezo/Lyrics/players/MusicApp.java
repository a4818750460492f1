/*
 * Abstract description of a music player app: its package, how to send it a media key, and the
 * values used to show, group and order it. The kind constants group players, and LyricsManager
 * raises a lyrics notification only for ADVANCED. Subclasses get two helpers: resolveLabel finds
 * the launcher label for the package, and loadIcon gets its icon through UiHelper.
 */
package com.valrezo.Lyrics.players;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.crashlytics.android.Crashlytics;
import com.valrezo.Lyrics.UiHelper;

import java.util.Iterator;
import java.util.List;

public abstract class MusicApp
{
    /**
     * Plain int constants; getAllKinds hands out a clone, so callers cannot change kindValues.
     */
    public static final class MusicAppKind
    {

        public static final int BASIC = 1;
        public static final int ADVANCED = 2;
        public static final int THIRD_PARTY = 3;
        public static final int FULL = 4;
        private static final int[] kindValues = {
            BASIC, ADVANCED, THIRD_PARTY, FULL
        };

        public static int[] getAllKinds()
        {
            return kindValues.clone();
        }

        protected MusicAppKind() {
        }
    }

    public abstract String getPackageName();

    public abstract String getLabel(Context context);

    public abstract void sendKey(Context context, int keyCode);

    public abstract Drawable getIcon(Context context);

    public abstract boolean supportsTrackInfo();

    public abstract boolean supportsNowPlaying();

    public abstract String getInstructionsUrl();

    // Looks up the launcher label of this player's package, falling back to the display name.
    protected final String resolveLabel(Context context)
    {
        String label = null;
        try
        {
            PackageManager packagemanager = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Queries every launcher activity and takes the label of the first whose package
            // matches, so a package with several launcher activities gets the first one's label.
            List<ResolveInfo> list = packagemanager.queryIntentActivities(intent, 0);
            String targetPackage = getPackageName();
            if(list != null && list.size() > 0) {
                Iterator<ResolveInfo> iterator = list.iterator();
                while(iterator.hasNext()) {
                    ResolveInfo resolveinfo = iterator.next();
                    if(resolveinfo.activityInfo.packageName.equals(targetPackage)) {
                        // loadLabel returns a CharSequence. If it is not a String, the cast throws
                        // and the catch below falls back to the display name.
                        label = (String)resolveinfo.loadLabel(packagemanager);
                        break;
                    }
                }
            }
        }
        catch(Exception exception)
        {
            try
            {
                // The report is guarded as well, so a failure while logging cannot escape
                // resolveLabel.
                Crashlytics.logException(exception);
            }
            catch(Throwable throwable)
            {}
            label = null;
        }
        // The fallback is whatever getDisplayName returns, which is "" or null for some players,
        // such as SonyEricssonPlayer.
        return label == null ? getDisplayName() : label;
    }

    public final Drawable loadIcon(Context context)
    {
        // Not cached here; ComponentPlayer caches the result per instance.
        return UiHelper.getAppIcon(getPackageName(), context, false);
    }

    public abstract boolean isServiceBased();

    /**
     * Returns one of the MusicAppKind values.
     */
    public abstract int getKind();

    public abstract int getSupportLevel();

    public abstract int getSortOrder();

    public abstract boolean isRestricted();

    public abstract String getDisplayName();

    public abstract boolean supportsMediaButton();
}
