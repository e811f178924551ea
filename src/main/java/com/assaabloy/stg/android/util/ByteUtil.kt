package com.assaabloy.stg.android.util

import android.util.Base64

/**
 * Utility class for converting to and from bytes.
 */
object ByteUtil {

    private const val TWO = 2
    private const val HEX_RADIX = 16
    private const val BYTE_MASK = 0xFF

    /**
     * Convert an array of bytes to an uppercase hexadecimal string where each byte is converted to 2
     * hexadecimal characters with the leftmost (most significant) byte on the left. For example, the
     * bytes with the values (1, 32, 128, 255) will be returned as the string "012080FF".
     *
     * @param bytes The bytes to convert to hexadecimal.
     * @return An uppercase hexadecimal string representation of the bytes.
     */
    @JvmStatic
    fun bytesToHexString(vararg bytes: Byte): String = bytes.joinToString(separator = "") { "%02X".format(it) }

    /**
     * Convert a string of hexadecimal characters to bytes.
     *
     * @param hexString The hexadecimal string representation of the bytes.
     * @return The converted bytes.
     * @throws IllegalArgumentException if the provided hex string has an invalid number of characters
     * (has to be even).
     */
    @JvmStatic
    fun hexStringToBytes(hexString: String): ByteArray {
        val length = hexString.length
        // Every byte needs exactly two characters, so odd lengths are rejected. An empty string
        // passes and gives an empty array.
        if (length % TWO != 0) {
            throw IllegalArgumentException("Hex string must have an even number of characters.")
        }
        val bytes = ByteArray(length / TWO)
        var i = 0
        while (i < length) {
            try {
                // Each pair parses to 0..255 and narrows to a signed byte, e.g. "E4" -> 228 ->
                // -28. Upper and lower case digits both parse.
                bytes[i / TWO] = ((hexString.substring(i, i + TWO).toInt(radix = HEX_RADIX)).toByte())
            } catch (e: NumberFormatException) {
                throw IllegalArgumentException("Hex string could not be parsed", e)
            }
            i += TWO
        }
        return bytes
    }

    /**
     * Convert an array of bytes to a base64 encoded string.
     *
     * @param bytes The bytes to convert to base64.
     * @return A base64 encoded string.
     */
    @JvmStatic
    fun bytesToBase64(vararg bytes: Byte): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Convert a base64 encoded string to bytes.
     *
     * @param base64 The base64 encoded string to decode.
     * @return The decoded bytes.
     */
    @JvmStatic
    fun base64ToBytes(base64: String): ByteArray =
        Base64.decode(base64, Base64.NO_WRAP)

    /**
     * Convert up to 4 bytes to an integer in big endian, meaning the bytes are joined with the
     * leftmost (most significant) byte on the left.
     *
     * @param bytes The bytes to join to an integer.
     * @return The bytes as an integer.
     * @throws IllegalArgumentException if more than 4 bytes are supplied.
     */
    @JvmStatic
    fun bytesToIntBigEndian(vararg bytes: Byte): Int {
        val length = bytes.size
        // A fifth byte would shift the first byte out of the Int.
        if (length > Int.SIZE_BYTES) {
            throw IllegalArgumentException("Max ${Int.SIZE_BYTES} bytes can be converted to int.")
        }
        var result = 0
        for (i in 0 until length) {
            // Each step moves the accumulated value up one byte. For (0x07, 0xE4): 0x07, then
            // 0x0700 or 0xE4 = 2020.
            val shifted = result shl Byte.SIZE_BITS
            // byteToInt stops a negative byte from sign-extending over the higher bits already
            // set.
            result = shifted or byteToInt(bytes[i])
        }
        // Four bytes with a first byte of 0x80 or more give a negative Int, e.g. (0xFF, 0xFF,
        // 0xFF, 0xFF) -> -1. No bytes give 0.
        return result
    }

    /**
     * Convert up to 4 bytes to an integer in little endian, meaning the bytes are joined with the
     * rightmost (least significant) byte on the left.
     *
     * @param bytes The bytes to join to an integer.
     * @return The bytes as an integer.
     * @throws IllegalArgumentException if more than 4 bytes are supplied.
     */
    @JvmStatic
    fun bytesToIntLittleEndian(vararg bytes: Byte): Int {
        val length = bytes.size
        if (length > Int.SIZE_BYTES) {
            // A fifth byte would need a shift of 32, which Int shifts wrap to 0.
            throw IllegalArgumentException("Max ${Int.SIZE_BYTES} bytes can be converted to int.")
        }
        var result = 0
        for (i in 0 until length) {
            // Byte i lands at bit 8 * i. For (0xE4, 0x07): 0xE4 or (0x07 shl 8) = 2020.
            val shift = i * Byte.SIZE_BITS
            result = result or (byteToInt(bytes[i]) shl shift)
        }
        return result
    }

    /**
     * Join the provided byte arrays to one byte array, in the same order as is provided.
     *
     * @param byteArrays The byte arrays to join.
     * @return The one byte array containing all the bytes.
     */
    @JvmStatic
    fun join(vararg byteArrays: ByteArray): ByteArray {
        // With no arrays, or only empty ones, the result is an empty array.
        val totalLength = byteArrays.sumBy { it.size }
        val joinedArray = ByteArray(totalLength)
        var destinationPos = 0
        for (array in byteArrays) {
            System.arraycopy(array, 0, joinedArray, destinationPos, array.size)
            // Arrays are laid end to end, e.g. sizes 2 and 3 are copied to offsets 0 and 2.
            destinationPos += array.size
        }
        return joinedArray
    }

    /**
     * Convert a byte to an integer treating it as unsigned. This is necessary as all bytes are signed
     * in Java.
     * <br></br>
     * As an example, the byte 0xFF is 1111 1111 in binary, but since the java byte type is signed
     * using two's complement that is equivalent to -1 in decimal. If you were to convert that using
     * [Byte.toInt] you'd get -1 as a result, whereas this ensures it is converted as 255 (the
     * unsigned representation of the byte).
     *
     * @param byte The byte to convert to an integer.
     * @return The unsigned integer representation of the byte.
     */
    @JvmStatic
    fun byteToInt(byte: Byte): Int = byte.toInt() and BYTE_MASK

    /**
     * Converts an integer to its byte numeric representation, with the bytes being the big endian order
     * i.e. the leftmost (or most significant) byte is at index zero. If you were to convert 2020 to in
     * big endian bytes you get the bytes 0x00, 0x00, 0x07 and 0xE4.
     *
     * @param integer The integer to be converted to bytes.
     * @return An unsigned byte array in big endian order, containing the numeric value of the
     * integer.
     */
    @JvmStatic
    fun intToBytesBigEndian(integer: Int): ByteArray =
        byteArrayOf(
            (integer shr 24).toByte(),
            (integer shr 16).toByte(),
            (integer shr 8).toByte(),
            integer.toByte()
        )

    /**
     * Converts an integer to its byte numeric representation, with the bytes being the little endian
     * order i.e. the rightmost (or least significant) byte is at index zero. If you were to convert 2020
     * to in little endian bytes you get the bytes 0xE4, 0x07, 0x00 and 0x00.
     *
     * @param integer The integer to be converted to bytes.
     * @return An unsigned little endian byte array, containing the numeric value of the integer.
     */
    @JvmStatic
    fun intToBytesLittleEndian(integer: Int): ByteArray =
        byteArrayOf(
            integer.toByte(),
            (integer shr 8).toByte(),
            (integer shr 16).toByte(),
            (integer shr 24).toByte()
        )
}
