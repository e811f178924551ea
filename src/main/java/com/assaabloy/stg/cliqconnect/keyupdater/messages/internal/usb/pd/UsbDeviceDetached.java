/*
 * Final event that identifies a USB device by a string id stored in UsbDeviceEvent.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

public final class UsbDeviceDetached extends UsbDeviceEvent {

    private static final long serialVersionUID = 1318993068479686458L;
    
    public UsbDeviceDetached(final String deviceId) {
        super(deviceId);
    }

}
