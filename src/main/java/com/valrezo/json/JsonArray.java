/*
 * Wraps a json-simple JSONArray, either parsed from text or built empty, and serializes it back to
 * JSON text through toString and toJSONString.
 */
package com.valrezo.json;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class JsonArray implements JSONAware {
    public JSONArray array;

    public JsonArray(String json) throws ParseException {
        // The parse result is cast, so text whose top level is not an array throws
        // ClassCastException, and malformed text throws ParseException.
        array = (JSONArray) new JSONParser().parse(json);
    }

    public JsonArray() {
        array = new JSONArray();
    }

    public JsonArray(int capacity) {
        array = new JSONArray();
        // Only presizes the backing list; the array still starts with zero elements.
        array.ensureCapacity(capacity);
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
        return JSONArray.toJSONString(array);
    }

    public final void addItem(Object value) {
        array.add(value);
    }

    @Override
    public final String toJSONString() {
        // Goes through toString so both paths yield the same JSON text, which lets a JsonArray be
        // written inside other json-simple values that call toJSONString.
        return toString();
    }
}
