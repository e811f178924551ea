/*
 * Single-argument mapping. compose applies before and then this; andThen applies this and then
 * after; identity returns its input unchanged.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface Function<T, R> {
  R apply(T t);

  default <V> Function<V, R> compose(Function<? super V, ? extends T> before) {
    return (V v) -> apply(before.apply(v));
  }

  default <V> Function<T, V> andThen(Function<? super R, ? extends V> after) {
    return (T t) -> after.apply(apply(t));
  }

  static <T> Function<T, T> identity() {
    return t -> t;
  }
}
