/*
 * Two-argument callback; andThen returns one that runs this callback, then after, with the same
 * arguments.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface BiConsumer<T, U> {
    void accept(T t, U u);

    default BiConsumer<T, U> andThen(BiConsumer<? super T, ? super U> after) {
        return (t, u) -> {
            this.accept(t, u);
            after.accept(t, u);
        };
    }
}
