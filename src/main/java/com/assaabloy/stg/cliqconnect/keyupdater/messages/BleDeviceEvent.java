/*
 * Serializable base for events keyed by one MAC address. Equality and hash use only that address
 * and the exact runtime class. Unless a subclass overrides equals, two events of the same subclass
 * at one address compare equal even when their own fields differ.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages;

import com.assaabloy.stg.android.util.MacAddress;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base of the events about one BLE device, identified by its MAC address.
 */
public class BleDeviceEvent implements Serializable {

    private static final long serialVersionUID = 4181436521730940127L;

    private final MacAddress macAddress;

    public BleDeviceEvent(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass rather than instanceof means a subclass event never equals a
        // base or sibling event at the same address, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        return new EqualsBuilder().append(macAddress, ((BleDeviceEvent) o).macAddress).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same single field as equals, so equal events hash alike; HashCodeBuilder
        // takes two odd numbers as its seed and multiplier.
        return new HashCodeBuilder(17, 37).append(macAddress).toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("macAddress", macAddress).toString();
    }
}
