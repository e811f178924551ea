/*
 * Zero-argument producer whose get returns a value.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface Supplier<T> {
    T get();
}
