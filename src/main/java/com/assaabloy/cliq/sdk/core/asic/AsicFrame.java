/*
 * Parses and builds framed messages made of a five-byte header (frame type, slave address, master
 * address, command or acknowledgement code, data length), a data-and-MAC payload, and a trailing
 * checksum byte. The package-private constructor splits and checks received bytes, and fromBytes
 * wraps it to give null instead of an exception. Outgoing frames come from buildWithChecksum, or
 * from buildEncrypted, which MACs and encrypts the payload before passing it to buildWithChecksum.
 * Both builders share buildFrame for the layout, and checksumOf supplies the last byte.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesEncryptor;
import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.io.Serializable;

class AsicFrame implements Serializable {
    private static final long serialVersionUID = 4574183222120708524L;

    /**
     * The complete frame as received, returned unchanged by toBytes and toString; equals and
     * hashCode compare the parsed fields instead.
     */
    private final ImmutableByteArray bytes;

    private final FrameType frameType;
    private final byte slaveAddressByte;
    private final byte masterAddressByte;
    /**
     * Only one of commandCode and acknowledgementCode is filled, chosen by the frame type; the
     * other stays null.
     */
    private final CliqAsicCommandCode commandCode;
    private final CliqAsicAcknowledgementCode acknowledgementCode;
    /**
     * The payload between header and checksum, whose length comes from header byte 4; visible in
     * the package as well as through getDataAndMac.
     */
    final ImmutableByteArray dataAndMac;

    /**
     * Lays out the five header bytes followed by the payload, without a checksum, so both builders
     * can compute over it or append to it. Byte 4 counts only the payload, not the header or
     * checksum: a 3-byte payload gives an 8-byte array here, and 9 bytes once the checksum is
     * added.
     */
    private static ImmutableByteArray buildFrame(
            FrameType frameType,
            byte slaveAddressByte,
            byte masterAddressByte,
            byte commandCodeByte,
            ImmutableByteArray dataAndMac) {
        final int numDataBytes = dataAndMac.length();
        final int frameLength = numDataBytes + 5;
        byte[] commandBytes = new byte[frameLength];

        commandBytes[0] = frameType.getValue();
        commandBytes[1] = slaveAddressByte;
        commandBytes[2] = masterAddressByte;
        commandBytes[3] = commandCodeByte;
        commandBytes[4] = (byte) numDataBytes;
        ImmutableByteArray.arrayCopy(dataAndMac, 0, commandBytes, 5, numDataBytes);

        return new ImmutableByteArray(commandBytes);
    }

    /**
     * Returns null when the constructor throws IllegalArgumentException, for example on short
     * input, an unknown frame type, a length mismatch or a bad checksum; other exceptions still
     * propagate.
     */
    public static AsicFrame fromBytes(ImmutableByteArray bytes) {
        AsicFrame frame = null;
        try {
            frame = new AsicFrame(bytes);
        }
        catch (IllegalArgumentException e) {
            // return null
        }
        return frame;
    }

    FrameType getFrameType() {
        return frameType;
    }

    @Override
    public boolean equals(Object obj) {
        boolean areEqual = this == obj;
        if (!areEqual && (obj != null) && (getClass() == obj.getClass())) {
            AsicFrame that = (AsicFrame) obj;
            areEqual = (slaveAddressByte == that.slaveAddressByte)
                    && (masterAddressByte == that.masterAddressByte)
                    && (frameType == that.frameType)
                    && (commandCode == that.commandCode)
                    && (acknowledgementCode == that.acknowledgementCode)
                    && dataAndMac.equals(that.dataAndMac);
        }
        return areEqual;
    }

    CliqAsicAcknowledgementCode getAcknowledgementCode() {
        return acknowledgementCode;
    }

    CliqAsicCommandCode getCommandCode() {
        return commandCode;
    }

    public ImmutableByteArray getDataAndMac() {
        return dataAndMac;
    }

    public int getDataAndMacLength() {
        return dataAndMac.length();
    }

    /**
     * Keeps the low five bits of the master address byte, so 0xE3 gives 3; getNetworkAddress
     * applies the same mask to the slave byte.
     */
    public int getMark() {
        return masterAddressByte & 0b00011111;
    }

    public CliqAsicPortAddress getMasterPortAddress() {
        return CliqAsicPortAddress.fromByte(masterAddressByte);
    }

    public int getNetworkAddress() {
        return slaveAddressByte & 0b00011111;
    }

    public CliqAsicPortAddress getSlavePortAddress() {
        return CliqAsicPortAddress.fromByte(slaveAddressByte);
    }

    @Override
    public int hashCode() {
        // The null checks are needed because every frame leaves one of the two code fields null.
        int result = frameType.hashCode();
        result = result * 31 + slaveAddressByte;
        result = result * 31 + masterAddressByte;
        result = result * 31 + (commandCode != null ? commandCode.hashCode() : 0);
        result = result * 31 + (acknowledgementCode != null ? acknowledgementCode.hashCode() : 0);
        result = result * 31 + dataAndMac.hashCode();
        return result;
    }

    public ImmutableByteArray toBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return toBytes().toHexString();
    }

    /**
     * The checks run in a set order: the six-byte minimum (five header bytes plus checksum) comes
     * before any byte is read, the declared length before the payload is sliced, and the checksum
     * last. Any failure ends in IllegalArgumentException from the constructor.
     */
    AsicFrame(ImmutableByteArray bytes) {
        if (bytes.length() < 6) {
            throw new IllegalArgumentException(
                    String.format("Num bytes in command (%d) was less than expected (min %d)",
                            bytes.length(), 6));
        }

        this.bytes = bytes;
        
        frameType = FrameType.fromByte(bytes.get(0));
        slaveAddressByte = bytes.get(1);
        masterAddressByte = bytes.get(2);
        commandCode = (frameType == FrameType.COMMAND) ?
                CliqAsicCommandCode.fromByte(bytes.get(3)) : null;
        acknowledgementCode = (frameType == FrameType.RESPONSE) ?
                CliqAsicAcknowledgementCode.fromByte(bytes.get(3)) : null;
        // Byte 4 is read unsigned, so a declared count of 0xC8 means 200 payload bytes and an
        // expected total of 206.
        int numDataBytes = ByteUtil.byteToInt(bytes.get(4));
        int expectedLength = numDataBytes + 6;
        if (bytes.length() != expectedLength) {
            throw new IllegalArgumentException(
                    String.format("Num bytes in command (%d) differs from expected length (%d)",
                            bytes.length(), expectedLength));
        }
        
        // The slice covers indices 5 up to but not including numDataBytes + 5, which leaves the
        // final byte as the checksum.
        dataAndMac = bytes.getRange(5, numDataBytes + 5);

        validateChecksum(bytes);
    }

    /**
     * Appends the byte that makes the whole frame sum to zero modulo 256, which is the condition
     * the constructor checks when reading frames back.
     */
    static ImmutableByteArray buildWithChecksum(
            FrameType frameType,
            byte slaveAddressByte,
            byte masterAddressByte,
            byte commandCodeByte,
            ImmutableByteArray dataAndMac) {
        final ImmutableByteArray frameWithoutChecksum =
                buildFrame(frameType, slaveAddressByte, masterAddressByte,
                           commandCodeByte, dataAndMac);
        final byte checksumByte = checksumOf(frameWithoutChecksum);
        return frameWithoutChecksum.add(new byte[]{checksumByte});
    }

    /**
     * The MAC is calculated over the plain frame, whose length byte still counts only the
     * unencrypted data. The padded MAC is then appended to that data and the pair is encrypted.
     * The final frame is rebuilt around the encrypted bytes, so its length byte and checksum
     * describe the ciphertext.
     */
    static ImmutableByteArray buildEncrypted(
            CliqAsicSession session,
            FrameType frameType,
            byte slaveAddressByte,
            byte masterAddressByte,
            byte commandCodeByte,
            ImmutableByteArray dataAndMac) {
        final ImmutableByteArray unencryptedFrame =
                buildFrame(frameType, slaveAddressByte, masterAddressByte,
                           commandCodeByte, dataAndMac);
        final CliqAesEncryptor encryptor = session.requireEncryptor();
        final ImmutableByteArray paddedMac = encryptor.calculateAsicMac(unencryptedFrame);
        final ImmutableByteArray dataAndPaddedMac = dataAndMac.add(paddedMac);
        final ImmutableByteArray encryptedDataAndMac = encryptor.encryptAsic(dataAndPaddedMac);
        return buildWithChecksum(
                frameType, slaveAddressByte, masterAddressByte,
                commandCodeByte, encryptedDataAndMac);
    }

    /**
     * Sums the bytes as signed values and negates the total, so the frame plus the checksum adds
     * up to zero modulo 256. Example: bytes 0x82, 0x01, 0x02, 0x10, 0x00 sum to -126+1+2+16+0 =
     * -107, which gives checksum 107 (0x6B).
     */
    private static byte checksumOf(ImmutableByteArray bytes) {
        int sum = 0;
        for (Byte b: bytes) {
            sum += b;
        }
        return (byte) (0 - sum);
    }

    /**
     * Adds every byte, including the checksum, and keeps the low eight bits. Signed and unsigned
     * sums share the same low byte, so this matches checksumOf: for the example there, -107 + 107
     * = 0 passes.
     */
    private static void validateChecksum(ImmutableByteArray bytes) {
        int sum = 0;
        for (Byte b: bytes) {
            sum += b;
        }
        if ((sum & 0xFF) != 0) {
            throw new IllegalArgumentException("Checksum was incorrect.");
        }
    }
}
