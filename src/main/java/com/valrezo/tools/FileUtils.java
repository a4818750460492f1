/*
 * Helpers for files on disk: the cache subfolder used for sharing, and a byte-for-byte copy.
 */
package com.valrezo.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    /**
     * The "share" folder in the cache directory, which the app's FileProvider serves; null when
     * there is no cache directory.
     */
    public static File getShareDirectory(Context context) {
        File cacheDir = context.getCacheDir();
        // Only the File object is made here; the folder itself is not created.
        return cacheDir != null ? new File(cacheDir, "share") : null;
    }

    /**
     * Copies the file at from to to, replacing it and creating its missing parent folders.
     */
    public static void copyFile(Context context, StorageSettings.Settings settings, String from, String to) throws IOException {
        File target = new File(to);
        // mkdirs returns false when the folders already exist, and the result is not checked.
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The loop copies in 8 KB blocks and stops at end of stream, where read returns
                // -1.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Each stream is closed in its own finally, so the input closes even when opening
                // the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
