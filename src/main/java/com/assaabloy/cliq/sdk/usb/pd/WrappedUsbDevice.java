/*
 * Wraps an Android UsbDevice through its interface at index 1. open() claims that interface, sends
 * two vendor control transfers and picks a bulk IN and a bulk OUT endpoint. read() and write()
 * then do bulk transfers with a 300 ms timeout, and close() releases everything. read() and
 * write() refuse to work until open() has found both endpoints.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class WrappedUsbDevice {

    private final Logger logger = new Logger(this, "WrappedUsbDevice");
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final UsbInterface usbInterface;
    /**
     * Reused by every read; read() copies out only the received bytes, so returned arrays never
     * share this buffer.
     */
    private final byte[] readBuffer;

    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    WrappedUsbDevice(UsbManager usbManager, UsbDevice usbDevice) {
        // Index 1 is used below, so fewer than two interfaces are rejected at construction.
        if (1 >= usbDevice.getInterfaceCount()) {
            throw new IllegalArgumentException("Invalid USB device!");
        }
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.usbInterface = usbDevice.getInterface(1);
        this.readBuffer = new byte[4096];
    }

    /**
     * Only bulk endpoints are kept; control and interrupt endpoints are ignored.
     */
    private Collection<UsbEndpoint> getBulkEndpoints() {
        List<UsbEndpoint> endpoints = new ArrayList<>();
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                endpoints.add(ep);
        }
        return endpoints;
    }

    /**
     * Once the connection is null, later calls return immediately.
     */
    void close() {
        logger.debug("close()");
        if (connection == null) {
            return;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        outEndpoint = null;
        inEndpoint = null;
    }

    String getDeviceName() {
        return usbDevice.getDeviceName();
    }

    boolean hasPermission() {
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * Returns false if the device cannot be opened or lacks a bulk IN and OUT pair. Endpoints then
     * stay null, so read and write refuse.
     */
    boolean open() {
        logger.debug("open()");
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }
        // Passing true asks Android to detach any kernel driver bound to the interface.
        connection.claimInterface(usbInterface, true);

        connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, // Host to device : Vendor Type : Device Recipient
                0x04, 8, 0, null, 0, 0);

        connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, // Host to device : Vendor Type : Device Recipient
                0x03, 26, 0, null, 0, 0);

        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // If several bulk endpoints share a direction, the last one listed wins.
        for (UsbEndpoint ep : getBulkEndpoints()) {
            if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                in = ep;
            else
                out = ep;
        }
        if (in != null && out != null) {
            outEndpoint = out;
            inEndpoint = in;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns at most 4096 bytes. A timeout, error or zero-length transfer gives EMPTY, and so
     * does a read before open, which also logs a warning.
     */
    ImmutableByteArray read() {
        if (connection != null && inEndpoint != null) {
            final int bytesRead = connection.bulkTransfer(inEndpoint, readBuffer, 4096, 300);
            if (bytesRead > 0) {
                return new ImmutableByteArray(Arrays.copyOfRange(readBuffer, 0, bytesRead));
            }
        } else {
            logger.warning("Tried to read before opening connection.");
        }
        return ImmutableByteArray.EMPTY;
    }

    /**
     * A negative result means failure; any non-negative byte count counts as success.
     */
    boolean write(ImmutableByteArray data) {
        logger.debug(String.format("write(data=%s)", data));
        if (connection == null || outEndpoint == null) {
            logger.warning("Tried to write before opening connection.");
            return false;
        }
        int byteCount = connection.bulkTransfer(outEndpoint, data.getRaw(), data.length(), 300);
        if (byteCount < 0) {
            return false;
        }
        return true;
    }

}
