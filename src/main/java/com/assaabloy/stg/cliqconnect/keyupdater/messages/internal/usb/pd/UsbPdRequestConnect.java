/*
 * Event that holds only a USB device id string, passed to the UsbDeviceEvent base.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

public class UsbPdRequestConnect extends UsbDeviceEvent {

    private static final long serialVersionUID = -4599301284103308039L;

    public UsbPdRequestConnect(String deviceId) {
        super(deviceId);
    }

}
