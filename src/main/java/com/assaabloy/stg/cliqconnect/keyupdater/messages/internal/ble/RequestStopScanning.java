package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble;

/**
 * Carries no data; the message type alone asks for scanning to stop.
 */
public class RequestStopScanning {
}
