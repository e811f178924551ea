/*
 * Builds the fixed 30-byte SESSION_CONNECT packet: a 16-byte session block, the connect function
 * code at offset 16, a 5-byte timestamp block at offsets 22 to 26, and a flag byte at offset 29.
 * buildConnectPacket fills these from a session. buildEmptyPacket leaves every byte zero except
 * the function code.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.nio.charset.StandardCharsets;

/**
 * This class helps construct SESSION_CONNECT packets.
 */
final class SessionConnectPacket {

    static ImmutableByteArray buildEmptyPacket() {
        return assemblePacket(new byte[16], new byte[5], false); //NOSONAR magic number
    }

    static ImmutableByteArray buildConnectPacket(final CliqAsicSession session) {
        return assemblePacket(buildSessionBlock(session), encodeDeviceVersionInfo(session.getTimeStamp()), true);
    }

    private static byte[] buildSessionBlock(final CliqAsicSession session) {
        final byte[] block = new byte[16];
        // Byte 0 keeps only the low 8 bits of the code. The padded MKS name bytes start at offset
        // 1, so they must fit in 15 bytes or arraycopy throws IndexOutOfBoundsException.
        block[0] = toByte(session.getAaCode());
        final byte[] mksBytes = toPaddedBytes(session.getMksName());
        System.arraycopy(mksBytes, 0, block, 1, mksBytes.length);
        return block;
    }

    private static ImmutableByteArray assemblePacket(final byte[] header, final byte[] body, final boolean flag) {
        final byte[] packet = new byte[30];
        System.arraycopy(header, 0, packet, 0, 16);
        packet[16] = CliqFunctionCode.F_CONNECT_SOFTWARE.toByte();

        System.arraycopy(body, 0, packet, 22, 5);
        if (flag) {
            packet[29] = (byte) 0x01;
        }

        return new ImmutableByteArray(packet);
    }

    private static byte[] toPaddedBytes(final PaddedMksName name) {
        return name.toPaddedString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Writes days and minutes as two bytes each, low byte first, then one byte of seconds; for
     * example, 300 days gives 0x2C then 0x01.
     */
    private static byte[] encodeDeviceVersionInfo(final CliqTimestamp timestamp) {
        final byte[] bytes = new byte[5];
        final int first = timestamp.getDays();
        bytes[0] = (byte) first;
        bytes[1] = (byte) (first >> 8);
        final int second = timestamp.getMinutes();
        bytes[2] = (byte) second;
        bytes[3] = (byte) (second >> 8);
        bytes[4] = (byte) timestamp.getSeconds();
        return bytes;
    }

    private static byte toByte(final int value) {
        return (byte) value;
    }
}
