package com.valrezo.tools;

/** Polling settings used by Stopwatch.waitUntil */
public final class PollConfig {
    /**
     * With the defaults, waitUntil runs up to 300 intervals of 100 ms, roughly 30 s in all.
     */
    public static int pollIntervalMs = 100;

    public static int maxPolls = 300;
}
