package org.json.a.a;

// Adapter over json-simple: the shrunk name of ParseException, carrying json-simple's own.
public class b extends Exception {
    public b(Throwable cause) {
        super(cause);
    }
}
