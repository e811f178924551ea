/*
 * Event that wraps a single USB device id string, which the base class keeps.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

public class UsbPdScanFound extends UsbDeviceEvent {

    private static final long serialVersionUID = -8137555661727302127L;

    public UsbPdScanFound(final String deviceId) {
        super(deviceId) ;
    }

}
