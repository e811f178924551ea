/*
 * Checks a user ID against the inclusive range 1 to 65535, so zero and negative IDs are invalid.
 */
package com.assaabloy.cliq.sdk.core.util;

public final class UidValidator {
    public static final int MIN = 1;
    public static final int MAX = 65535;

    private UidValidator() {
        // Suppress default constructor for noninstantiability
    }

    public static boolean isValid(int userId) {
        return MIN <= userId && userId <= MAX;
    }
}
