/*
 * Event reporting the outcome of opening a cylinder for a device address, together with an error
 * code and a retry hint. The constructor is private, so instances come only from the two
 * factories, which differ only in the retry flag. Callers read that flag through
 * userShouldTryAgain, and isSuccessful checks the stored result against SUCCESS.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleKeyLockOpenResult extends BleDeviceEvent {
    private static final long serialVersionUID = 6476576630217745667L;
    private final BleCliqCylinderOpenResult result;
    private final String errorCode;
    private final boolean suggestRetry;

    private BleKeyLockOpenResult(MacAddress macAddress, BleCliqCylinderOpenResult result, String errorCode, boolean suggestRetry) {
        super(macAddress);
        this.result = result;
        this.errorCode = errorCode;
        this.suggestRetry = suggestRetry;
    }

    /**
     * Builds an event whose userShouldTryAgain returns true; the result and code are stored as
     * given, so a null result makes isSuccessful return false.
     */
    public static BleKeyLockOpenResult createForRetry(MacAddress macAddress, BleCliqCylinderOpenResult result, String errorCode) {
        return new BleKeyLockOpenResult(macAddress, result, errorCode, true);
    }

    public static BleKeyLockOpenResult createWithoutRetry(MacAddress macAddress, BleCliqCylinderOpenResult result, String errorCode) {
        return new BleKeyLockOpenResult(macAddress, result, errorCode, false);
    }

    public BleCliqCylinderOpenResult getResult() {
        return result;
    }

    /**
     * Compares by reference against the SUCCESS constant, so any other result, including null,
     * yields false.
     */
    public boolean isSuccessful() {
        return result == BleCliqCylinderOpenResult.SUCCESS;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean userShouldTryAgain() {
        return suggestRetry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleKeyLockOpenResult that = (BleKeyLockOpenResult) o;

        // appendSuper makes equality depend on the base event's equals as well as on the three
        // fields.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(result, that.result)
                .append(errorCode, that.errorCode)
                .append(suggestRetry, that.suggestRetry)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd, non-zero seeds; it folds in the base hash and the same
        // three fields that equals compares, which keeps the two consistent.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(result)
                .append(errorCode)
                .append(suggestRetry)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("result", result)
                .append("errorCode", errorCode)
                .append("suggestRetry", suggestRetry)
                .toString();
    }
}
