/*
 * Callback taking three arguments, used for three-result chain success.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface TriConsumer<T1, T2, T3> {
    void accept(T1 t1, T2 t2, T3 t3);
}
