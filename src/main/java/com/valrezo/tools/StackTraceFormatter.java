/*
 * Prints a throwable's stack trace into an in-memory writer and returns the text as a String.
 */
package com.valrezo.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceFormatter {
    /**
     * The full trace as printStackTrace writes it, causes included.
     */
    public static String format(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
