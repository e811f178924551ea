package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.Arrays;

/** A model class which immutably represents a PIN code. */
public class PinCode implements Serializable {
    /** How many digits a PIN code always must have. */
    public static final int LENGTH = 6;

    private static final long serialVersionUID = -4945371456523918063L;
    /**
     * Always exactly LENGTH entries, each 0-9. The Builder enforces both before the constructor
     * runs.
     */
    private final int[] digits = new int[LENGTH];

    private PinCode(int[] digits) {
        // Copies the builder's array instead of keeping it, so each built PinCode owns its digits
        // and a reused builder cannot alter it.
        System.arraycopy(digits, 0, this.digits, 0, LENGTH);
    }

    /**
     * @param digits an array of digits (0-9) representing a PIN. The order in the array defines the order in the PIN.
     * @return a PinCode constructed from the array of digits.
     * @throws IllegalStateException if array does not contain exactly {@link #LENGTH} elements
     * @throws IllegalArgumentException if any value in the array is not in the range [0,9] (0-9 inclusive)
     */
    public static PinCode fromBytes(byte[] digits) {
        // Each byte widens to int, so a negative byte fails the 0-9 check. Too many digits fail in
        // withDigit and too few in build, both with IllegalStateException.
        final Builder builder = new Builder();

        for (final byte digit : digits) {
            builder.withDigits(digit);
        }

        return builder.build();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PinCode that = (PinCode) o;

        return Arrays.equals(digits, that.digits);
    }

    /** @return an array of digits. The order in the array represents the order in the PIN. */
    public int[] getDigits() {
        // Returns a copy, so callers cannot change this immutable PIN through the returned array.
        return digits.clone();
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digits);
    }

    /**
     * Returns a byte array representation of this object.
     *
     * @see #fromBytes(byte[])
     */
    public byte[] toBytes() {
        final byte[] bytes = new byte[digits.length];

        for (int i = 0; i < digits.length; i++) {
            bytes[i] = (byte) digits[i];
        }

        return bytes;
    }

    @Override
    public String toString() {
        // The digits are left out so that logging a PinCode never reveals the PIN.
        return "PinCode{digits=[hidden]}";
    }

    /** @see PinCode */
    public static class Builder {
        private final int[] digits = new int[LENGTH];
        private int numDigits = 0;

        public PinCode build() {
            // Only the lower bound is checked here, because withDigit already keeps the count from
            // exceeding LENGTH.
            if (numDigits < LENGTH) {
                throw new IllegalStateException(
                        String.format("Trying to build a PIN with too few digits. Was %d. Expected %d.", numDigits, LENGTH));
            }

            return new PinCode(digits);
        }

        /** @return how many digits have been added so far. */
        public int getNumDigits() {
            return numDigits;
        }

        public Builder withDigit(int digit) {
            // The range is checked before the count, so an out-of-range digit on a full builder
            // throws IllegalArgumentException, not IllegalStateException.
            if ((digit < 0) || (digit > 9)) {
                throw new IllegalArgumentException(String.format(
                        "Digit must be in the the range [%d,%d]. Was %d.", 0, 9, digit));
            }

            if (numDigits < LENGTH) {
                digits[numDigits++] = digit;
                return this;
            }

            throw new IllegalStateException(String.format(
                    "Trying to add too many digits. Max is %d.", LENGTH));
        }

        public Builder withDigits(int... digits) {
            for (int digit : digits) {
                withDigit(digit);
            }

            return this;
        }
    }
}
