/*
 * Collects the data for a CliqKey. The five identity values are passed straight to an internal
 * CliqIdentityBuilder. Marking, ASIC firmware version, battery level and an optional key status
 * are kept here. build checks this builder's own values first and only then builds the identity,
 * so a missing marking is reported before a missing AA code. Without a key status, the CliqKey
 * constructor that takes no status is used.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.android.util.Version;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Builder for {@link CliqKey}.<br/>
 * Not thread safe.
 */
public class CliqKeyBuilder {
    /**
     * Final and created together with this builder, so every identity setter writes into the same
     * object. It takes part in equals, hashCode and toString.
     */
    private final CliqIdentityBuilder cliqIdentityBuilder = new CliqIdentityBuilder();
    private String marking;
    private Version asicFirmwareVersion;
    private Percentage batteryLevel;
    private KeyStatus keyStatus;

    CliqKeyBuilder() {
    }

    /**
     * Validation order is ASIC firmware version, marking, then battery level, followed by the
     * identity checks inside cliqIdentityBuilder.build(). A builder missing both marking and uid
     * therefore reports the marking.
     */
    public CliqKey build() {
        validateForBuild("ASIC firmware version", asicFirmwareVersion);
        validateForBuild("marking", marking);
        validateForBuild("battery level", batteryLevel);

        // Key status is optional. Null selects the constructor without it rather than failing.
        if (keyStatus == null) {

            return new CliqKey(cliqIdentityBuilder.build(), marking, batteryLevel, asicFirmwareVersion);

        } else {

            validateForBuild("key status", keyStatus);
            return new CliqKey(cliqIdentityBuilder.build(), marking, batteryLevel, asicFirmwareVersion, keyStatus);
        }
    }

    /**
     * The message prefix differs from the identity builder's, so "Trying to build a CLIQ key
     * without marking." shows that the key-level check failed, not the identity check.
     */
    private static void validateForBuild(String detail, Object value) {
        if (value == null) {
            throw new IllegalStateException(String.format("Trying to build a CLIQ key without %s.", detail));
        }
    }

    /**
     * Delegates to the identity builder but returns this CliqKeyBuilder, so the chain of calls
     * stays on the outer builder.
     */
    public CliqKeyBuilder withAaCode(int aaCode) {
        cliqIdentityBuilder.withAaCode(aaCode);
        return this;
    }

    public CliqKeyBuilder withMksName(PaddedMksName mksName) {
        cliqIdentityBuilder.withMksName(mksName);
        return this;
    }

    public CliqKeyBuilder withFunctionCode(CliqFunctionCode functionCode) {
        cliqIdentityBuilder.withFunctionCode(functionCode);
        return this;
    }
    
    /**
     * The byte-to-code conversion happens inside the identity builder.
     */
    public CliqKeyBuilder withFunctionCode(byte functionCode) {
        cliqIdentityBuilder.withFunctionCode(functionCode);
        return this;
    }

    public CliqKeyBuilder withGr(int gr) {
        cliqIdentityBuilder.withGr(gr);
        return this;
    }

    public CliqKeyBuilder withUid(int uid) {
        cliqIdentityBuilder.withUid(uid);
        return this;
    }

    /**
     * Only null is rejected later by build; an empty string is accepted as a marking.
     */
    public CliqKeyBuilder withMarking(String markingString) {
        marking = markingString;
        return this;
    }

    public CliqKeyBuilder withAsicFirmwareVersion(Version asicFirmwareVersion) {
        this.asicFirmwareVersion = asicFirmwareVersion;
        return this;
    }

    public CliqKeyBuilder withBatteryLevel(Percentage batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    /**
     * Builds the status right away through KeyStatus.create from the raw values. It replaces any
     * status set earlier, the same as the other overload.
     */
    public CliqKeyBuilder withKeyStatus(boolean isKeyTimeValid, long keyTimeOffsetInSeconds, boolean isValidityUnlimited,
                                        Date validFrom, Date validUntil, boolean isLimitedValidityExpired,
                                        boolean canExecuteTimedFunction, boolean isTimedFunctionExecuting,
                                        int executedTimedFunctionCode, Date timedFunctionExecutionStarted) {

        this.keyStatus = KeyStatus.create(isKeyTimeValid, keyTimeOffsetInSeconds, isValidityUnlimited, validFrom, validUntil,
                                    isLimitedValidityExpired, canExecuteTimedFunction, isTimedFunctionExecuting,
                                    executedTimedFunctionCode, timedFunctionExecutionStarted);
        return this;
    }

    /**
     * Passing null clears a status set earlier, so build then uses the constructor without a key
     * status.
     */
    public CliqKeyBuilder withKeyStatus(KeyStatus keyStatus) {
        this.keyStatus = keyStatus;
        return this;
    }

    /**
     * @return true if the provided key has the same {@link CliqIdentity} of the key this builder is
     * building.
     */
    public boolean hasSameCliqIdentity(CliqKey otherCliqKey) {
        // Only the five identity values are compared; marking, firmware version, battery level and
        // key status are ignored. Any identity value not yet set makes the result false.
        return cliqIdentityBuilder.isSameCliqIdentity(otherCliqKey.getCliqIdentity());
    }

    /**
     * The nested identity builders are compared through their own equals, so two key builders are
     * equal only if their identity values match as well.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CliqKeyBuilder clqKeyBuilder = (CliqKeyBuilder) o;
        return new EqualsBuilder()
                .append(this.cliqIdentityBuilder, clqKeyBuilder.cliqIdentityBuilder)
                .append(this.marking, clqKeyBuilder.marking)
                .append(this.asicFirmwareVersion, clqKeyBuilder.asicFirmwareVersion)
                .append(this.batteryLevel, clqKeyBuilder.batteryLevel)
                .append(this.keyStatus, clqKeyBuilder.keyStatus)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(cliqIdentityBuilder)
                .append(marking)
                .append(asicFirmwareVersion)
                .append(batteryLevel)
                .append(keyStatus)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("cliqIdentityBuilder", cliqIdentityBuilder)
                .append("marking", marking)
                .append("asicFirmwareVersion", asicFirmwareVersion)
                .append("batteryLevel", batteryLevel)
                .append("keyStatus", keyStatus)
                .toString();
    }
}
