package com.assaabloy.cliq.sdk.core.model;

import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

import java.io.Serializable;
import java.util.Objects;

/**
 * CliqKey represents a key in the CLIQ system.
 * <p>
 * It contains meta data about the key such as validity times, battery level etc.
 *
 */
public class CliqKey implements Serializable
{
    private static final long serialVersionUID = 1528649327568327961L;
    private final CliqIdentity identity;
    private final String marking;
    private final Percentage batteryLevel;
    private final Version asicFirmwareVersion;
    private final KeyStatus keyStatus;

    /**
     * Leaves keyStatus null, so every status-based getter throws KEY_STATUS_UNKNOWN.
     */
    public CliqKey(CliqIdentity identity, String marking, Percentage batteryLevel, Version asicFirmwareVersion)
    {
        this.identity = identity;
        this.marking = marking;
        this.batteryLevel = batteryLevel;
        this.asicFirmwareVersion = asicFirmwareVersion;
        this.keyStatus = null;
    }

    public CliqKey(CliqIdentity identity,
                   String marking,
                   Percentage batteryLevel,
                   Version asicFirmwareVersion,
                   KeyStatus keyStatus)
    {
        this.identity = identity;
        this.marking = marking;
        this.batteryLevel = batteryLevel;
        this.asicFirmwareVersion = asicFirmwareVersion;
        this.keyStatus = keyStatus;
    }

    /**
     * The status check comes first, so a missing status reports KEY_STATUS_UNKNOWN rather than
     * KEY_TIME_INVALID.
     */
    private KeyStatus requireValidKeyTime() throws CliqKeyException
    {
        KeyStatus keyStatus = requireKnownKeyStatus();

        if (!keyStatus.isKeyTimeValid())
        {
            throw new CliqKeyException("Key time is missing and is required.", CliqKeyException.Reason.KEY_TIME_INVALID);
        }

        return keyStatus;
    }

    private KeyStatus requireKnownKeyStatus() throws CliqKeyException
    {
        KeyStatus keyStatus = this.keyStatus;

        if (keyStatus == null)
        {
            throw new CliqKeyException("Key status is unknown.", CliqKeyException.Reason.KEY_STATUS_UNKNOWN);
        }

        return keyStatus;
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

        CliqKey that = (CliqKey) o;

        // keyStatus may be null, so only it is compared with Objects.equals.
        return this.identity.equals(that.identity) &&
                this.marking.equals(that.marking) &&
                this.batteryLevel.equals(that.batteryLevel) &&
                this.asicFirmwareVersion.equals(that.asicFirmwareVersion) &&
                Objects.equals(this.keyStatus, that.keyStatus);
    }

    /**
     * The value already has the key time offset subtracted by KeyStatus.
     */
    public long getActivationEndTimeMillis() throws CliqKeyException
    {
        return requireValidKeyTime().getActivationEndTimeMillis();
    }

    public Version getAsicFirmwareVersion()
    {
        return this.asicFirmwareVersion;
    }

    public Percentage getBatteryLevel()
    {
        return this.batteryLevel;
    }

    /**
     * @return The cliq identity.
     */
    public CliqIdentity getCliqIdentity()
    {
        return this.identity;
    }

    /**
     * @return The key status.
     */
    public KeyStatus getKeyStatus()
    {
        return this.keyStatus;
    }

    /**
     * @return The marking associated with the key.
     */
    public String getMarking()
    {
        return this.marking;
    }

    /**
     * @return The MksId for this key
     */
    public MksId getMksId()
    {
        // A new MksId is built on each call; MksId compares trimmed names.
        return new MksId(this.identity.getAaCode(), this.identity.getMksName());
    }

    /**
     * Gets the number of PIN tries left for this key.
     *
     * @return number of PIN tries left, or 0 if blocked.
     */
    public int getNumPinTriesLeft() throws CliqKeyException
    {
        // Needs a known status but not a valid key time.
        return requireKnownKeyStatus().getNumPinTriesLeft();
    }

    /**
     * Requires a valid key time even when validity is unlimited, although KeyStatus alone would
     * return its fixed bound without that check.
     */
    public long getValidityEndTimeMillis() throws CliqKeyException
    {
        return requireValidKeyTime().getValidityEndTimeMillis();
    }

    /**
     * Same rule as the end time: an invalid key time throws KEY_TIME_INVALID even for unlimited
     * validity.
     */
    public long getValidityStartTimeMillis() throws CliqKeyException
    {
        return requireValidKeyTime().getValidityStartTimeMillis();
    }

    /**
     * @return Does this key have a key status?
     */
    public boolean hasKeyStatus()
    {
        return this.keyStatus != null;
    }

    @Override
    public int hashCode()
    {
        // Null-safe over the same fields as equals().
        return Objects.hash(identity, marking, batteryLevel, asicFirmwareVersion, keyStatus);
    }

    /**
     * True only with PIN activation, a non-temporary PIN and an activation end later than
     * currentTime.
     */
    public boolean isActivated(long currentTime) throws CliqKeyException
    {
        return requireValidKeyTime().isActivated(currentTime);
    }

    public boolean isKeyTimeValid() throws CliqKeyException
    {
        return requireKnownKeyStatus().isKeyTimeValid();
    }

    /**
     * @return Is this key blocked because of too many failed PIN attempts?
     */
    public boolean isPinBlocked() throws CliqKeyException
    {
        return requireKnownKeyStatus().isPinBlocked();
    }

    /**
     * @return Is a PIN set for this key?
     */
    public boolean isPinSet() throws CliqKeyException
    {
        return requireKnownKeyStatus().isPinSet();
    }

    /**
     * @return Is this key using PIN-code activation and is the stored PIN code temporary?
     */
    public boolean isPinTemporary() throws CliqKeyException
    {
        return requireKnownKeyStatus().isPinTemporary();
    }

    /**
     * @return Does this key use PIN-code activation?
     */
    public boolean isUsingPinActivation() throws CliqKeyException
    {
        return requireKnownKeyStatus().isUsingPinActivation();
    }

    /**
     * @return Does this key make use of the key time revalidation function?
     */
    public boolean isUsingRevalidation() throws CliqKeyException
    {
        return requireKnownKeyStatus().isUsingRevalidation();
    }

    /**
     * Throws KEY_TIME_INVALID before KeyStatus can answer for unlimited or ended validity.
     */
    public boolean isValidityExpired(long currentTime) throws CliqKeyException
    {
        return requireValidKeyTime().isValidityExpired(currentTime);
    }

    public boolean isValidityStarted(long currentTime) throws CliqKeyException
    {
        return requireValidKeyTime().isValidityStarted(currentTime);
    }

    /**
     * Returns the key status associated with this key.
     *
     * @return The key status.
     * @throws IllegalStateException if the key status is not available.
     */
    public KeyStatus requireKeyStatus()
    {
        KeyStatus keyStatus = getKeyStatus();
        if (keyStatus == null)
        {
            throw new IllegalStateException("The key status is not available.");
        }
        return keyStatus;
    }

    @Override
    public String toString()
    {
        return "CliqKey{" +
                "cliqIdentity=" + identity +
                ", marking=" + marking +
                ", batteryLevel=" + this.batteryLevel +
                ", asicFirmwareVersion=" + this.asicFirmwareVersion +
                ", keyStatus=" + this.keyStatus +
                '}';
    }
}
