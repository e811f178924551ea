/*
 * Holds the fixed GATT services, characteristics and descriptors the SDK talks to as static
 * handles, and turns any handle into a readable log string. Each characteristic constant is
 * derived from its service constant, and each descriptor from its characteristic, so the constants
 * form a tree. The toLogString methods walk that tree upward. A handle equal to a declared
 * constant is shown by the constant's name, found by reflecting over this class's fields.
 * Otherwise its parent is described and the handle's own UUID is appended.
 */
package com.assaabloy.cliq.sdk.ble.gatt;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * This class contains all GATT attributes (services, characteristics and descriptors) that are used.
 */
public final class AttributeHandles {

    private AttributeHandles() {
    }

    /**
     * Static fields initialize in textual order, so this UUID must stay declared above every
     * descriptor constant that uses it; moved below them, those descriptors would be built with a
     * null UUID.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    // DeviceInformation Service

    public static final ServiceHandle DEVICE_INFORMATION_SERVICE
            = new ServiceHandle(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));

    public static final CharacteristicHandle FIRMWARE_REV_CHARACTERISTIC
            = DEVICE_INFORMATION_SERVICE
            .getCharacteristicHandle(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));

    public static final CharacteristicHandle HARDWARE_REV_CHARACTERISTIC
            = DEVICE_INFORMATION_SERVICE
            .getCharacteristicHandle(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));

    public static final CharacteristicHandle SOFTWARE_REV_CHARACTERISTIC
            = DEVICE_INFORMATION_SERVICE
            .getCharacteristicHandle(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));


    // BleKey Service

    public static final ServiceHandle BLE_KEY_SERVICE
            = new ServiceHandle(UUID.fromString("669a0c20-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_KEY_COMMAND_CHARACTERISTIC
            = BLE_KEY_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c21-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_KEY_RESPONSE_CHARACTERISTIC
            = BLE_KEY_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c22-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_KEY_NOTIFY_CHARACTERISTIC
            = BLE_KEY_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c23-0008-2482-e311-962ad0894ea7"));

    public static final DescriptorHandle BLE_KEY_NOTIFY_DESCRIPTOR
            = BLE_KEY_NOTIFY_CHARACTERISTIC
            .getDescriptorHandle(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);


    // Oad Service

    public static final ServiceHandle OAD_SERVICE
            = new ServiceHandle(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));

    public static final CharacteristicHandle OAD_IDENTIFY_CHARACTERISTIC
            = OAD_SERVICE.getCharacteristicHandle(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));

    public static final CharacteristicHandle OAD_BLOCK_TRANSFER_CHARACTERISTIC
            = OAD_SERVICE.getCharacteristicHandle(UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));

    public static final DescriptorHandle OAD_IDENTIFY_DESCRIPTOR
            = OAD_IDENTIFY_CHARACTERISTIC
            .getDescriptorHandle(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);

    public static final DescriptorHandle OAD_BLOCK_TRANSFER_DESCRIPTOR
            = OAD_BLOCK_TRANSFER_CHARACTERISTIC
            .getDescriptorHandle(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);


    // BlePd Service

    public static final ServiceHandle BLE_PD_SERVICE
            = new ServiceHandle(UUID.fromString("669a0C30-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_PD_COMMAND_CHARACTERISTIC
            = BLE_PD_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c31-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_PD_RESPONSE_CHARACTERISTIC
            = BLE_PD_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c32-0008-2482-e311-962ad0894ea7"));

    public static final CharacteristicHandle BLE_PD_NOTIFY_CHARACTERISTIC
            = BLE_PD_SERVICE
            .getCharacteristicHandle(UUID.fromString("669a0c33-0008-2482-e311-962ad0894ea7"));

    public static final DescriptorHandle BLE_PD_NOTIFY_DESCRIPTOR
            = BLE_PD_NOTIFY_CHARACTERISTIC
            .getDescriptorHandle(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);


    /**
     * Falls back from a constant name to "<characteristic description>,<descriptor uuid>". For
     * example, an unnamed descriptor 00002902-0000-1000-8000-00805f9b34fb under
     * FIRMWARE_REV_CHARACTERISTIC is described as
     * FIRMWARE_REV_CHARACTERISTIC,00002902-0000-1000-8000-00805f9b34fb.
     */
    private static String describeDescriptor(final DescriptorHandle descriptor) {
        final String declaredFieldName = findConstantName(descriptor);
        if (declaredFieldName != null) {
            return declaredFieldName;
        } else {
            return describeCharacteristic(descriptor.getCharacteristicHandle()) + ',' + descriptor.getUuid();
        }
    }

    /**
     * The public entry points wrap the description in the type name. An unknown characteristic
     * under BLE_KEY_SERVICE prints as CharacteristicHandle{BLE_KEY_SERVICE,<its uuid>}, while the
     * declared notify characteristic prints simply as
     * CharacteristicHandle{BLE_KEY_NOTIFY_CHARACTERISTIC}.
     */
    public static String toLogString(final DescriptorHandle descriptor) {
        return "DescriptorHandle{" + describeDescriptor(descriptor) + '}';
    }

    public static String toLogString(final CharacteristicHandle handle) {
        return "CharacteristicHandle{" + describeCharacteristic(handle) + '}';
    }

    public static String toLogString(final ServiceHandle service) {
        return "ServiceHandle{" + describeService(service) + '}';
    }

    private static String describeCharacteristic(final CharacteristicHandle characteristic) {
        final String declaredFieldName = findConstantName(characteristic);
        if (declaredFieldName != null) {
            return declaredFieldName;
        } else {
            return describeService(characteristic.getServiceHandle())
                    + ',' + characteristic.getUuid();
        }
    }

    /**
     * Services are the top of the chain, so an unnamed service is shown by its UUID alone.
     */
    private static String describeService(final ServiceHandle service) {
        final String declaredFieldName = findConstantName(service);
        if (declaredFieldName != null) {
            return declaredFieldName;
        } else {
            return service.getUuid().toString();
        }
    }

    /**
     * Returns the name of the constant in this class that holds an equal attribute, or null if there is none.
     */
    private static String findConstantName(final Object o) {
        // Each call reflects over every declared field, so the cost grows with the number of
        // constants. getDeclaredFields returns fields in no defined order, so if two constants
        // were ever equal, either name could be returned.
        for (final Field field : AttributeHandles.class.getDeclaredFields()) {
            // Only fields whose declared type is exactly the argument's runtime class are
            // compared, so the UUID field and the other handle kinds are skipped; a null argument
            // throws NullPointerException here.
            if (o.getClass().equals(field.getType())) {
                final Object fieldValue;
                try {
                    // Every candidate field is static, which is why a null receiver works; a field
                    // that can't be read is skipped rather than ending the lookup.
                    fieldValue = field.get(null);
                } catch (final IllegalAccessException e) {
                    continue;
                }
                // Matching uses equals, not identity, so a handle freshly built from a discovered
                // Android attribute still resolves to the constant's name when it compares equal.
                if (o.equals(fieldValue)) {
                    return field.getName();
                }
            }
        }
        return null;
    }
}
