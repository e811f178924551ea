/*
 * Parses the leading bytes of a 12-byte Bluetooth firmware image header, found at an offset in a
 * larger array, into a stack version, an image type, a firmware version and an image length.
 * Parsing happens once, in the constructor; the getters return the stored fields, building a new
 * Version on each call.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;

/**
 * Parsed header for a Bluetooth firmware image file.
 */
class FirmwareFileHeader {
    private final ImmutableByteArray bytes;
    private int length;
    private int stackMajor;
    private int stackMinor;
    private char imageType;
    private int versionMajor;
    private int versionMinor;
    private int versionBuild;

    /**
     * A 20-byte file accepts start indexes 0 to 8; any index that leaves fewer than 12 bytes is
     * rejected.
     */
    FirmwareFileHeader(ImmutableByteArray file, int startIndex) {
        if(startIndex < 0) {
            throw new IllegalArgumentException("Start index cannot be negative.");
        } else if(file.length() < startIndex + 12) {
            throw new IllegalArgumentException("The byte array is too small.");
        }

        this.bytes = file.getRange(startIndex, startIndex + 12);

        this.parseStackVersion();
        this.parseLength();
        this.parseVersion();
    }

    private void parseLength() {
        // Bytes 2 and 3 are a little-endian count of 4-byte units: byte 2 = 0x10 and byte 3 = 0x00
        // give 16 units, so a length of 64.
        int units = ByteUtil.bytesToIntBigEndian((byte) 0x00, (byte) 0x00, this.bytes.get(3), this.bytes.get(2));
        this.length = units * 4;
    }

    private void parseVersion() {
        this.versionMajor = ByteUtil.bytesToIntBigEndian(this.bytes.get(7));
        this.versionMinor = ByteUtil.bytesToIntBigEndian(this.bytes.get(6));
        this.versionBuild = ByteUtil.bytesToIntBigEndian((byte) 0x00, (byte) 0x00, this.bytes.get(5), this.bytes.get(4));
    }

    private void parseStackVersion() {
        // Bytes 0 and 1 form a little-endian 16-bit value: bits 9 and up hold the major version,
        // bits 1 to 8 the minor, and bit 0 the image type. For 0x0405 that gives major 2, minor 2
        // and type 'B'.
        int bluetoothStackVersion = ByteUtil.bytesToIntBigEndian((byte) 0x00, (byte) 0x00, this.bytes.get(1), this.bytes.get(0));
        this.stackMajor = (bluetoothStackVersion >> 9);
        this.stackMinor = (bluetoothStackVersion >> 1) & 0b11111111;
        this.imageType = ((bluetoothStackVersion & 0b1) == 0) ? 'A' : 'B';
    }

    Version getBluetoothStackVersion() {
        return new Version(stackMajor, stackMinor);
    }

    int getLength() {
        return this.length;
    }

    Version getVersion() {
        return new Version(this.versionMajor, this.versionMinor, Integer.valueOf(this.versionBuild));
    }

    ImmutableByteArray getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "BleCliqKeyFirmwareFileHeader{" +
                "length=" + length +
                ", bluetoothStackVersion=" + getBluetoothStackVersion() +
                ", imageType=" + imageType +
                ", version=" + getVersion() +
                ", bytes=" + bytes.toHexString() +
                '}';
    }
}
