package com.assaabloy.cliq.sdk.ble;

/**
 * Interface representing GATT status codes
 */
public interface GattStatus {

    /**
     * Raw numeric status, e.g. 0x13 for GATT_CONN_TERMINATE_PEER_USER.
     */
    int toInt();
}
