package org.json.a;

import java.util.Map;

import org.json.simple.JSONObject;

// Adapter over json-simple: the shrunk name of JSONObject.
public class c extends JSONObject {
    public static String a(Map map) {
        return JSONObject.toJSONString(map);
    }
}
