/*
 * Static front for thread dispatch: init stores a ThreadRunner, and the two run methods forward to
 * it. Both throw IllegalStateException until init has been called, and the test hook's reset
 * returns to that state.
 */
package com.assaabloy.stg.cliq.android.common.util;

import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.Validate;

@SuppressWarnings("PMD.TestClassWithoutTestCases")
public final class ThreadUtil {

    /**
     * Volatile so a runner set by init on one thread is seen by callers on others, and a later
     * init simply replaces it.
     */
    private static volatile ThreadRunner threadRunner;

    private ThreadUtil() {
    }

    public static void init(final ThreadRunner threadRunner) {
        // Null is refused so that validateInitialized can treat null as not initialized.
        Validate.notNull(threadRunner);
        ThreadUtil.threadRunner = threadRunner;
    }

    public static void runOnMainThread(final Runnable runnable) {
        validateInitialized();
        threadRunner.runOnMainThread(runnable);
    }

    public static void runOnNonMainThread(final Runnable runnable) {
        validateInitialized();
        threadRunner.runOnNonMainThread(runnable);
    }

    private static void validateInitialized() {
        if (threadRunner == null) {
            throw new IllegalStateException("ThreadUtil not initialized.");
        }
    }

    @VisibleForTesting
    public interface ThreadRunner {
        void runOnMainThread(final Runnable runnable);
        void runOnNonMainThread(final Runnable runnable);
    }

    @VisibleForTesting
    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static void ensureConstructorCoverage() {
            new ThreadUtil();
            new CallFromTestsOnly();
        }

        public static void reset() {
            threadRunner = null;
        }
    }
}
