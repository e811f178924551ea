/*
 * Request event for a key at a MAC address that also carries the old and new PIN codes. Equality
 * and hashing cover both pins plus the superclass state.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BleKeyRequestStartPinChange extends BleDeviceEvent {

    private static final long serialVersionUID = -1166505844598584092L;

    private final PinCode oldPin;
    private final PinCode newPin;

    public BleKeyRequestStartPinChange(MacAddress macAddress, PinCode oldPin, PinCode newPin) {
        super(macAddress);
        this.oldPin = oldPin;
        this.newPin = newPin;
    }

    public PinCode getOldPin() {
        return oldPin;
    }

    public PinCode getNewPin() {
        return newPin;
    }

    /**
     * Equal only for the exact same class, matching superclass equality and matching old and new
     * pins; EqualsBuilder treats two null pins as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        BleKeyRequestStartPinChange other = (BleKeyRequestStartPinChange) obj;

        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.oldPin, other.oldPin)
                .append(this.newPin, other.newPin)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs odd seeds such as 17 and 37. Fields are mixed in the same order
        // that equals compares them, so equal requests hash alike.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(oldPin)
                .append(newPin)
                .toHashCode();
    }

}
