/*
 * Identifies one characteristic by its service handle plus its own UUID, and resolves it against a
 * live BluetoothGatt on each call without caching the Android object. equals and hashCode use
 * exactly those two parts. Handles built from constants, from UUIDs or from Android objects
 * therefore compare equal whenever their service handles are equal and their UUIDs match. read,
 * write, setNotification and setWriteType each look up the Android characteristic first and return
 * false when it can't be found. read and write return only whether the operation was started.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Objects;
import java.util.UUID;

/**
 * An unambiguous wrapper around a remote GATT characteristic. Note that this is not the same as a {@link
 * BluetoothGattCharacteristic}.
 * <p/>
 * A characteristic handle is unambiguous in that it addresses a specific characteristic in a specific service. This is
 * useful in situations where two services present characteristics with the same UUID.
 */
public class CharacteristicHandle {

    private final Logger logger = new Logger(this, "CharacteristicHandle");

    private final ServiceHandle serviceHandle;
    private final UUID uuid;


    CharacteristicHandle(final ServiceHandle serviceHandle, final UUID characteristicUUID) {
        this.serviceHandle = serviceHandle;
        uuid = characteristicUUID;
    }

    /**
     * Takes the service from the Android characteristic itself, so handles built in callbacks keep
     * track of the service they came from.
     */
    public CharacteristicHandle(final BluetoothGattCharacteristic androidBtCharacteristic) {
        this(new ServiceHandle(androidBtCharacteristic.getService()),
                androidBtCharacteristic.getUuid());
    }

    public CharacteristicHandle(final UUID serviceUUID, final UUID characteristicUUID) {
        this(new ServiceHandle(serviceUUID), characteristicUUID);
    }


    /*package*/ String describe() {
        return serviceHandle.describe() + ',' + uuid;
    }

    @Override
    public boolean equals(final Object o) {
        // The class check below is exact, so a subclass instance never equals a
        // CharacteristicHandle, matching the exact-type comparison AttributeHandles uses.
        if (this == o) {
            return true;
        } else if (o == null || CharacteristicHandle.class != o.getClass()) {
            return false;
        } else {
            final CharacteristicHandle that = (CharacteristicHandle) o;
            return serviceHandle.equals(that.serviceHandle) && uuid.equals(that.uuid);
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(final BluetoothGatt gatt) {
        final BluetoothGattService bluetoothGattService = getService(gatt);
        // Null when the service lookup returns null or the service has no characteristic with this
        // UUID.
        return bluetoothGattService == null ? null : bluetoothGattService.getCharacteristic(uuid);
    }

    public DescriptorHandle getDescriptorHandle(final UUID descriptorUuid) {
        return new DescriptorHandle(this, descriptorUuid);
    }

    public BluetoothGattService getService(final BluetoothGatt gatt) {
        return serviceHandle.getService(gatt);
    }

    public ServiceHandle getServiceHandle() {
        return serviceHandle;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceHandle, uuid);
    }

    public boolean isAvailable(final BluetoothGatt gatt) {
        return getCharacteristic(gatt) != null;
    }

    /**
     * Compares against an Android characteristic without building a handle; both the UUID and the
     * owning service must match.
     */
    public boolean matches(final BluetoothGattCharacteristic androidBtCharacteristic) {
        return uuid.equals(androidBtCharacteristic.getUuid())
                && serviceHandle.matches(androidBtCharacteristic.getService());
    }

    public boolean read(final BluetoothGatt gatt) {
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(gatt);
        final boolean wasInitiated;

        // A false result means no request was queued; on true, the value arrives later through
        // onCharacteristicRead.
        if (gatt == null) {
            logger.warning("read() with null gatt instance.");
            wasInitiated = false;
        } else if (bluetoothGattCharacteristic == null) {
            logger.warning("read() with null characteristic instance.");
            wasInitiated = false;
        } else {
            wasInitiated = gatt.readCharacteristic(bluetoothGattCharacteristic);
        }

        return wasInitiated;
    }

    public boolean setNotification(final BluetoothGatt gatt, final boolean enabled) {
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(gatt);
        // This changes only Android's local registration. Remote notifications also need the
        // configuration descriptor written, as BleCliqGattHandler.enableNotification does.
        return bluetoothGattCharacteristic != null && gatt.setCharacteristicNotification(bluetoothGattCharacteristic, enabled);
    }

    /**
     * Set the write type that we will use when writing this characteristic.
     *
     * @see BluetoothGattCharacteristic#setWriteType(int)
     */
    public boolean setWriteType(final BluetoothGatt gatt, final int writeType) {
        // The write type is stored on the Android characteristic object, so it must be set before
        // write() and affects later writes made through that object.
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(gatt);
        if (bluetoothGattCharacteristic == null) {
            return false;
        } else {
            bluetoothGattCharacteristic.setWriteType(writeType);
            return true;
        }
    }

    @Override
    public String toString() {
        // Unlike AttributeHandles.toLogString, this never substitutes constant names; it always
        // prints the service description and the UUID.
        return "CharacteristicHandle{" + describe() + '}';
    }

    public boolean write(final BluetoothGatt gatt, final ImmutableByteArray value) {
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = getCharacteristic(gatt);
        final boolean wasInitiated;

        if (gatt == null) {
            logger.warning("write() with null gatt instance.");
            wasInitiated = false;
        } else if (bluetoothGattCharacteristic == null) {
            logger.warning("write() with null characteristic instance.");
            wasInitiated = false;
        } else {
            // The bytes are first stored on the Android characteristic and then the write is
            // queued. True means the write was queued, with its result arriving in
            // onCharacteristicWrite.
            final boolean setValue = bluetoothGattCharacteristic.setValue(value.getRaw());
            if (setValue) {
                wasInitiated = gatt.writeCharacteristic(bluetoothGattCharacteristic);
                if (!wasInitiated) {
                    logger.warning("write() where gatt.writeCharacteristic() failed.");
                }
            } else {
                logger.warning("write() where characteristic.setValue() failed.");
                wasInitiated = false;
            }
        }

        return wasInitiated;
    }
}
