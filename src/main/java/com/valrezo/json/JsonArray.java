package com.valrezo.json;

public final class JsonArray implements org.json.a.b {
    public org.json.a.a_2 array;

    public JsonArray(String json) throws org.json.a.a.b {
        // The parse result is cast to an array type, so top-level JSON of another kind throws
        // ClassCastException.
        array = (org.json.a.a_2) new org.json.a.a.a_2().a(json);
    }

    public JsonArray() {
        array = new org.json.a.a_2();
    }

    public JsonArray(int capacity) {
        array = new org.json.a.a_2(capacity);
    }

    public final String getString(int i) {
        // Non-string elements come back as their toString() text, a JSON null as null.
        Object o = array.get(i);
        if (o instanceof String) {
            return (String) o;
        }
        return o != null ? o.toString() : null;
    }

    @Override
    public final String toString() {
        return org.json.a.a_2.a(array);
    }

    public final void addItem(Object value) {
        array.add(value);
    }

    @Override
    public final String a() {
        return toString();
    }
}
