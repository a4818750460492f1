/*
 * Wraps a json-simple JSONObject and reads its values as strings. Every constructor leaves a
 * non-null object: a null parse result or a null argument becomes an empty JSONObject.
 */
package com.valrezo.json;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class JsonObject {

    JSONObject object;

    public JsonObject(String json) throws ParseException {
        // Parsing the text null yields null, which the check below replaces. A non-object top
        // level throws ClassCastException on the cast.
        object = (JSONObject) new JSONParser().parse(json);
        if (object == null) {
            object = new JSONObject();
        }
    }

    public JsonObject(JSONObject o) throws ParseException {
        object = o;
        if (object == null) {
            object = new JSONObject();
        }
    }

    public JsonObject() {
        object = new JSONObject();
    }

    public final String getString(String key) {
        Object o = object.get(key);
        if (o instanceof String) {
            return (String) o;
        }

        if (o == null) {
            return null;
        }

        // Non-string values, such as numbers or nested objects, come back as their toString text.
        return o.toString();
    }

    @Override
    public final String toString() {
        return JSONObject.toJSONString(object);
    }
}
