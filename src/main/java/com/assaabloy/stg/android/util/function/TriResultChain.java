/*
 * Asynchronous step that yields three results or an error through callbacks. Each andThen starts
 * another step only after this one succeeds and forwards errors to the same handler, and a valued
 * step grows the chain to four results.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface TriResultChain<R1, R2, R3, E> {
    void finish(TriConsumer<? super R1, ? super R2, ? super R3> onSuccess, Consumer<? super E> onError);

    default void finish(TriConsumer<? super R1, ? super R2, ? super R3> onSuccess) {
        // Errors reach an empty handler and are discarded.
        finish(onSuccess, error -> { });
    }

    default TriResultChain<R1, R2, R3, E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t1, t2, t3) ->
                        nextChain.finish(() -> onSuccess.accept(t1, t2, t3), onError), onError);
    }

    /**
     * The three results are held and passed along with the next value as (t1, t2, t3, r4).
     */
    default <R4> QuadResultChain<R1, R2, R3, R4, E> andThen(ResultChain<R4, ? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t1, t2, t3) ->
                        nextChain.finish((r4) -> onSuccess.accept(t1, t2, t3, r4), onError), onError);
    }
}
