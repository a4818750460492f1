/*
 * Runs a task on a fresh thread at minimum priority.
 */
package com.valrezo.tools;

import android.os.Handler;
import android.os.Looper;

public final class BackgroundRunner<JobResult> {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Task {
        public void execute();
    }

    public static void runInBackground(final Task task) {
        // A null task is ignored. Each call starts its own thread, with no pooling or queueing.
        if (task != null) {
            // An InternalError thrown while creating or starting the thread is caught and dropped,
            // and the task then does not run.
            try {
                new Thread(new Runnable() {
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                        task.execute();
                    }
                }).start();
            } catch (InternalError e) {
            }
        }
    }
}
