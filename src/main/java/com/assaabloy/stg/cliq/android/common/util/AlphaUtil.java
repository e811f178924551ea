/*
 * Declares two shared float constants, 0.5f and 1.0f. The nested CallFromTestsOnly class calls
 * both private constructors so that tests can execute them.
 */
package com.assaabloy.stg.cliq.android.common.util;

public final class AlphaUtil {

    public static final float FIFTY_PERCENT = 0.5f;
    public static final float NO_TRANSPARENCY = 1.0f;

    private AlphaUtil() { /* Utility class */ }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() { /* Utility class */ }

        static void ensureConstructorCoverage() {
            new AlphaUtil();
            new CallFromTestsOnly();
        }
    }

}
