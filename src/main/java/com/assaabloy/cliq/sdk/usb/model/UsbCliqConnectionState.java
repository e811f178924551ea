package com.assaabloy.cliq.sdk.usb.model;

/**
 * The current state of a {@link UsbCliqConnection}.
 */
public enum UsbCliqConnectionState
{
    /**
     * Connection has no valid connection.
     */
    DISCONNECTED,

    /**
     * Connection is attempting to establish a communication channel to a USB host, and to identify
     * the CLIQ device connected to that host.
     */
    CONNECTING,

    /**
     * Connection has established a communication channel to a USB host and is identifying
     * the CLIQ device connected to that host.
     */
    IDENTIFYING,

    /**
     * Connection is fully set up.
     */
    CONNECTED,

    /**
     * Connection is disconnecting from the current USB host.
     */
    DISCONNECTING
}
