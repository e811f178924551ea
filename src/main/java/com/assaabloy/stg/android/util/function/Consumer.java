/*
 * One-argument callback; andThen runs this callback, then after, on the same value.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);

    default Consumer<T> andThen(Consumer<? super T> after) {
        return (T t) -> {
            accept(t);
            after.accept(t);
        };
    }
}
