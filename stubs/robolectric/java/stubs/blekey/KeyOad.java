/*
 * The OAD (over-the-air download) part of the BLE key stand-in: an image header written to the
 * identify characteristic in normal mode restarts the key in OAD mode; in OAD mode the key asks
 * for the image block by block over the block-transfer characteristic and, with the last block,
 * restarts with the image's version as its BLE firmware.
 */
package stubs.blekey;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;

import java.util.UUID;

class KeyOad {

    private static final int BLOCK_SIZE = 16;

    private final BleKeyStandIn key;
    private final BluetoothGattService[] normalServices;
    private final BluetoothGattService oadService;
    private final BluetoothGattCharacteristic block;
    private boolean inOadMode;
    private byte[] image;
    private byte[] header;
    private int blocksReceived;

    KeyOad(BleKeyStandIn key, BluetoothGattService[] normalServices, BluetoothGattService oadService,
           BluetoothGattCharacteristic identify, BluetoothGattCharacteristic block) {
        this.key = key;
        this.normalServices = normalServices;
        this.oadService = oadService;
        this.block = block;
        key.offer(normalServices);
    }

    boolean isInOadMode() {
        return inOadMode;
    }

    /** Blocks of the image received so far in OAD mode. */
    int getBlocksReceived() {
        return blocksReceived;
    }

    void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(AttributeHandles.OAD_IDENTIFY_CHARACTERISTIC.getUuid()) && value.length >= 12) {
            header = value.clone();
            if (inOadMode) {
                // Header bytes 2-3: image length in 4-byte words.
                image = new byte[((header[2] & 0xff) | (header[3] & 0xff) << 8) * 4];
                blocksReceived = 0;
                key.notifyOad(block, new byte[]{0, 0});
            } else {
                inOadMode = true;
                key.offer(oadService);
                key.reboot();
            }
        } else if (characteristic.equals(block.getUuid()) && image != null && value.length == BLOCK_SIZE + 2) {
            int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            System.arraycopy(value, 2, image, index * BLOCK_SIZE, BLOCK_SIZE);
            blocksReceived = index + 1;
            if (blocksReceived * BLOCK_SIZE < image.length) {
                key.notifyOad(block, new byte[]{(byte) blocksReceived, (byte) (blocksReceived >> 8)});
            } else {
                finish();
            }
        }
    }

    /** Boots the new image: header bytes 4-5 build, 6 minor, 7 major. */
    private void finish() {
        key.setBleFirmwareVersion((header[7] & 0xff) + "." + (header[6] & 0xff) + "." + ((header[4] & 0xff) | (header[5] & 0xff) << 8));
        inOadMode = false;
        image = null;
        key.offer(normalServices);
        key.reboot();
    }
}
