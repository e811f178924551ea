/*
 * Identifies a key container by a kind (BLE key, BLE PD or USB PD) and one string. For the two BLE
 * kinds the string is the MAC address text; for USB PD it is the serial number. Instances come
 * only from the three factories, so the kind and the meaning of the string always match.
 * getMacAddress and getSerialNumber check the kind and throw UnsupportedOperationException for the
 * wrong one. Equality uses both kind and string, so the same MAC address as a BLE key and as a BLE
 * PD gives two different ids.
 */
package com.assaabloy.stg.cliqconnect.android.domain;

import com.assaabloy.stg.android.util.MacAddress;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Identifies a physical object (typically a key or Programming Device) from a certain
 * 'discovery channel' (i.e. bluetooth scan or reported by a USB connection to a programming
 * device).
 */
public class KeyContainerId implements Serializable {

    private static final long serialVersionUID = -3010183049244039166L;

    private final Type type;

    private final String idWithinType;

    private KeyContainerId(Type type, String idWithinType) {
        this.type = type;
        this.idWithinType = idWithinType;
    }

    /**
     * Stores the text form of the address; getMacAddress rebuilds a MacAddress from that text on
     * each call.
     */
    public static KeyContainerId forBleKey(MacAddress macAddress) {
        return new KeyContainerId(Type.BLE_KEY, macAddress.toString());
    }

    public static KeyContainerId forBlePd(MacAddress macAddress) {
        return new KeyContainerId(Type.BLE_PD, macAddress.toString());
    }

    public static KeyContainerId forUsbPd(String serialNumber) {
        return new KeyContainerId(Type.USB_PD, serialNumber);
    }

    public boolean isForBleKey() {
        return type == Type.BLE_KEY;
    }

    public boolean isForBlePd() {
        return type == Type.BLE_PD;
    }

    public boolean isForUsbPd() {
        return type == Type.USB_PD;
    }

    /**
     * Both BLE kinds pass this check; only USB PD throws.
     */
    public MacAddress getMacAddress() {
        if (type == Type.USB_PD) {
            throw new UnsupportedOperationException("Could not get MAC address for this id.");
        }
        return new MacAddress(idWithinType);
    }

    /**
     * The reverse of getMacAddress: only USB PD passes, and both BLE kinds throw.
     */
    public String getSerialNumber() {
        if (type != Type.USB_PD) {
            throw new UnsupportedOperationException("Could not get serial number for this id.");
        }
        return idWithinType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyContainerId that = (KeyContainerId) o;

        return new EqualsBuilder()
                .append(type, that.type)
                .append(idWithinType, that.idWithinType)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(type)
                .append(idWithinType)
                .toHashCode();
    }

    /**
     * The label follows the kind, "serialNumber" for USB PD and "macAddress" for the others.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("type", type)
                .append(type == Type.USB_PD ? "serialNumber" : "macAddress", idWithinType)
                .toString();
    }

    private enum Type {BLE_KEY, BLE_PD, USB_PD}

}
