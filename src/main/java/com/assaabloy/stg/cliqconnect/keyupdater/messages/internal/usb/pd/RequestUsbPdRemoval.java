package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

/**
 * Asks to remove the USB PD with this serial number.
 */
public class RequestUsbPdRemoval extends UsbDeviceEvent {

    private static final long serialVersionUID = 5506923480130925315L;

    public RequestUsbPdRemoval(String serialNumber) {
        super(serialNumber);
    }
}
