package com.assaabloy.stg.android.util.crypto

/**
 * Thrown when an error occurs during data or secret key encryption
 * or decryption.
 *
 * @param message Short description of the error.
 * @param cause The cause of the error.
 */
internal class EncryptionException constructor(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause) {

    companion object {
        /**
         * Fixed so that serialized instances stay readable as long as this value is unchanged.
         */
        private const val serialVersionUID = 5769182336922374231L
    }
}
