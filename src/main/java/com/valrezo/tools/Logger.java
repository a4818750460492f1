/*
 * Collects log lines from any thread into a static blocking queue, drained by one low-priority
 * worker thread that starts when the class loads. The worker asks the LogHost for a CrashHandler
 * once a host is set, then forwards each entry's text to that handler's writer. Entries taken
 * while no handler exists are dropped, so setHost must be called before anything is written.
 * Logger instances act as MessageListener callbacks that feed the same queue.
 */
package com.valrezo.tools;

import android.content.Context;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class Logger implements MessageListener {
    private static String LOG_FILE_NAME = "Log.txt";

    // Logging
    private static Logger instance;
    private static LogHost host;
    private static CrashHandler logHandler = null;
    private static BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();

    // Background thread that drains the log queue
    static {
        // Started in the static initializer, so queued entries are consumed from the first use of
        // the class.
        new Thread(new LogWorker()).start();
    }

    private Logger() {
    }

    // Set Host
    public static void setHost(LogHost host) {
        Logger.host = host;
    }

    // Instance
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    private static synchronized void initHandler() {
        if (logHandler != null) {
            // An existing handler's writer is sent message 2 before that handler is replaced.
            logHandler.writer.sendEmptyMessage(2);
        }
        if (host != null) {
            try {
                logHandler = host.createHandler();
            } catch (InternalError ex) {
            }
            if (logHandler != null) {
                // onInitialized is called only after a handler was actually created.
                host.onInitialized();
            }
        }
    }

    // Log file in the cache directory
    public static synchronized File getLogFile(Context context) throws IOException {
        return resolveFile(context, LOG_FILE_NAME);
    }

    private static synchronized File resolveFile(Context context, String name) throws IOException {
        File filesDir = context.getCacheDir();
        // Returns null when the context has no cache directory.
        return filesDir != null ? new File(filesDir + File.separator + name) : null;
    }

    public static void logError(String message) {
        // Null or empty messages are never queued.
        if (message != null && message.length() > 0) {
            queue.add(new LogEntry(LogWorker.ERROR, message));
        }
    }

    public static void logDebug(String message) {
        if (message != null && message.length() > 0) {
            queue.add(new LogEntry(LogWorker.DEBUG, message));
        }
    }

    public static void logException(Throwable e) {
        if (e != null) {
            logError(StackTraceFormatter.format(e));
        }
    }

    public static synchronized void logOutOfMemory() {
        boolean isMaxed = false;
        if (Runtime.getRuntime().maxMemory() == Runtime.getRuntime().totalMemory()) {
            isMaxed = true;
        }
        // Integer megabytes; for example, a 512 MB max and a 400 MB total give 112.
        long headroomMb = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / (1024 * 1024);
        if (isMaxed) {
            logError("Out of memory with a maxed heap");
        } else {
            logError("Out of memory, but the heap is " + headroomMb + "MB short of max size?");
        }
        NetworkUtils.isGarbageCollected();
    }

    @Override
    public final void onMessage(String message) {
        if (message != null && message.length() > 0) {
            queue.add(new LogEntry(LogWorker.INFO, message));
        }
    }

    @Override
    public final void onError(Throwable exception) {
        // Without a host, the exception is neither reported nor logged.
        if (host != null) {
            host.onThrowable(exception);
            logException(exception);
        }
    }

    public interface LogHost {
        CrashHandler createHandler();

        void onThrowable(Throwable th);

        void onInitialized();
    }

    private static final class LogWorker implements Runnable {
        static final int DEBUG = 0;
        static final int INFO = 1;
        static final int ERROR = 2;

        int messageCount = 0;

        @Override
        public final void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            while (true) {
                // Every Throwable is caught inside the loop, so one failing entry does not stop
                // the worker.
                try {
                    LogEntry entry = queue.take();
                    if (entry != null) {
                        // The handler is created on the first entry taken after setHost.
                        if (logHandler == null && host != null) {
                            initHandler();
                        }
                        if (logHandler != null) {
                            // Each entry is sent with code INFO whatever its level.
                            logHandler.writer.obtainMessage(INFO, entry.message).sendToTarget();
                        }

                        messageCount++;
                        // Message 3 with the value 1536000 goes out on the 1001st entry, and the
                        // counter then restarts at 0, so it repeats every 1001 entries.
                        if (messageCount > 1000) {
                            messageCount = 0;
                            if (logHandler != null) {
                                CrashHandler current = logHandler;
                                Message message = current.writer.obtainMessage(3, Long.valueOf(1536000L));
                                current.writer.handler.sendMessage(message);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static final class LogEntry {
        int level;
        String message;

        public LogEntry(int level, String message) {
            this.level = level;
            this.message = message;
        }
    }
}
