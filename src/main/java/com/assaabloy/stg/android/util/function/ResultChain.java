/*
 * Asynchronous step that yields one result or an error through callbacks. Each andThen runs a next
 * step only on success, and a valued next step produces a two-result chain.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface ResultChain<R1, E> {
    void finish(Consumer<? super R1> onSuccess, Consumer<? super E> onError);

    default void finish(Consumer<? super R1> onSuccess) {
        finish(onSuccess, error -> { });
    }

    default ResultChain<R1, E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                finish((t) -> nextChain.finish(() -> onSuccess.accept(t), onError), onError);
    }

    /**
     * Chaining ResultChain<A, E> with ResultChain<B, E> gives BiResultChain<A, B, E>, which
     * delivers (a, b).
     */
    default <R2> BiResultChain<R1, R2, E> andThen(ResultChain<R2, ? extends E> nextChain) {
        return (onSuccess, onError) ->
                finish((t) -> nextChain.finish((r2) -> onSuccess.accept(t, r2), onError), onError);
    }
}
