/*
 * Asynchronous step that signals success without a value, or fails with an error. Each andThen
 * chains a step that runs only on success, and both steps share one error handler.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface NilResultChain<E> {
    void finish(Runnable onSuccess, Consumer<? super E> onError);

    default void finish(Runnable onSuccess) {
        // Errors are silently ignored here.
        finish(onSuccess, error -> { });
    }

    default NilResultChain<E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                finish(() -> nextChain.finish(onSuccess, onError), onError);
    }

    default <R1> ResultChain<R1, E> andThen(ResultChain<R1, ? extends E> nextChain) {
        return (onSuccess, onError) ->
                finish(() -> nextChain.finish(onSuccess, onError), onError);
    }
}
