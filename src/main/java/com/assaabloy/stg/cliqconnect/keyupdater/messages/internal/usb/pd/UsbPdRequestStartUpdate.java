/*
 * Event carrying just a USB device id string; all of its state lives in the UsbDeviceEvent base.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

public class UsbPdRequestStartUpdate extends UsbDeviceEvent {

    private static final long serialVersionUID = -6867884394174374183L;

    public UsbPdRequestStartUpdate(String deviceId) {
        super(deviceId);
    }

}
