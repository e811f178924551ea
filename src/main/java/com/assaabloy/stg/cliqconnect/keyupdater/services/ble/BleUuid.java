/*
 * Defines the GATT service, characteristic and descriptor UUIDs used by the BLE code. It also
 * turns UUIDs into readable names for logs by searching this class's own UUID fields through
 * reflection. Two helpers build UUIDs: one puts a four-digit alias into the TI base UUID, and the
 * other rebuilds the canonical hyphenated form from a string of 32 hex digits.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.lang.reflect.Field;
import java.util.UUID;

public final class BleUuid {

  /**
   * These sit on the Bluetooth SIG base UUID 0000xxxx-0000-1000-8000-00805f9b34fb. 0x180A is the
   * standard Device Information service, and 0x2A26 to 0x2A28 are its firmware, hardware and
   * software revision strings.
   */
  public static final UUID DEVICE_INFORMATION_SERVICE = UUID
      .fromString("0000180a-0000-1000-8000-00805f9b34fb");
  public static final UUID FIRMWARE_REV_CHARACTERISTIC = UUID
      .fromString("00002a26-0000-1000-8000-00805f9b34fb");
  public static final UUID HARDWARE_REV_CHARACTERISTIC = UUID
      .fromString("00002a27-0000-1000-8000-00805f9b34fb");
  public static final UUID SOFTWARE_REV_CHARACTERISTIC = UUID
      .fromString("00002a28-0000-1000-8000-00805f9b34fb");

  /**
   * "Client Characteristic Configuration" descriptor (0x2902).
   *
   * <p>Required to set notifications on
   */
  public static final UUID NOTIFY_CONFIG_DESCRIPTOR = UUID
      .fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * OAD UUIDs use the TI base, with the 16-bit alias ffc0, ffc1 or ffc2 in hex characters 4 to 7.
   */
  public static final UUID OAD_SERVICE = UUID
      .fromString("f000ffc0-0451-4000-b000-000000000000");
  /**
   * The set bits cover exactly hex characters 4 to 7 of the first group, which is where the 16-bit
   * alias sits in the OAD UUIDs.
   */
  public static final UUID OAD_SERVICE_UUID_MASK = UUID
      .fromString("0000ffff-0000-0000-0000-000000000000");
  public static final UUID OAD_IDENTIFY_CHARACTERISTIC = UUID
      .fromString("f000ffc1-0451-4000-b000-000000000000");
  public static final UUID OAD_BLOCK_TRANSFER_CHARACTERISTIC = UUID
      .fromString("f000ffc2-0451-4000-b000-000000000000");

  /**
   * Mobile PD service, alias 0x0C30.
   */
  public static final UUID MOBILE_PD_BLE_SERVICE = UUID.fromString("669a0C30-0008-2482-e311-962ad0894ea7");

  /**
   * Mobile PD command characteristic, alias 0x0C31.
   */
  public static final UUID MOBILE_PD_BLE_COMMAND_CHARACTERISTIC = UUID.fromString("669a0c31-0008-2482-e311-962ad0894ea7");

  /**
   * Mobile PD response characteristic, alias 0x0C32.
   */
  public static final UUID MOBILE_PD_BLE_RESPONSE_CHARACTERISTIC = UUID.fromString("669a0c32-0008-2482-e311-962ad0894ea7");

  /**
   * Mobile PD notify characteristic, alias 0x0C33.
   */
  public static final UUID MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC = UUID.fromString("669a0c33-0008-2482-e311-962ad0894ea7");

  /**
   * Key service, alias 0x0C20.
   */
  public static final UUID BLE_KEY_SERVICE = UUID.fromString("669a0c20-0008-2482-e311-962ad0894ea7");

  /**
   * Key command characteristic, alias 0x0C21.
   */
  public static final UUID BLE_KEY_COMMAND_CHARACTERISTIC = UUID.fromString("669a0c21-0008-2482-e311-962ad0894ea7");

  /**
   * Key response characteristic, alias 0x0C22.
   */
  public static final UUID BLE_KEY_RESPONSE_CHARACTERISTIC = UUID.fromString("669a0c22-0008-2482-e311-962ad0894ea7");

  /**
   * Key notify characteristic, alias 0x0C23.
   */
  public static final UUID BLE_KEY_NOTIFY_CHARACTERISTIC = UUID.fromString("669a0c23-0008-2482-e311-962ad0894ea7");

  /**
   * Characters 4 to 7 are the zeros that toTiUuidFrom16BitAlias replaces with an alias.
   */
  private static final String TI_BASE_UUID = "f0000000-0451-4000-b000-000000000000";
  /**
   * These are positions in the final 36-character string, inserted in ascending order. Each one
   * already counts the hyphens before it: 8, then 8+4+1=13, 18 and 23.
   */
  private static final int[] HYPHEN_POSITIONS = {8, 13, 18, 23};

  private BleUuid() {
  }

  public static String getReadableNameForLogging(BluetoothGattDescriptor descriptor) {
    return getReadableNameForLogging(descriptor.getUuid());
  }

  public static String getReadableNameForLogging(BluetoothGattCharacteristic characteristic) {
    // Only the characteristic overload maps null to "<null>"; the other two call getUuid directly.
    return characteristic == null ? "<null>" : getReadableNameForLogging(characteristic.getUuid());
  }

  public static String getReadableNameForLogging(BluetoothGattService service) {
    return getReadableNameForLogging(service.getUuid());
  }

  /**
   * Returns the name of the first static UUID field whose value equals uuid, so
   * FIRMWARE_REV_CHARACTERISTIC's value logs as "FIRMWARE_REV_CHARACTERISTIC". A UUID that matches
   * no field comes back as "<UUID:...>".
   */
  private static String getReadableNameForLogging(UUID uuid) {
    for (Field field : BleUuid.class.getDeclaredFields()) {
      // OAD_SERVICE_UUID_MASK also passes this type test, so a UUID equal to the mask would be
      // named after it.
      if (UUID.class.equals(field.getType())) {
        UUID current;
        try {
          // The get(null) call works because every UUID field in this class is static.
          current = ((UUID)field.get(null));
        } catch (IllegalAccessException e) {
          continue;
        }
        if (current.equals(uuid)) {
          return field.getName();
        }
      }
    }
    return String.format("<UUID:%s>", uuid);
  }

  /**
   * These bound the alias span, characters 4 up to but not including 8, in the base string.
   */
  private static final int ALIAS_START_16_BIT = 4;
  private static final int ALIAS_END = 8;

  /**
   * Modifies the TI base UUID, given a 16-bit alias.
   */
  public static UUID toTiUuidFrom16BitAlias(String alias) {
    return toUuidFrom16BitAlias(alias, TI_BASE_UUID);
  }

  private static UUID toUuidFrom16BitAlias(String alias, String baseUuid) {
    // For example, alias "ffc1" gives "f000" + "ffc1" + "-0451-4000-b000-000000000000", which
    // equals OAD_IDENTIFY_CHARACTERISTIC. A four-character alias fills exactly the replaced span.
    return UUID.fromString(baseUuid.substring(0, ALIAS_START_16_BIT) + alias
        + baseUuid.substring(ALIAS_END));
  }

  /**
   * Create an UUID from a String of hex digits; any hyphens in it are ignored.
   * @param uuidAsDigits String of 32 hex digits
   * @return The resulting UUID
   *
   */
  public static UUID fromString(String uuidAsDigits) {
    // Stripping hyphens first lets both plain and hyphenated input come out the same way. With
    // fewer than 20 characters left, the last insert at 23 throws StringIndexOutOfBoundsException.
    final StringBuilder sb = new StringBuilder(uuidAsDigits.replace("-", ""));
    for (final int pos : HYPHEN_POSITIONS) {
      sb.insert(pos, '-');
    }
    return UUID.fromString(sb.toString());
  }
}
