package org.json.a;

import org.json.simple.JSONAware;

// Adapter over json-simple: the shrunk name of JSONAware, whose toJSONString is a().
public interface b extends JSONAware {
    String a();

    default String toJSONString() {
        return a();
    }
}
