/*
 * Action with no arguments that may throw the checked type E.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
    void run() throws E;
}
