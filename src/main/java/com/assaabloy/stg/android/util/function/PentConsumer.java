/*
 * Callback taking five arguments, used for five-result chain success.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface PentConsumer<T1, T2, T3, T4, T5> {
    void accept(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5);
}
