/*
 * Wraps one SwitchPreference created with the given context. Each setter forwards straight to it,
 * and build hands back that same instance rather than a copy, so setters called after build still
 * change the returned preference and repeated builds return one object.
 */
package com.valrezo.tools.ui;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;

/**
 * Builds one settings switch. A persistent switch stores its state under its key in the default
 * shared preferences.
 */
public final class PreferenceItemBuilder {
    private final SwitchPreference preference;

    public PreferenceItemBuilder(Context context) {
        preference = new SwitchPreference(context);
    }

    public void setKey(String key) {
        preference.setKey(key);
    }

    public void setTitle(String title) {
        preference.setTitle(title);
    }

    public void setSummary(String summary) {
        preference.setSummary(summary);
    }

    /**
     * With persistence off, the switch keeps its state only in memory and writes nothing under its
     * key.
     */
    public void setPersistent(boolean persistent) {
        preference.setPersistent(persistent);
    }

    /**
     * The state shown while nothing is stored under the key; it must match the default the app
     * reads the key with.
     */
    public void setDefaultValue(boolean value) {
        preference.setDefaultValue(value);
    }

    public void setOnChangeListener(Preference.OnPreferenceChangeListener listener) {
        preference.setOnPreferenceChangeListener(listener);
    }

    public Preference build() {
        return preference;
    }
}
