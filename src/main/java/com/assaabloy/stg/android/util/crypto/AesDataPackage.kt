package com.assaabloy.stg.android.util.crypto

import com.assaabloy.stg.android.util.ByteUtil

/**
 * Contains the data resulting from the AES encryption.
 * This type is simply a container class for the IV and encrypted data.
 * The two can be stored/restored to/from a byte array using [fromBytes]
 * and [toBytes].
 *
 * @param iv The initialization vector used to encrypt the data.
 * @param encryptedData The encrypted data.
 */
internal class AesDataPackage constructor(val iv: ByteArray, val encryptedData: ByteArray) {

    companion object {
        /**
         * Converts a byte array into an [AesDataPackage].
         *
         * @return An [AesDataPackage] resulting from the conversion or an empty
         * [AesDataPackage] if conversion could not be made.
         */
        @JvmStatic
        fun fromBytes(bytes: ByteArray): AesDataPackage {
            var iv = ByteArray(0)
            var encryptedData = ByteArray(0)

            // The first 4 bytes hold the IV length. Shorter input leaves both arrays empty, and
            // aesDecrypt treats an empty IV as unreadable data.
            if (bytes.size >= 4) {
                val ivStart = 4
                // For example, a header value of 12 gives ivStop 16. Bytes 4 to 15 become the IV
                // and everything after them is the ciphertext.
                val ivStop = ivStart + ByteUtil.bytesToIntBigEndian(
                    bytes[0],
                    bytes[1],
                    bytes[2],
                    bytes[3]
                )
                // a negative or overflowing length header cannot be converted
                if (ivStop >= ivStart && bytes.size >= ivStop) {
                    iv = bytes.copyOfRange(ivStart, ivStop)
                    encryptedData = bytes.copyOfRange(ivStop, bytes.size)
                }
            }

            return AesDataPackage(iv, encryptedData)
        }
    }

    /**
     * Converts the [AesDataPackage] into a byte array that includes
     * both the IV and the encrypted data.
     *
     * @return A byte array including both the IV and the encrypted data.
     */
    fun toBytes(): ByteArray {
        val ivLength = iv.size
        // The layout must stay the one fromBytes reads: a 4-byte length header, the IV, then the
        // encrypted data.
        val ivHeader = ByteUtil.intToBytesBigEndian(ivLength)
        return ByteUtil.join(ivHeader, iv, encryptedData)
    }
}
