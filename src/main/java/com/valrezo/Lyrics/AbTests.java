/*
 * Maps the stored A/B flag to the group letter; any value other than group A reports "B".
 */
package com.valrezo.Lyrics;

final class AbTests {
    /**
     * The user's A/B test group, "A" or "B", as the start-up event reports it.
     */
    static String getAbTestGroup() {
        return LyricPrefs.isAbTestGroupA() ? "A" : "B";
    }
}
