/*
 * Keeps a per-class running count for the whole process, keyed by class name, with anonymous
 * classes counted under their superclass or first interface. incrementCount creates a counter on
 * first use under a lock, then increments it atomically and returns the new value, so the first
 * call for a name returns 1.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import androidx.annotation.VisibleForTesting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ClassCounters {

    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();
    private static final Object COUNTERS_LOCK = new Object();

    private ClassCounters() {
    }

    static <T> Integer incrementCount(final Class<T> clazz) {
        final String className = getClassName(clazz);
        AtomicInteger counter = COUNTERS.get(className);

        // The lock is taken only when no counter exists yet, and the second get inside it stops
        // two threads from each installing a counter and losing an increment.
        if (counter == null) {
            synchronized (COUNTERS_LOCK) {
                counter = COUNTERS.get(className);
                if (counter == null) {
                    counter = new AtomicInteger(0);
                    COUNTERS.put(className, counter);
                }
            }
        }

        return counter.incrementAndGet();
    }

    @SuppressWarnings("unchecked")
    static <T> String getClassName(final Class<T> clazz) {
        final Class<T> actualClass;

        // Anonymous classes are folded into what they extend: an anonymous Thread subclass counts
        // as java.lang.Thread, an anonymous Runnable as java.lang.Runnable, and one with neither
        // as java.lang.Object.
        if (clazz.isAnonymousClass()) {
            final Class<? super T> superclass = clazz.getSuperclass();

            if (superclass == null || superclass.equals(Object.class)) {
                final Class<?>[] interfaces = clazz.getInterfaces();

                if (interfaces.length > 0) {
                    actualClass = (Class<T>) interfaces[0];
                } else {
                    actualClass = (Class<T>) Object.class;
                }
            } else {
                actualClass = (Class<T>) superclass;
            }
        } else {
            actualClass = clazz;
        }

        return actualClass.getName();
    }

    @VisibleForTesting
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static void clearCounters() {
            COUNTERS.clear();
        }
    }

}
