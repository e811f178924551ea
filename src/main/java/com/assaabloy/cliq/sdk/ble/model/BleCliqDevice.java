/*
 * Serializable device reached over BLE that reports its BLE firmware version.
 */
package com.assaabloy.cliq.sdk.ble.model;

import com.assaabloy.stg.android.util.Version;

import java.io.Serializable;

public interface BleCliqDevice extends Serializable {
    Version getBleFirmwareVersion();

}
