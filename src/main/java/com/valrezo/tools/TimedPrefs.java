package com.valrezo.tools;

import android.content.Context;

public final class TimedPrefs {
    private static PreferenceStore store;

    /**
     * The write time lives under key+"tmp"; a time of 0 counts as fresh. Stale values read as 0,
     * so 0 cannot tell stale from stored 0.
     */
    public static int getIntIfFresh(Context context, long expire, String key) {
        boolean fresh;
        String tmpKey = key + "tmp";
        ensureInit(context);
        PreferenceStore timeStore = TimedPrefs.store;
        long time = timeStore.cache.get(tmpKey) == null ? timeStore.prefs.getLong(tmpKey, 0) : Long.valueOf(timeStore.cache.get(tmpKey));
        // Example: written at 1000 with expire 500, it stays fresh while now is below 1500.
        if (time == 0 || (time + expire) > System.currentTimeMillis()) {
            fresh = true;
        } else {
            fresh = false;
        }
        if (fresh) {
            ensureInit(context);
            PreferenceStore valueStore = TimedPrefs.store;
            if (valueStore.cache.get(key) == null) {
                return valueStore.prefs.getInt(key, 0);
            } else {
                return Integer.valueOf(valueStore.cache.get(key));
            }
        } else {
            return 0;
        }
    }

    /**
     * The timestamp is queued before the value, as two separate pending edits sharing one cache
     * and editor.
     */
    public static void putTimedInt(Context context, String key, int value) {
        String tmpKey = key + "tmp";
        long time = System.currentTimeMillis();
        ensureInit(context);
        PreferenceStore timeStore = TimedPrefs.store;
        timeStore.cache.put(tmpKey, String.valueOf(time));
        timeStore.editor.putLong(tmpKey, time);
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
        if (TimedPrefs.store == null) {
            TimedPrefs.store = PreferenceStore.getInstance(context);
        }
    }
}
