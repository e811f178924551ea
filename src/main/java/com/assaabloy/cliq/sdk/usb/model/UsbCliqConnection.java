package com.assaabloy.cliq.sdk.usb.model;

/**
 * A USB connection to a Cliq device (type specified by {@link T}).
 *
 * <p>
 *     This interface provides information that can be read from a USB CLIQ connection, currently
 *     connection status, and serial number.
 * </p>
 *
 */
public interface UsbCliqConnection<T extends UsbCliqDevice>
{

    /**
     * Returns the CLIQ device connected to this connection.
     * @return the device, or {@code null} if a CLIQ device has yet not been detected on this
     * connection.
     */
    T getDevice();

    /**
     * Returns the serial number of the USB host (hub or device) to which this connection is
     * connected.
     * @return the serial number
     */
    String getSerialNumber();

    /**
     * Returns the connection state.
     * @return the current connection state.
     */
    UsbCliqConnectionState getState();

    /**
     * Returns the connection (Android) name.
     *
     * <p>
     *     The Android name is an internal reference for the Android system. To uniquely identify
     *     a connection for the user, preferably use the device serial number instead.
     * </p>
     * @return the Android (USB system) name
     */
    String getUsbName();

    /**
     * Shorthand to check if a {@link T} is detected on this connection.
     * @return {@code true} if a device is detected, otherwise {@code false}
     * @see #getDevice(),#requireDevice().
     */
    boolean hasDevice();

    /**
     * Checks if the USB host is currently attached.
     * @return {@code true} if this connection is connected to a USB host, otherwise {@code false}.
     */
    boolean isAttached();

    /**
     * Shorthand to get the detected {@link T}.
     * @return the device.
     */
    T requireDevice();
}
