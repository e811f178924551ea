/*
 * Reports a failed USB PD conversation, carrying a message id and an error code. It inherits
 * identity equality from its base, so two failures with the same values are still unequal.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Failure of a USB PD conversation, holding a message resource id and an error code.
 */
public class UsbPdConversationFailed extends UsbDeviceEvent {

    private static final long serialVersionUID = 8853713170925417322L;

    /**
     * Kept unresolved; nothing here looks up the id or checks it.
     */
    private final int messageResId;
    private final String errorCode;

    public UsbPdConversationFailed(String serialNumber, int messageResId, String errorCode) {
        super(serialNumber);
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
        // The nested base text supplies the serial number, and the message id and error code
        // follow it.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("messageResId", messageResId)
                .append("errorCode", errorCode)
                .toString();
    }
}
