package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd;

import com.assaabloy.stg.android.util.Version;

/**
 * The USB firmware version read from the USB PD with this serial number.
 */
public class UsbPdUsbFirmwareVersionResponse extends UsbDeviceEvent {

    private static final long serialVersionUID = -4670148279551238907L;

    private final Version firmwareVersion;

    public UsbPdUsbFirmwareVersionResponse(String serialNumber, Version firmwareVersion) {
        super(serialNumber);
        this.firmwareVersion = firmwareVersion;
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }
}
