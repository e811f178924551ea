/*
 * Boolean test with negation and and/or combinators; and and or short-circuit, so other is not
 * tested once the first test decides the result.
 */
package com.assaabloy.stg.android.util.function;

@Deprecated
@FunctionalInterface
public interface Predicate<T> {
    boolean test(T t);

    default Predicate<T> and(Predicate<? super T> other) {
        return (t) -> test(t) && other.test(t);
    }

    default Predicate<T> negate() {
        return (t) -> !test(t);
    }

    default Predicate<T> or(Predicate<? super T> other) {
        return (t) -> test(t) || other.test(t);
    }

    static <T> Predicate<T> isEqual(Object target) {
        // A null target matches only null. Otherwise target.equals decides, so the target's equals
        // is the one used.
        return (null == target)
                ? object -> object == null
                : object -> target.equals(object);
    }
}
