/*
 * Immutable snapshot of a key's time and PIN state. create groups raw flags and dates into a
 * ValidityStatus and an ActivationStatus. Time getters subtract keyTimeOffset and throw
 * IllegalStateException when the key time is invalid, except for the fixed bounds of unlimited
 * validity. The with methods return a new KeyStatus instead of changing this one.
 */
package com.assaabloy.cliq.sdk.core.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * The key status of a CLIQ key: whether the key time is valid, the key time offset, and the
 * validity and activation status of the key.
 * <p>
 * Validity and activation times are returned with the key time offset subtracted.
 *
 */
public final class KeyStatus implements Serializable
{
    private static final long serialVersionUID = 3191606900876207619L;
    private final boolean keyTimeValid;
    /**
     * Subtracted from every stored validity and activation time before it is returned. For
     * example, a stored end of 10000 with offset 1000 is reported as 9000.
     */
    private final long keyTimeOffset;
    private final ValidityStatus validityStatus;
    private final ActivationStatus activationStatus;

    private KeyStatus(boolean keyTimeValid,
                      long keyTimeOffset,
                      ValidityStatus validityStatus,
                      ActivationStatus activationStatus)
    {
        this.keyTimeValid = keyTimeValid;
        this.keyTimeOffset = keyTimeOffset;
        this.validityStatus = validityStatus;
        this.activationStatus = activationStatus;
    }

    public static KeyStatus create(boolean keyTimeValid,
                                   long keyTimeOffset,
                                   boolean usingRevalidation,
                                   Date validityStartDate,
                                   Date validityEndDate,
                                   boolean usingPin,
                                   boolean pinSet,
                                   boolean pinTemporary,
                                   int pinTriesLeft,
                                   Date activationEndDate)
    {
        ValidityStatus validityStatus = new ValidityStatus(usingRevalidation, validityStartDate, validityEndDate);
        ActivationStatus activationStatus = new ActivationStatus(usingPin, pinSet, pinTemporary, pinTriesLeft, activationEndDate);
        return new KeyStatus(keyTimeValid, keyTimeOffset, validityStatus, activationStatus);
    }

    /**
     * Called only before offset arithmetic on stored times, so the PIN and revalidation queries
     * still answer when the key time is invalid.
     */
    private void requireKeyTimeValid()
    {
        if (!isKeyTimeValid())
        {
            throw new IllegalStateException("Key time is missing and is required.");
        }
    }

    boolean isUnlimitedValidity()
    {
        return this.validityStatus.isUnset();
    }

    /**
     * An inverted validity status counts as ended whatever the current time is, and both
     * isValidityExpired and isValidityStarted test it first.
     */
    boolean isValidityEnded()
    {
        return this.validityStatus.isInverted();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        KeyStatus that = (KeyStatus) o;

        return keyTimeValid == that.keyTimeValid &&
                keyTimeOffset == that.keyTimeOffset &&
                validityStatus.equals(that.validityStatus) &&
                activationStatus.equals(that.activationStatus);
    }

    public long getActivationEndTimeMillis()
    {
        requireKeyTimeValid();
        return this.activationStatus.getActivationEndTimeMillis() - this.keyTimeOffset;
    }

    public int getNumPinTriesLeft()
    {
        return this.activationStatus.getNumPinTriesLeft();
    }

    public long getValidityStartTimeMillis()
    {
        // Unlimited validity is checked before the key-time requirement. The fixed bound is
        // therefore returned even when the key time is invalid, and no offset is applied to it.
        if (isUnlimitedValidity())
        {
            // fixed start of an unlimited validity period
            return 946598400000L;
        }
        else
        {
            requireKeyTimeValid();
            return this.validityStatus.getValidityStartTimeMillis() - this.keyTimeOffset;
        }
    }

    public long getValidityEndTimeMillis()
    {
        if (isUnlimitedValidity())
        {
            // fixed end of an unlimited validity period
            return 6595430340000L;
        }
        else
        {
            requireKeyTimeValid();
            return this.validityStatus.getValidityEndTimeMillis() - this.keyTimeOffset;
        }
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(keyTimeValid, keyTimeOffset, validityStatus, activationStatus);
    }

    public boolean isActivated(long currentTime)
    {
        // The short-circuit order matters. When PIN activation is off or the PIN is temporary,
        // getActivationEndTimeMillis is never reached, so an invalid key time does not throw.
        // Otherwise the end must be strictly later than currentTime: an end of 9000 is not active
        // at 9000.
        return isUsingPinActivation() && !isPinTemporary() && getActivationEndTimeMillis() > currentTime;
    }

    public boolean isKeyTimeValid()
    {
        return this.keyTimeValid;
    }

    public boolean isPinBlocked()
    {
        // Zero tries left counts as blocked only when PIN activation is in use.
        return isUsingPinActivation() && this.activationStatus.getNumPinTriesLeft() == 0;
    }

    public boolean isPinSet()
    {
        return isUsingPinActivation() && this.activationStatus.isPinSet();
    }

    public boolean isPinTemporary()
    {
        return isUsingPinActivation() && this.activationStatus.isTemporaryPinSet();
    }

    public boolean isUsingPinActivation()
    {
        return this.activationStatus.isPinUsed();
    }

    public boolean isUsingRevalidation()
    {
        return this.validityStatus.isUsingRevalidation();
    }

    public boolean isValidityExpired(long currentTime)
    {
        // A limited period is expired once currentTime reaches its end, e.g. an end of 9000 is
        // expired at 9000. The end-time lookup, and with it the key-time check, runs only for a
        // limited, non-inverted period.
        return isValidityEnded() ||
                !isUnlimitedValidity() && getValidityEndTimeMillis() <= currentTime;
    }

    public boolean isValidityStarted(long currentTime)
    {
        // The start bound is inclusive: a period starting at 5000 has started at 5000. The
        // start-time lookup runs only for a limited period.
        return !isValidityEnded() &&
                (isUnlimitedValidity() ||
                        currentTime >= getValidityStartTimeMillis());
    }

    @Override
    public String toString()
    {
        return "KeyStatus{" +
                "keyTimeValid=" + keyTimeValid +
                ", keyTimeOffset=" + keyTimeOffset +
                ", validityStatus=" + validityStatus +
                ", activationStatus=" + activationStatus +
                '}';
    }

    /**
     * Each with method copies keyTimeValid, keyTimeOffset and validityStatus and swaps in an
     * activation status derived from the current one.
     */
    public KeyStatus withActivationEnd(Date activationEndDate)
    {
        return new KeyStatus(this.keyTimeValid, this.keyTimeOffset, this.validityStatus, this.activationStatus.withActivationEndTime(activationEndDate));
    }

    public KeyStatus withNumPinTriesLeft(int numTriesLeft)
    {
        return new KeyStatus(this.keyTimeValid, this.keyTimeOffset, this.validityStatus, this.activationStatus.withNumPinTriesLeft(numTriesLeft));
    }

    public KeyStatus withPinBlocked()
    {
        return new KeyStatus(this.keyTimeValid, this.keyTimeOffset, this.validityStatus, this.activationStatus.reset());
    }

    public KeyStatus withPinSet()
    {
        return new KeyStatus(this.keyTimeValid, this.keyTimeOffset, this.validityStatus, this.activationStatus.markNormalPinSet());
    }
}
