/*
 * Stores ints together with their write time, so readers can ignore values older than a given age.
 * Each key has a companion key, formed by appending "tmp", that holds the write time in
 * milliseconds. Reads check PreferenceStore's in-memory string cache before the underlying
 * preferences, and writes update both and enqueue each edit on the store's shared writer.
 */
package com.valrezo.tools;

import android.content.Context;

public final class TimedPrefs {
    private static PreferenceStore store;

    public static int getIntIfFresh(Context context, long maxAgeMs, String key) {
        String timeKey = key + "tmp";
        ensureInit(context);
        PreferenceStore timeStore = TimedPrefs.store;
        // Reads the cached string first and falls back to the stored long, which defaults to 0.
        long time = timeStore.cache.get(timeKey) == null ? timeStore.prefs.getLong(timeKey, 0) : Long.valueOf(timeStore.cache.get(timeKey));
        // Example: written at 1000 with maxAgeMs 500, it stays fresh while now is below 1500.
        boolean fresh = time == 0 || (time + maxAgeMs) > System.currentTimeMillis();
        // A missing timestamp (0) also counts as fresh, returning the stored int or 0.
        if (fresh) {
            ensureInit(context);
            PreferenceStore valueStore = TimedPrefs.store;
            if (valueStore.cache.get(key) == null) {
                return valueStore.prefs.getInt(key, 0);
            } else {
                return Integer.valueOf(valueStore.cache.get(key));
            }
        } else {
            // A stale value reads as 0, the same as a stored 0.
            return 0;
        }
    }

    public static void putTimedInt(Context context, String key, int value) {
        String timeKey = key + "tmp";
        long time = System.currentTimeMillis();
        ensureInit(context);
        PreferenceStore timeStore = TimedPrefs.store;
        // The timestamp is written before the value, and both edits share the same editor and
        // cache map.
        timeStore.cache.put(timeKey, String.valueOf(time));
        timeStore.editor.putLong(timeKey, time);
        PreferenceStore.PendingEdit timeEdit = new PreferenceStore.PendingEdit();
        timeEdit.editor = timeStore.editor;
        timeEdit.pending = timeStore.cache;
        PreferenceStore.writer.enqueue(timeEdit);
        ensureInit(context);
        PreferenceStore valueStore = TimedPrefs.store;
        valueStore.cache.put(key, String.valueOf(value));
        valueStore.editor.putInt(key, value);
        PreferenceStore.PendingEdit valueEdit = new PreferenceStore.PendingEdit();
        valueEdit.editor = valueStore.editor;
        valueEdit.pending = valueStore.cache;
        PreferenceStore.writer.enqueue(valueEdit);
    }

    private static void ensureInit(Context context) {
        // The store is fetched once and reused for every later Context.
        if (TimedPrefs.store == null) {
            TimedPrefs.store = PreferenceStore.getInstance(context);
        }
    }
}
