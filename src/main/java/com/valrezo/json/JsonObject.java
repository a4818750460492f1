package com.valrezo.json;

import org.json.a.c;

public final class JsonObject {

    c object;

    public JsonObject(String json) throws org.json.a.a.b {
        object = (c) new org.json.a.a.a_2().a(json);
        // A null parse result is replaced by an empty object, so object is never null after
        // construction.
        if (object == null) {
            object = new c();
        }
    }

    public JsonObject(c o) throws org.json.a.a.b {
        object = o;
        if (object == null) {
            object = new c();
        }
    }

    public JsonObject() {
        object = new c();
    }

    public final String getString(String i) {
        Object o = object.get(i);
        // A null value gives null. Other non-string values come back as their toString() text.
        if (o instanceof String) {
            return (String) o;
        }

        if (o == null) {
            return null;
        }

        return o.toString();
    }

    @Override
    public final String toString() {
        return c.a(object);
    }
}
