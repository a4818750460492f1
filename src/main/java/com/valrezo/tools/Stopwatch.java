package com.valrezo.tools;

public final class Stopwatch {
    
    public long startNanos = System.nanoTime(); 
    
    @Override
    public final boolean equals(Object other)
    {
        if (other == null || !(other instanceof Stopwatch)) 
        {
            return false;
        }
        final Stopwatch that = (Stopwatch) other;
        return this.startNanos == that.startNanos;
    }
    
    /** Return the total seconds elapsed since the Stopwatch was created or last restarted */
    public final long elapsedSeconds()
    {
        // Integer division truncates, so 1.9 s elapsed reads as 1. nanoTime is unaffected by
        // wall-clock changes.
        return (System.nanoTime() - this.startNanos) / 1000000000L;
    }
    
    /** Return the total milliseconds elapsed since the Stopwatch was created or last restarted */
    public final long elapsedMillis()
    {
        return (System.nanoTime() - this.startNanos) / 1000000L;
    }
    
    /** Return the instance of the Stopwatch after resetting the elapsed counters back to 0 */
    public final Stopwatch restart()
    {
        this.startNanos = System.nanoTime();
        return this;
    }
    
    public interface Condition
    {
        public abstract boolean isSatisfied();
    }
    
    public static boolean waitUntil(Condition condition)
    {
        // Settings are read once per call, so changes apply only to later waits.
        int pollIntervalMs = PollConfig.pollIntervalMs;
        int maxPolls = PollConfig.maxPolls;
        // Checked once up front, and a satisfied condition returns without waiting. Otherwise at
        // least one poll runs, even when maxPolls is 0 or less. With maxPolls of 1 or more, there
        // are at most maxPolls+1 checks in total.
        boolean satisfied = condition.isSatisfied();
        if (!satisfied)
        {
            final Stopwatch wait = new Stopwatch();
            int polls = 0;
            do
            {
                polls += 1;
                // The stopwatch is reset before each interval.
                NetworkUtils.waitFor(pollIntervalMs, wait.restart());
                satisfied = condition.isSatisfied();
            } while (!satisfied && polls < maxPolls);
        }
        return satisfied;
    }
}
