/*
 * Answers questions about the device's external storage. isRemovable and isEmulated treat levels
 * below 9 as removable and not emulated, and otherwise ask Environment. hasPhoneStorage probes the
 * media provider once and caches the answer. isMounted compares the external storage state. The
 * class also holds fixed lists of directory paths and folder names.
 */
package com.valrezo.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public final class StorageUtils {

    /**
     * Build.VERSION.SDK is the level as a string, parsed here to a Float once at class load. For
     * example, "8" becomes 8.0, and the checks below compare it with 9.0.
     */
    public static final Float sdkVersion = Float.valueOf(android.os.Build.VERSION.SDK);
    public static final Uri playlistsUri = Uri.parse("content://media/external/audio/" + "music_playlists/");
    public static final File externalStorageDir = android.os.Environment.getExternalStorageDirectory();

    private static final File emmcDirs[] = {
        new File("/mnt/emmc"),
        new File("/emmc"),
        new File("/media")
    };

    private static Boolean removableCache = null;

    public static boolean isRemovable() {
        // Below level 9, storage always counts as removable and Environment is not asked.
        if (sdkVersion < 9.0f) {
            return true;
        } else {
            return Environment.isExternalStorageRemovable();
        }

    }

    private static Boolean phoneStorageCache = null;

    public static synchronized boolean hasPhoneStorage(Context c) {
        if (phoneStorageCache == null) {
            try {
                // Set to false first, so a null cursor or a thrown exception leaves a cached false
                // and the probe never runs again.
                phoneStorageCache = false;
                // probe for a separate "phoneStorage" media volume
                final Uri phoneUri = MediaStore.Audio.Media.getContentUri("phoneStorage");
                // Any non-null cursor counts as present. It is closed in finally even though no
                // rows are read.
                final Cursor phoneCR = c.getContentResolver().query(phoneUri, null, null, null, null);
                if (phoneCR != null) {
                    try {
                        phoneStorageCache = true;
                    } finally {
                        phoneCR.close();
                    }
                }
            } catch (Exception e) {
            }
        }
        return phoneStorageCache;
    }

    private static Boolean emulatedCache = null;

    public static boolean isEmulated() {
        final boolean emulated;
        if (sdkVersion < 9.0f) {
            emulated = false;
        } else {
            // Not cached: each call asks Environment again.
            emulated = Environment.isExternalStorageEmulated();
        }
        return emulated;
    }

    public final static String sdCardNames[] = {"sd", "external_sd", "sdcard", "_ExternalSD", "sdcard-disk0", "sdcard2",
        "extra_sd", "ext_sd", "external/sdcard", "extStorages/SdCard"
    };

    public static final File removableSdDirs[] = {
        new File("/mnt/sdcard-ext"),
        new File("/mnt/sdcard1"),
        new File("/mnt/sdcard2"),
        new File("/mnt/Removable/MicroSD"),
        new File("/mnt/Removable/SD"),
        new File("/mnt/external_sd"),
        new File("/mnt/external"),
        new File("/mnt/external1"),
        new File("/mnt/storage"),
        new File("/mnt/extsd"),
        new File("/sdcard-ext"),
        new File("/sdcard2"),
        new File("/Removable/MicroSD"),
        new File("/Removable/SD"),
        new File("/external_sd"),
        new File("/mnt/extSdCard"),
        new File("/mnt/nand"),
        new File("/mnt/external_sdcard")
    };

    private static File cachedRoot = null;

    private static File cachedSdCardDir = null;

    private static File cachedRemovableDir = null;

    private static Boolean sdCardCache = null;

    private static final String mediaFolderNames[] = {"DCIM", "100Media", "IMPORTED"};

    /**
     * Synchronized on the class, like hasPhoneStorage.
     */
    public static synchronized boolean isMounted() {
        // A read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static Boolean mountedCache = null;
}
