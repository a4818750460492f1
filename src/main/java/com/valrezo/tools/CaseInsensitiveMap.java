/*
 * Stores String keys case-insensitively. Each put writes the value twice: under the exact key into
 * exactKeys, and under the key lowercased with Locale.US into the inherited HashMap. Lookups try
 * the exact key first and fall back to the lowercased one. remove and clear keep both maps in
 * step.
 */
package com.valrezo.tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/** Map using lowercased keys to provide case-insensitive string keys */
@SuppressWarnings("serial")
public final class CaseInsensitiveMap<E> extends HashMap {

    private final HashMap<String, E> exactKeys = new HashMap<String, E>();

    @Override
    public final Object put(Object key, Object val) {
        // Because of the casts, a non-String key throws ClassCastException. A null key stores
        // nothing and returns null.
        return putEntry((String) key, (E) val);
    }

    public final E putEntry(String key, E val) {
        if (key != null) {
            exactKeys.put(key, val);
            // Returns the value previously stored under the lowercased key. Example:
            // putEntry("Foo",1) then putEntry("FOO",2) leaves foo=2 in the inherited map and
            // Foo=1, FOO=2 in exactKeys. getEntry("Foo") then returns 1, and getEntry("fOO")
            // returns 2.
            return (E) super.put(key.toLowerCase(Locale.US), val);
        }
        return null;
    }

    public final E getEntry(String key) {
        if (key != null) {
            E got = exactKeys.get(key);
            if (got == null) {
                got = (E) super.get(key.toLowerCase(Locale.US));
            }
            return got;
        }
        return null;
    }

    @Override
    public final E get(Object key) {
        if (key instanceof String) {
            return getEntry((String) key);
        }
        return null;
    }

    public final boolean hasKey(String key) {
        if (key != null) {
            boolean hasKey = exactKeys.containsKey(key);
            if (!hasKey) {
                hasKey = super.containsKey(key.toLowerCase(Locale.US));
            }
            return hasKey;
        }
        return false;
    }

    /**
     * Non-String keys are reported as absent.
     */
    public final boolean containsKey(Object key) {
        if (key instanceof String) {
            return hasKey((String) key);
        }
        return false;
    }

    public final E removeEntry(String key) {
        if (key != null) {
            // Every exact-case key of this lowercased key goes with it.
            Iterator<String> exact = exactKeys.keySet().iterator();
            while (exact.hasNext()) {
                if (exact.next().toLowerCase(Locale.US).equals(key.toLowerCase(Locale.US))) {
                    exact.remove();
                }
            }
            return (E) super.remove(key.toLowerCase(Locale.US));
        }
        return null;
    }

    @Override
    public final E remove(Object key) {
        if (key instanceof String) {
            return removeEntry((String) key);
        }
        return null;
    }

    @Override
    public final void clear() {
        exactKeys.clear();
        super.clear();
    }
}
