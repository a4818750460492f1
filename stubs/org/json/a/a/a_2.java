package org.json.a.a;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

// Adapter over json-simple: the shrunk name of JSONParser; arrays and objects come back as
// org.json.a.a_2 and org.json.a.c, as the callers cast them.
public class a_2 {
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        public Map createObjectContainer() {
            return new org.json.a.c();
        }

        public List creatArrayContainer() {
            return new org.json.a.a_2();
        }
    };

    public Object a(String json) throws b {
        try {
            return new JSONParser().parse(json, CONTAINERS);
        } catch (ParseException e) {
            throw new b(e);
        }
    }
}
