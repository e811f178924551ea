/*
 * Phases handed to BlePdService's status handling; IDLE causes no change.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

public enum BlePdStatus {
    DISCONNECTED,
    CONNECTING,
    IDENTIFYING,
    IDLE,
    UPDATING
}
