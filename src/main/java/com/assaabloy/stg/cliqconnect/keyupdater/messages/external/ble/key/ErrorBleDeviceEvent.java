/*
 * Adds an error code to the MAC-keyed event. Because equals is inherited, two errors at one
 * address with different codes still compare equal.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base of the error events about a BLE device, carrying the error code.
 */
public class ErrorBleDeviceEvent extends BleDeviceEvent {

    private static final long serialVersionUID = -1937472263418873706L;

    private final String errorCode;

    public ErrorBleDeviceEvent(MacAddress macAddress, String errorCode) {
        super(macAddress);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // appendSuper nests the base class's text, so macAddress appears inside the parent part
        // and errorCode follows it.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("errorCode", errorCode)
                .toString();
    }
}
