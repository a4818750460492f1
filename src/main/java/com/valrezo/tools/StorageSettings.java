/*
 * load always returns a new, fieldless Settings, so every caller gets identical empty options
 * whatever Context it passes.
 */
package com.valrezo.tools;

import android.content.Context;

/**
 * Options for FileUtils.copyFile. The log copy for the support mail needs none beyond a plain
 * byte copy, so Settings holds nothing yet.
 */
public final class StorageSettings {
    public static final class Settings {
    }

    public static Settings load(Context context) {
        return new Settings();
    }
}
