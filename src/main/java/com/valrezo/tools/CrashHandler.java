/*
 * Owns one LogWriter, a WorkerHandler that handles all file access on its own thread. Other code
 * sends it messages: entries are appended and flushed one at a time, a trim request rewrites the
 * file keeping its newest bytes, and a close request ends the thread. Because every message runs
 * on that one thread, a trim never interleaves with a write.
 */
package com.valrezo.tools;

import android.content.Context;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the log file on its own thread, so Logger's worker never waits on the disk.
 */
public final class CrashHandler {
    public final LogWriter writer;

    /**
     * On a new day the file starts afresh; otherwise entries are appended to it.
     */
    public CrashHandler(Context context, File logFile, boolean newDay) throws IOException {
        writer = new LogWriter(logFile, !newDay);
    }

    /**
     * what 1 appends the String obj as a time-stamped line, 2 closes the file, 3 cuts the file
     * down to the Long obj bytes, keeping the newest end.
     */
    public static final class LogWriter extends WorkerHandler {
        private final File file;
        private final SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        private PrintWriter out;

        LogWriter(File file, boolean append) throws IOException {
            super("log", Logger.getInstance());
            this.file = file;
            out = open(append);
        }

        private PrintWriter open(boolean append) throws IOException {
            // UTF-8 is named explicitly, so entries do not depend on the device's default charset.
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8"));
        }

        @Override
        public void onMessage(Message msg) {
            if (msg.what == 1) {
                out.println(stamp.format(new Date()) + " " + msg.obj);
                // Flushing after each line puts every entry in the file before the next message
                // runs.
                out.flush();
            } else if (msg.what == 2) {
                out.close();
                quit();
            } else if (msg.what == 3) {
                try {
                    trim((Long) msg.obj);
                } catch (IOException e) {
                    errorListener.onError(e);
                }
            }
        }

        private void trim(long size) throws IOException {
            // A file already within the limit is left alone, e.g. a limit of 1000 on a 600-byte
            // file does nothing.
            if (file.length() <= size) {
                return;
            }
            // The writer is closed so its buffered text is out before the file is read and
            // rewritten.
            out.close();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                byte[] tail = new byte[(int) size];
                // Example: cutting a 5000-byte file to 1000 reads bytes 4000 to 4999, empties the
                // file and writes those bytes back at the start.
                raf.seek(raf.length() - size);
                raf.readFully(tail);
                raf.setLength(0);
                raf.write(tail);
            } finally {
                raf.close();
                // Reopening in append mode sits in finally, so later entries have a writer even
                // when the trim failed.
                out = open(true);
            }
        }
    }
}
