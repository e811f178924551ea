/*
 * Converts between bytes, little-endian integers and upper-case hex text, and joins byte arrays.
 * Integers are read by padding short arrays to four bytes and decoding them in little-endian
 * order. Hex strings are split into two-character pairs, and joinArray and addAll copy their
 * inputs end to end into a new array.
 */
package com.assaabloy.stg.cliq.android.common.util;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Deprecated
public final class ByteUtil {

    private static final int HEX_RADIX = 16;
    private static final int TWO = 2;
    private static final int BYTE_MASK = 0xff;

    private ByteUtil() { /* Utility class. */ }

    /**
     * Masks off sign extension so the result lies in 0..255; for example, (byte) 0xF0 gives 240
     * instead of -16.
     */
    public static int toInt(byte b) {
        return b & BYTE_MASK;
    }

    /**
     * Returns a new array in reverse order and leaves the input unchanged.
     */
    public static byte[] reverse(byte[] value) {
        Validate.notNull(value);

        byte[] ret = new byte[value.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = value[ret.length - i - 1];
        }

        return ret;
    }

    /**
     * Decodes little-endian, so {0x01, 0x02} is padded with zeros at the high end to {01, 02, 00,
     * 00} and yields 0x0201 = 513; of a longer array only the first four bytes are read.
     */
    public static int byteArrayToInt(byte[] b) {
        byte[] bs = b;
        if (b.length < 4) { // If byte array is less than 4 bytes, value is too small. Pad it.
            bs = joinArray(b, new byte[4 - b.length]);
        }

        ByteBuffer bb = ByteBuffer.wrap(bs);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();
    }

    /**
     * Keeps only the low 16 bits, low byte first, so 0x1234 becomes {0x34, 0x12}.
     */
    public static byte[] toTwoByteArray(int value) {
        return ByteBuffer.allocate(TWO).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) value).array();
    }

    // Transforms hex string to byte array; strings containing "-" are rejected
    public static byte[] toByteArray(String hexString) {
        Validate.notNull(hexString, "Given hex string was null.");
        Validate.isTrue(hexString.length() % TWO == 0, "The hex string is not evenly divisible by 2.");
        Validate.isTrue(!hexString.contains("-"), "The hex string can only contain hex characters.");

        // For example, "0AFF" gives {0x0A, (byte) 0xFF}; each pair goes through Integer.parseInt
        // in base 16, which also accepts lower-case letters.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String str = hexString.substring(TWO * i, TWO * i + TWO);
            bytes[i] = (byte) Integer.parseInt(str, HEX_RADIX);
        }

        return bytes;
    }

    public static String toHexString(byte[] byteArray) {
        Validate.notNull(byteArray);
        StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            sb.append(toHexString(b));
        }

        return sb.toString();
    }

    public static String toHexString(byte b) {
        // %X formats a Byte argument as unsigned, so (byte) -1 prints as "FF".
        return String.format("%02X", b);
    }

    /**
     * Sizes the result first, then copies each array in argument order.
     */
    static byte[] joinArray(byte[]... arrays) {
        // Calculate length of new array
        int offset = 0;
        for (byte[] b : arrays) {
            offset += b.length;
        }

        byte[] joinedArray = new byte[offset];
        int currPosition = 0;
        for (byte[] b : arrays) {
            System.arraycopy(b, 0, joinedArray, currPosition, b.length);
            currPosition += b.length;
        }

        return joinedArray;
    }

    /**
     * Does the same concatenation as joinArray but requires at least one array; {1} and {2, 3}
     * give {1, 2, 3}.
     */
    public static byte[] addAll(byte[] first, byte[]... restarrays) {
        int totalLength = first.length;
        for (byte[] array : restarrays) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];

        int offset = 0;
        System.arraycopy(first, 0, result, offset, first.length);
        offset += first.length;

        for (byte[] array : restarrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
