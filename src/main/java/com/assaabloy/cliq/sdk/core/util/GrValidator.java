/*
 * Checks an access group number against the inclusive range 0x0001 to 0xFFFF, so zero is rejected
 * and 65535 passes.
 */
package com.assaabloy.cliq.sdk.core.util;

public final class GrValidator {
    public static final int MIN = 0x0001;
    public static final int MAX = 0xFFFF;

    private GrValidator() {
        // Suppress default constructor for noninstantiability
    }

    public static boolean isValid(int accessGroup) {
        return MIN <= accessGroup && accessGroup <= MAX;
    }
}
