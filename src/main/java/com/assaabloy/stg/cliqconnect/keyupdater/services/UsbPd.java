/*
 * Models a USB PD as a key container whose id is derived from its serial number. Its firmware
 * version stays null until it is set. Status changes are limited to the six states in
 * ALL_STATUSES.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import android.hardware.usb.UsbDevice;

import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Domain object of a USB PD, identified by its serial number.
 */
public class UsbPd extends AbstractKeyContainer {

    /**
     * The states a USB PD may take; setStatus rejects any other state with
     * IllegalArgumentException.
     */
    public static final Set<State> ALL_STATUSES = Collections.unmodifiableSet(EnumSet.of(
            State.ERROR,
            State.DISCONNECTED,
            State.AVAILABLE,
            State.CONNECTING,
            State.IDENTIFYING,
            State.IDENTIFIED
    ));

    private final String serialNumber;

    private Version pdFirmwareVersion;

    UsbPd(String serialNumber) {
        super(KeyContainerId.forUsbPd(serialNumber));
        this.serialNumber = serialNumber;
    }

    @Override
    public String getName() {
        // Returns the same localized string for every USB PD, so the name cannot tell two devices
        // apart; use the serial number for that.
        return ContextProvider.getString(R.string.generic_mpd_short);
    }

    @Override
    public void setStatus(State status) {
        Validate.isTrue(ALL_STATUSES.contains(status));
        this.status = status;
    }

    public static String getSerialNumber(UsbDevice usbDevice) {
        // Reads the serial from the Android device so callers can find the matching UsbPd by the
        // key the repository uses.
        return usbDevice.getSerialNumber();
    }

    public void setPdFirmwareVersion(Version pdFirmwareVersion) {
        this.pdFirmwareVersion = pdFirmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Version getPdFirmwareVersion() {
        return pdFirmwareVersion;
    }
}
