/*
 * Identifies a GATT service by its UUID alone and looks it up on a BluetoothGatt connection,
 * returning null when the connection is null or lacks the service. It also creates the
 * characteristic handles beneath it.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable class containing GATT Service identification meta data.
 */
public class ServiceHandle {

    private final UUID uuid;

    public ServiceHandle(BluetoothGattService gattService) {
        this(gattService.getUuid());
    }

    public ServiceHandle(UUID uuid) {
        this.uuid = uuid;
    }

    String describe() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ServiceHandle.class != o.getClass()) {
            return false;
        }
        final ServiceHandle that = (ServiceHandle) o;
        return uuid.equals(that.uuid);
    }

    public CharacteristicHandle getCharacteristicHandle(UUID characteristicUuid) {
        // The new characteristic handle keeps this service handle as its parent.
        return new CharacteristicHandle(this, characteristicUuid);
    }

    public BluetoothGattService getService(BluetoothGatt gatt) {
        // A null gatt yields null, so isAvailable reports false for it instead of throwing.
        return gatt != null ? gatt.getService(uuid) : null;
    }


    public UUID getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    public boolean isAvailable(BluetoothGatt gatt) {
        return getService(gatt) != null;
    }

    public boolean matches(BluetoothGattService service) {
        // Compares UUIDs only; no other property of the service is checked.
        return uuid.equals(service.getUuid());
    }

    @Override
    public String toString() {
        return "ServiceHandle{" + describe() + '}';
    }
}
