/*
 * Checks whether an integer lies in the inclusive range 0 to 255, so both bounds themselves count
 * as valid.
 */
package com.assaabloy.cliq.sdk.core.util;

public final class AaCodeValidator {
    public static final int MIN = 0;
    public static final int MAX = 255;

    private AaCodeValidator() {
        // Suppress default constructor for noninstantiability
    }

    public static boolean isValid(int aaCode) {
        return aaCode >= MIN && aaCode <= MAX;
    }
}
