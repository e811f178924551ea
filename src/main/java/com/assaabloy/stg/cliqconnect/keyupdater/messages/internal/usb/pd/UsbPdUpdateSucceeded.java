/*
 * Event whose only data is a USB device id, stored by the UsbDeviceEvent base.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

public class UsbPdUpdateSucceeded extends UsbDeviceEvent {

    private static final long serialVersionUID = -5054400049099463926L;

    public UsbPdUpdateSucceeded(final String deviceId) {
        super(deviceId);
    }

}
