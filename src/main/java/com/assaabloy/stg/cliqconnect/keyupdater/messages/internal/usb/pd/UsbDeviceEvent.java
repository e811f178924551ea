/*
 * Serializable base for events keyed by a USB serial number. Unlike the BLE base it defines no
 * equals or hashCode, so two instances are equal only if they are the same object.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base of the events about one USB PD, identified by its serial number.
 */
public class UsbDeviceEvent implements Serializable {

    private static final long serialVersionUID = -2585316452473071162L;

    /**
     * Accepted as given, with no check for null or empty values.
     */
    private final String serialNumber;

    public UsbDeviceEvent(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("serialNumber", serialNumber).toString();
    }
}
