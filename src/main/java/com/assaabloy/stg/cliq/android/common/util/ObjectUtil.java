package com.assaabloy.stg.cliq.android.common.util;

public final class ObjectUtil {

    private ObjectUtil() { /* Utility class */ }

    /**
     * Returns the first non-null argument, and null only when every argument is null.
     */
    public static <T> T coalesce(T arg1, T arg2) {
        return arg1 == null ? arg2 : arg1;
    }

    public static <T> T coalesce(T arg1, T arg2, T arg3) {
        return arg1 == null ? (arg2 == null ? arg3 : arg2) : arg1;
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() { /* Utility. */ }

        /**
         * Calls the private constructors so test coverage reaches them.
         */
        static void ensureConstructorCoverage() {
            new ObjectUtil();
            new CallFromTestsOnly();
        }
    }
}
