package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble;

/**
 * Asks for scanning to start unless a selected device is busy.
 */
public class RequestStartScanningIfNotBusy {
}
