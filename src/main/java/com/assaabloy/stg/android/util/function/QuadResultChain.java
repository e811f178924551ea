/*
 * Asynchronous step that yields four results or an error through callbacks. Each andThen links a
 * step that runs only after success and shares the error handler, and a valued step widens the
 * chain to five results.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface QuadResultChain<R1, R2, R3, R4, E> {
    void finish(QuadConsumer<? super R1, ? super R2, ? super R3, ? super R4> onSuccess, Consumer<? super E> onError);

    default void finish(QuadConsumer<? super R1, ? super R2, ? super R3, ? super R4> onSuccess) {
        // Failures go to an empty handler and are lost.
        finish(onSuccess, error -> { });
    }

    default QuadResultChain<R1, R2, R3, R4, E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                finish((t1, t2, t3, t4) -> nextChain.finish(() -> onSuccess.accept(t1, t2, t3, t4), onError), onError);
    }

    /**
     * The four results are held, then delivered with the next step's value as (t1, t2, t3, t4,
     * r5).
     */
    default <R5> PentResultChain<R1, R2, R3, R4, R5, E> andThen(ResultChain<R5, ? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t1, t2, t3, t4) ->
                        nextChain.finish((r5) -> onSuccess.accept(t1, t2, t3, t4, r5), onError), onError);
    }
}
