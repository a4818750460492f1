/*
 * One global switch, false by default, that any code may read or change.
 */
package com.valrezo.tools;

public final class DebugFlags {
    public static boolean enabled = false;
}
