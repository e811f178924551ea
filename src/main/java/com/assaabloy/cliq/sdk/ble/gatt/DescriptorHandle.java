/*
 * Identifies one GATT descriptor by pairing a characteristic handle with the descriptor's UUID,
 * and resolves it on demand against a live BluetoothGatt connection. A lookup runs from the
 * descriptor handle to the characteristic handle to the service. getDescriptor yields null when
 * the characteristic is missing, and isAvailable, read and write all rest on it. Equality, hashing
 * and the describe text combine the characteristic handle with the descriptor UUID, so a handle
 * built from a discovered descriptor equals one built from raw UUIDs when those identities match.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable class containing GATT Characteristic Descriptor identification meta data.
 */
public class DescriptorHandle {

    /**
     * Used only by read and write to log why they returned false.
     */
    private final Logger logger = new Logger(this, "DescriptorHandle");

    private final CharacteristicHandle characteristicHandle;
    private final UUID uuid;

    /**
     * Takes both the owning characteristic and the UUID from an already discovered descriptor.
     */
    public DescriptorHandle(BluetoothGattDescriptor gattDescriptor) {
        this(new CharacteristicHandle(gattDescriptor.getCharacteristic()), gattDescriptor.getUuid());
    }

    public DescriptorHandle(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        this(new CharacteristicHandle(serviceUuid, characteristicUuid), descriptorUuid);
    }

    DescriptorHandle(CharacteristicHandle characteristicHandle, UUID uuid) {
        this.characteristicHandle = characteristicHandle;
        this.uuid = uuid;
    }

    String describe() {
        // Appends the descriptor UUID after the characteristic's own description, separated by a
        // comma.
        return characteristicHandle.describe() + "," + uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, so an instance of a subclass never equals a DescriptorHandle.
        if (o == null || DescriptorHandle.class != o.getClass()) {
            return false;
        }
        final DescriptorHandle that = (DescriptorHandle) o;
        return characteristicHandle.equals(that.characteristicHandle)
                && uuid.equals(that.uuid);
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        return characteristicHandle.getCharacteristic(gatt);
    }

    public CharacteristicHandle getCharacteristicHandle() {
        return characteristicHandle;
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGatt gatt) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
        // Returns null when the characteristic is missing from the connection; otherwise returns
        // whatever the characteristic reports for this UUID, which may also be null.
        return characteristic != null ? characteristic.getDescriptor(uuid) : null;
    }

    public BluetoothGattService getService(BluetoothGatt gatt) {
        return characteristicHandle.getService(gatt);
    }

    public ServiceHandle getServiceHandle() {
        return characteristicHandle.getServiceHandle();
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(characteristicHandle, uuid);
    }

    public boolean isAvailable(BluetoothGatt gatt) {
        return getDescriptor(gatt) != null;
    }

    public boolean matches(BluetoothGattDescriptor dscr) {
        // Checks the descriptor UUID first, then delegates the comparison of the owning
        // characteristic to the characteristic handle.
        return uuid.equals(dscr.getUuid())
                && characteristicHandle.matches(dscr.getCharacteristic());
    }

    /**
     * Returns true only when a descriptor was found and readDescriptor accepted the request; on
     * Android the value itself arrives later through the GATT callback.
     */
    public boolean read(BluetoothGatt gatt) {
        boolean result = false;
        final BluetoothGattDescriptor dscr = getDescriptor(gatt);
        if (gatt == null) {
            logger.warning("read() with null gatt instance.");
        } else if (dscr == null) {
            logger.warning("read() with null descriptor instance.");
        } else {
            result = gatt.readDescriptor(dscr);
        }
        return result;
    }

    @Override
    public String toString() {
        return "DescriptorHandle{" + describe() + '}';
    }

    /**
     * Returns false, with a warning naming the step, when the gatt is null, the descriptor is
     * missing, setValue rejects the bytes or writeDescriptor rejects the request.
     */
    public boolean write(BluetoothGatt gatt, ImmutableByteArray value) {
        boolean result = false;
        final BluetoothGattDescriptor descriptor = getDescriptor(gatt);
        if (gatt == null) {
            logger.warning("write() with null gatt instance.");
        } else if (descriptor == null) {
            logger.warning("write() with null descriptor instance.");
        } else if (descriptor.setValue(value.getRaw())) {
            result = gatt.writeDescriptor(descriptor);
            if (!result) {
                logger.warning("write() where gatt.writeDescriptor() failed.");
            }
        } else {
            logger.warning("write() where descriptor.setValue() failed.");
        }
        return result;
    }
}
