/*
 * Reports a failed PD conversation for one MAC address, carrying a message id and an error code.
 * Only the address takes part in equality, because equals is inherited. The text form lists all
 * three values.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.BleDeviceEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Failure of a PD conversation, holding a message resource id and an error code.
 */
public class BlePdConversationFailed extends BleDeviceEvent {

    private static final long serialVersionUID = 2251436853092466413L;

    /**
     * Stored as given; this class never looks the id up or checks it.
     */
    private final int messageResId;
    private final String errorCode;

    public BlePdConversationFailed(MacAddress macAddress, int messageResId, String errorCode) {
        super(macAddress);
        this.messageResId = messageResId;
        this.errorCode = errorCode;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // The base text from appendSuper comes first, followed by both failure values, so a log
        // line shows the address next to the id and code.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("messageResId", messageResId)
                .append("errorCode", errorCode)
                .toString();
    }
}
