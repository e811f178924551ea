/*
 * Asynchronous step that reports two results or one error through callbacks. Each andThen links a
 * further step that starts only after this one succeeds, and both steps report errors to the same
 * handler.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface BiResultChain<R1, R2, E> {
    void finish(BiConsumer<? super R1, ? super R2> onSuccess, Consumer<? super E> onError);

    /**
     * Errors are passed to an empty handler and dropped.
     */
    default void finish(BiConsumer<? super R1, ? super R2> onSuccess) {
        finish(onSuccess, error -> { });
    }

    default BiResultChain<R1, R2, E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t, u) ->
                        nextChain.finish(() -> onSuccess.accept(t, u), onError), onError);
    }

    /**
     * The next step's result is appended, so success receives (t, u, r3).
     */
    default <R3> TriResultChain<R1, R2, R3, E> andThen(ResultChain<R3, ? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t, u) ->
                        nextChain.finish((r3) -> onSuccess.accept(t, u, r3), onError), onError);
    }
}
