/*
 * Message wrapping a BluetoothGatt connection that exposes it and its device's address string;
 * equality and hashing go by the BluetoothDevice the connection reports, not by the connection
 * object.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.Objects;

public class GattBleKeyReady {
    private final BluetoothGatt gatt;

    public GattBleKeyReady(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public String getMacAddress() {
        return gatt.getDevice().getAddress();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GattBleKeyReady that = (GattBleKeyReady) o;

        BluetoothDevice device = gatt.getDevice();
        BluetoothDevice thatDevice = that.gatt.getDevice();

        // Distinct instances whose devices are null never compare equal, not even to each other.
        return device != null && thatDevice != null && Objects.equals(device, thatDevice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gatt.getDevice());
    }
}
