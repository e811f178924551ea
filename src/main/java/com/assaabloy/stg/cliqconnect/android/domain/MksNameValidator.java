/*
 * Accepts an MKS name of 1 to 15 characters containing no colon or hash; "ABC" passes, "A:B"
 * fails. A null name throws NullPointerException.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

/**
 * Very simple MKS name validator.
 */
final class MksNameValidator {
    static final int MKS_NAME_MIN_LENGTH = 1;
    static final int MKS_NAME_MAX_LENGTH = 15;

    private MksNameValidator() {}

    static boolean isValid(String mksName) {
        return isInRange(mksName.length(), MKS_NAME_MIN_LENGTH, MKS_NAME_MAX_LENGTH) &&
                !mksName.contains(":") &&
                !mksName.contains("#");
    }

    private static boolean isInRange(int value, int min, int max) {
        return min <= value && value <= max;
    }
}
