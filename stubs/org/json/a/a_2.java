package org.json.a;

import java.util.List;

import org.json.simple.JSONArray;

// Adapter over json-simple: the shrunk name of JSONArray.
public class a_2 extends JSONArray {
    public a_2() {
    }

    public a_2(int capacity) {
        ensureCapacity(capacity);
    }

    public static String a(List list) {
        return JSONArray.toJSONString(list);
    }
}
