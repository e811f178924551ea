/*
 * Asynchronous step that yields five results or an error. Its andThen takes a valueless step and
 * holds the five results until that step succeeds, then passes them on.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface PentResultChain<R1, R2, R3, R4, R5, E> {
    void finish(PentConsumer<? super R1, ? super R2, ? super R3, ? super R4, ? super R5> onSuccess, Consumer<? super E> onError);

    default void finish(PentConsumer<? super R1, ? super R2, ? super R3, ? super R4, ? super R5> onSuccess) {
        // An empty error handler drops failures.
        finish(onSuccess, error -> { });
    }

    default PentResultChain<R1, R2, R3, R4, R5, E> andThen(NilResultChain<? extends E> nextChain) {
        return (onSuccess, onError) ->
                this.finish((t1, t2, t3, t4, t5) ->
                        nextChain.finish(() -> onSuccess.accept(t1, t2, t3, t4, t5), onError), onError);
    }
}
