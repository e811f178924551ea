/*
 * Failure event for a device address that also holds an int message resource id and an error code
 * string, and compares the base event plus both values for equality.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import java.util.Objects;

public class BleKeyConversationFailed extends BleDeviceEvent {
    private static final long serialVersionUID = 5860821180040072322L;
    private final int messageResId;
    private final String errorCode;

    public BleKeyConversationFailed(MacAddress macAddress, int messageResId, String errorCode) {
        super(macAddress);
        this.messageResId = messageResId;
        this.errorCode = errorCode;
    }

    public int getMessageResId() {
        return messageResId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        BleKeyConversationFailed that = (BleKeyConversationFailed) o;
        // Objects.equals autoboxes the int id, and it accepts null codes, so two events with null
        // codes and equal ids match.
        return Objects.equals(messageResId, that.messageResId) && Objects.equals(errorCode, that.errorCode);
    }

    @Override
    public int hashCode() {
        // Hashes only the id and the code; equal events still hash alike because equals requires
        // both to match.
        return Objects.hash(messageResId, errorCode);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
