/*
 * Dispatches runnables by thread. Main-thread work runs inline when the caller is already on the
 * main thread and is otherwise posted to a Handler on the main Looper. Background work runs inline
 * when the caller is already off the main thread and otherwise starts a new Thread. The main
 * thread is recognized by comparing the current thread id with the id captured at construction.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

public class ThreadRunner implements ThreadUtil.ThreadRunner {

    private final long mainThreadId;
    private final Handler mainThreadHandler;

    public ThreadRunner() {
        this(Looper.getMainLooper());
    }

    private ThreadRunner(final Looper mainThreadLooper) {
        // The main thread's id is taken from the Looper's own thread, so construction may happen
        // on any thread.
        this(mainThreadLooper.getThread().getId(), new Handler(mainThreadLooper));
    }

    private ThreadRunner(final long mainThreadId, final Handler mainThreadHandler) {
        this.mainThreadId = mainThreadId;
        this.mainThreadHandler = mainThreadHandler;
    }

    @Override
    public void runOnMainThread(final Runnable runnable) {
        if (isRunningOnMainThread()) {
            runOnCurrentThread(runnable);
        } else {
            mainThreadHandler.post(runnable);
        }
    }

    @Override
    public void runOnNonMainThread(final Runnable runnable) {
        if (isRunningOnMainThread()) {
            runOnNewThread(runnable);
        } else {
            runOnCurrentThread(runnable);
        }
    }

    @VisibleForTesting
    void runOnNewThread(final Runnable runnable) {
        new Thread(runnable).start();
    }

    private static void runOnCurrentThread(final Runnable runnable) {
        runnable.run();
    }

    private boolean isRunningOnMainThread() {
        final long currentThreadId = Thread.currentThread().getId();
        return currentThreadId == mainThreadId;
    }

    @VisibleForTesting
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static ThreadRunner getNewInstance(final long mainThreadId, final Handler mainThreadHandler) {
            // This test instance overrides runOnNewThread to do nothing, so runOnNonMainThread
            // called from the configured main-thread id runs no work at all.
            return new ThreadRunner(mainThreadId, mainThreadHandler) {
                @Override
                void runOnNewThread(final Runnable runnable) {
                    // Do not run on new thread, needed for testing.
                }
            };
        }
    }
}
