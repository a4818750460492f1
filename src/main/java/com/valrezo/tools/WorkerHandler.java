/*
 * Runs messages on its own background looper thread and passes each one to the subclass's
 * onMessage. The constructor starts LooperThread and blocks until that thread has prepared its
 * Looper, then binds OwnerHandler to it. Messages can therefore be sent as soon as construction
 * returns. Exceptions from onMessage, and some errors escaping the loop, go to errorListener. quit
 * stops the looper, after which the thread's run returns.
 */
package com.valrezo.tools;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.lang.ref.WeakReference;

public abstract class WorkerHandler {
    Handler handler;
    MessageListener errorListener;
    private LooperThread looperThread;

    public WorkerHandler(String name, MessageListener errorListener) {
        this.looperThread = new LooperThread(this, name);
        this.handler = new OwnerHandler(looperThread.looper, this);
        this.errorListener = errorListener;
    }

    public final Message obtainMessage(int what, Object o) {
        return handler.obtainMessage(what, o);
    }

    public final void sendEmptyMessage(int what) {
        handler.obtainMessage(what).sendToTarget();
    }

    private static final class LooperThread implements Runnable {
        Looper looper;
        private final Object lock = new Object();
        /**
         * A weak reference lets the owner be collected while the thread runs. Once the owner is
         * gone, loop errors go unreported.
         */
        private WeakReference<WorkerHandler> owner;

        LooperThread(WorkerHandler owner, String name) {
            this.owner = new WeakReference<WorkerHandler>(owner);
            Thread thread = new Thread(null, this, name);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            synchronized (lock) {
                // Loops until run has set looper, so an early wakeup or an interruption goes back
                // to waiting; interrupts are swallowed.
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        @Override
        public final void run() {
            // Set from inside the thread because the one-argument setThreadPriority applies to the
            // calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            synchronized (lock) {
                // prepare and the assignment run under the lock, so notifyAll wakes the
                // constructor only after looper is set.
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            try {
                // Blocks processing messages until quit. Only IllegalStateException,
                // NullPointerException and OutOfMemoryError are caught and passed on, and after
                // any of them the thread ends.
                Looper.loop();
            } catch (IllegalStateException e) {
                WorkerHandler owner = this.owner.get();
                if (owner != null) {
                    owner.errorListener.onError(e);
                }
            } catch (NullPointerException e) {
                WorkerHandler owner = this.owner.get();
                if (owner != null) {
                    owner.errorListener.onError(e);
                }
            } catch (OutOfMemoryError e) {
                WorkerHandler owner = this.owner.get();
                if (owner != null) {
                    owner.errorListener.onError(e);
                }
            }
        }
    }

    private static final class OwnerHandler extends Handler {
        WeakReference<WorkerHandler> owner;

        OwnerHandler(Looper looper, WorkerHandler owner) {
            super(looper);
            this.owner = new WeakReference<WorkerHandler>(owner);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Once the owner has been collected, messages are dropped without being handled.
            WorkerHandler owner = this.owner.get();
            if (owner != null) {
                try {
                    // Exceptions thrown by onMessage go to errorListener when it is set, and the
                    // loop keeps running. Errors are not caught here.
                    owner.onMessage(msg);
                } catch (Exception e) {
                    if (owner.errorListener != null) {
                        owner.errorListener.onError(e);
                    }
                }
            }
        }
    }

    public abstract void onMessage(Message msg);

    public void quit() {
        // Looper.quit stops the loop and discards messages still queued without handling them.
        looperThread.looper.quit();
    }
}
