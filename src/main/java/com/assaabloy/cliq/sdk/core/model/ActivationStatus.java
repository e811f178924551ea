/*
 * Holds an immutable snapshot of a key's PIN state, remaining PIN tries and activation end time.
 * The three PIN flags are collapsed into one PinStatus value by PinStatus.fromFlags, and every
 * query method reads only that enum. Changes never mutate the object: reset, markNormalPinSet,
 * withActivationEndTime and withNumPinTriesLeft each return a new instance through the private
 * constructor, except markNormalPinSet when PINs are not used. equals, hashCode and toString all
 * cover the same three fields, so two snapshots with identical state compare equal.
 */
package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

class ActivationStatus implements Serializable {
    private static final long serialVersionUID = 8045808896281543949L;

    private final PinStatus pinStatus;
    private final int numPinTriesLeft;
    private final long activationEndTimeMillis;

    /**
     * activationEndTime must be non-null, since its millisecond value is read at once; invalid
     * flag combinations are rejected by fromFlags before any field is set.
     */
    ActivationStatus(boolean pinUsed, boolean pinSet, boolean isTemporaryPin, int numPinTriesLeft,
                                  Date activationEndTime) {
        this(PinStatus.fromFlags(pinUsed, pinSet, isTemporaryPin), numPinTriesLeft, activationEndTime.getTime());
    }

    /** @return UNIX time of the end of the activation time in milliseconds. */
    long getActivationEndTimeMillis() {
        return activationEndTimeMillis;
    }

    /** @return how many PIN tries are left. */
    int getNumPinTriesLeft() {
        return numPinTriesLeft;
    }

    /** @return {@code true} if a PIN code is set. */
    boolean isPinSet() {
        return ((pinStatus == PinStatus.NORMAL_PIN_SET) || (pinStatus == PinStatus.TEMPORARY_PIN_SET));
    }

    /**
     * @return {@code true} if a temporary PIN code is set. {@code false} if a normal PIN code is set or no
     * PIN code is set.
     */
    boolean isTemporaryPinSet() {
        return pinStatus == PinStatus.TEMPORARY_PIN_SET;
    }

    /** @return {@code true} if PIN codes are used, {@code false} otherwise. */
    boolean isPinUsed() {
        return pinStatus != PinStatus.PIN_NOT_USED;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final ActivationStatus that = (ActivationStatus) obj;
        return (this.numPinTriesLeft == that.numPinTriesLeft) &&
                (this.pinStatus == that.pinStatus) &&
                (this.activationEndTimeMillis == that.activationEndTimeMillis);
    }

    /**
     * Clears tries and end time to 0 but keeps whether PINs are used at all, so PIN_NOT_USED stays
     * PIN_NOT_USED and any other state becomes PIN_NOT_SET.
     */
    ActivationStatus reset() {
        if (pinStatus == PinStatus.PIN_NOT_USED) {
            return new ActivationStatus(PinStatus.PIN_NOT_USED, 0, 0);
        }

        return new ActivationStatus(PinStatus.PIN_NOT_SET, 0, 0);
    }

    /**
     * When PINs are not used the same instance is returned unchanged; otherwise the tries and end
     * time carry over and only the PIN state becomes NORMAL_PIN_SET.
     */
    ActivationStatus markNormalPinSet() {
        if (pinStatus == PinStatus.PIN_NOT_USED) {
            return this;
        }

        return new ActivationStatus(PinStatus.NORMAL_PIN_SET, numPinTriesLeft, activationEndTimeMillis);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pinStatus, numPinTriesLeft, activationEndTimeMillis);
    }

    @Override
    public String toString() {
        return "ActivationStatus{" +
                "pinStatus=" + pinStatus +
                ", numPinTriesLeft=" + numPinTriesLeft +
                ", activationEndTimeMillis=" + activationEndTimeMillis +
                '}';
    }

    ActivationStatus withActivationEndTime(Date time) {
        return new ActivationStatus(pinStatus, numPinTriesLeft, time.getTime());
    }

    ActivationStatus withNumPinTriesLeft(int numPinTriesLeft) {
        return new ActivationStatus(pinStatus, numPinTriesLeft, activationEndTimeMillis);
    }

    private ActivationStatus(PinStatus pinStatus, int numPinTriesLeft, long activationEndTimeMillis) {
        this.pinStatus = pinStatus;
        this.numPinTriesLeft = numPinTriesLeft;
        this.activationEndTimeMillis = activationEndTimeMillis;
    }

    /**
     * Four mutually exclusive states replace the three booleans, so impossible flag mixes cannot
     * be stored.
     */
    enum PinStatus {
        PIN_NOT_USED,
        PIN_NOT_SET,
        TEMPORARY_PIN_SET,
        NORMAL_PIN_SET;

        /**
         * The temporary-without-set check runs before pinUsed is looked at, so (false, false,
         * true) throws even though it would otherwise map to PIN_NOT_USED.
         */
        static PinStatus fromFlags(boolean pinUsed, boolean pinSet, boolean isTemporaryPin) {
            if (isTemporaryPin && !pinSet) {
                throw new IllegalArgumentException("pinSet must be true!");
            }

            // Precedence is pinUsed, then isTemporaryPin, then pinSet: for example (true, true,
            // true) gives TEMPORARY_PIN_SET, (true, true, false) gives NORMAL_PIN_SET, (true,
            // false, false) gives PIN_NOT_SET and (false, true, false) gives PIN_NOT_USED.
            return pinUsed ? isTemporaryPin ? TEMPORARY_PIN_SET : pinSet ? NORMAL_PIN_SET : PIN_NOT_SET : PIN_NOT_USED;
        }
    }
}
