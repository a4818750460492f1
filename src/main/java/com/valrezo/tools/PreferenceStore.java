/*
 * Hands out one cached wrapper around the default SharedPreferences and an editor created for it.
 * It also holds a queue worker that commits pending edits. getInstance keys instances by the name
 * shared, creating the store on the first call and returning the stored one afterwards.
 * EditorWriter receives PendingEdit items, each pairing an editor with a map of pending values.
 */
package com.valrezo.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Provides access to default SharedPreferences with an extra caching layer */
public final class PreferenceStore {

    private static final Map<String, PreferenceStore> instances = new HashMap<String, PreferenceStore>();

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /** Returns the default preference store, or null when no context is given */
    public static PreferenceStore getInstance(Context ctx) {

        // get a default preference store
        final String name = "shared";
        // A null context yields null rather than a store, so callers must check for it.
        if (ctx == null) {
            return null;
        }
        if (!instances.containsKey(name)) {
            final PreferenceStore created = new PreferenceStore(ctx, name);
            // could be race condition
            if (instances.containsKey(name)) {
                final PreferenceStore existing = instances.get(name);
                if (existing != null) {
                    return existing;
                }
                return created;
            }
            instances.put(name, created);

            return created;
        }
        return instances.get(name);
    }

    // Asynchronous writer
    static final EditorWriter writer = new EditorWriter();

    // Cached preference values
    final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    private PreferenceStore(Context ctx, String name) {
        // prefs is always null in a new object, so the name test always runs. Any name other than
        // shared opens a private preferences file of that name.
        if (prefs == null) {
            if (name.equals("shared")) {
                // default preference store
                this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            } else {
                // specific file
                this.prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
            }
            // One editor is created per store and kept for its lifetime.
            this.editor = prefs.edit();
        }
    }

    static final class PendingEdit {
        SharedPreferences.Editor editor;
        Map<String, String> pending;
    }

    // Commits queued edits, pausing around each commit
    static final class EditorWriter extends QueueWorker {
        @Override
        protected final void process(Object item) {
            final PendingEdit edit = (PendingEdit) item;
            try {
                // Waits 5 ms, clears the pending map, commits, then sleeps 500 ms, so each item
                // holds the worker for over half a second. Any exception, including an interrupted
                // sleep, is logged and the item is dropped.
                Thread.sleep(5L);
                if (edit.pending != null) {
                    edit.pending.clear();
                }
                edit.editor.commit();
                Thread.sleep(500L);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }
}
