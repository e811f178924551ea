package com.assaabloy.stg.android.util.crypto

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Provides functionality for encrypting and decrypting data using AES encryption.
 * Transparently manages AES secret keys.
 * Every call made to the encryption helper with the same secret key alias will
 * create and/or use the same AES secret key. The created secret keys are stored
 * and secured using Android Key Store if API version 23 or later, else the keys
 * are stored and secured using asymmetric encryption.
 *
 * @param context The current application context.
 */
open class EncryptionHelper(context: Context) {

    private companion object {

        /**
         * This is a getter, so each read creates and loads a new KeyStore. It is read only in
         * init, so each helper gets one instance.
         */
        private val loadedKeyStore: KeyStore
            get() {
                return try {
                    KeyStore.getInstance(ANDROID_KEY_STORE)
                } catch (e: KeyStoreException) {
                    throw EncryptionException("Could not retrieve key store.", e)
                }.apply {
                    try {
                        // must be loaded before anything else
                        load(null)
                    } catch (e: Exception) {
                        when (e) {
                            is IOException,
                            is NoSuchAlgorithmException,
                            is CertificateException -> throw EncryptionException(
                                "Could not load key store.", e
                            )

                            else -> throw e
                        }
                    }
                }
            }

        /**
         * Each read returns a fresh Cipher, so no cipher state is shared between calls.
         */
        private val cipher: Cipher
            get() = Cipher.getInstance(CIPHER_TRANSFORMATION)
    }

    private val aesKeyProvider: AesKeyProvider
    private val legacyAesKeyProvider: LegacyAesKeyProvider

    init {
        // both providers share one loaded key store instance
        val keyStore = loadedKeyStore
        aesKeyProvider = AesKeyProvider(keyStore)
        legacyAesKeyProvider = LegacyAesKeyProvider(context, keyStore)
    }

    /**
     * Encrypts [bytes] using the AES secret key defined by [keyAlias]
     * and returns the resulting encrypted data.
     *
     * @param keyAlias The alias/name of the AES secret key to use for the
     * encryption.
     * @param bytes The data to encrypt.
     * @return The [bytes] argument encrypted with the AES secret key defined by
     * [keyAlias]. The returned byte array can only be decrypted using the same
     * alias/key.
     * @throws EncryptionException if the AES secret key could not be retrieved
     * or created.
     */
    open fun aesEncrypt(keyAlias: String, bytes: ByteArray): ByteArray? {
        // On API 23 and later, keys live in Android Key Store; below that, they come from the
        // legacy provider. A missing key is created on first encryption.
        val secretKey: SecretKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            aesKeyProvider.getSecretKey(keyAlias)
                ?: aesKeyProvider.createSecretKey(keyAlias)
        } else {
            legacyAesKeyProvider.getSecretKey(keyAlias)
                ?: legacyAesKeyProvider.createSecretKey(keyAlias)
        }

        return aesEncrypt(secretKey, bytes)
    }

    private fun aesEncrypt(secretKey: SecretKey, data: ByteArray): ByteArray? {
        val cipher = try {
            cipher.apply {
                init(Cipher.ENCRYPT_MODE, secretKey)
            }
        } catch (e: InvalidKeyException) {
            throw EncryptionException("Could not initialize encryption cipher.", e)
        }

        return try {
            val encryptedData = cipher.doFinal(data)
            // The cipher generated this IV during init. Decryption needs the same IV, so it is
            // packed in front of the ciphertext.
            val iv = cipher.iv
            AesDataPackage(iv, encryptedData).toBytes()
        } catch (e: Exception) {
            when (e) {
                is IllegalBlockSizeException,
                is BadPaddingException -> Log.w(
                    TAG, "Could not encrypt data.", e
                )

                else -> throw e
            }
            // Reached only after an IllegalBlockSizeException or BadPaddingException was logged.
            null
        }
    }

    /**
     * Decrypts [bytes] using the AES secret key defined by [keyAlias]
     * and returns the resulting decrypted data.
     * The decrypted data may be equal to the original data that was first encrypted,
     * depending on the correctness of the encrypted data and the validity of the AES
     * secret key.
     * Binary data returned from [aesEncrypt] should usually be used for decryption.
     *
     * @param keyAlias The alias/name of the AES secret key to use for the
     * decryption.
     * @param bytes The data to decrypt.
     * @return The decryption of [bytes] using the AES secret key defined by
     * [keyAlias].
     * @throws EncryptionException if the initialization of the cipher failed.
     */
    open fun aesDecrypt(keyAlias: String, bytes: ByteArray): ByteArray? {
        // On API 23 and later, a key created by the legacy provider is still looked up. Decryption
        // never creates a key; with no key it returns null.
        val secretKey: SecretKey? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            aesKeyProvider.getSecretKey(keyAlias)
                ?: legacyAesKeyProvider.getSecretKey(keyAlias)
        } else {
            legacyAesKeyProvider.getSecretKey(keyAlias)
        }

        return secretKey?.let { k ->
            aesDecrypt(k, bytes)
        }
    }

    private fun aesDecrypt(secretKey: SecretKey, data: ByteArray): ByteArray? {
        val aesDataPackage = AesDataPackage.fromBytes(data)
        val iv = aesDataPackage.iv

        // An empty IV means fromBytes could not parse the header, so no cipher is initialized.
        if (iv.isNotEmpty()) {
            try {
                val cipher = cipher.apply {
                    // The tag length in bits must match the tag produced on encryption, or doFinal
                    // fails authentication.
                    val spec = GCMParameterSpec(AUTHENTICATION_TAG_LENGTH, iv)
                    init(Cipher.DECRYPT_MODE, secretKey, spec)
                }
                return cipher.doFinal(aesDataPackage.encryptedData)
            } catch (e: Exception) {
                // Init failures throw. A tag mismatch from tampered data or the wrong key surfaces
                // as a BadPaddingException, which is only logged and yields null.
                when (e) {
                    is InvalidAlgorithmParameterException,
                    is InvalidKeyException -> throw EncryptionException(
                        "Could not initialize decryption cipher.", e
                    )

                    is IllegalBlockSizeException,
                    is BadPaddingException -> Log.w(
                        TAG, "Could not decrypt data.", e
                    )

                    else -> throw e
                }
            }
        } else {
            Log.w(TAG, "IV was empty.")
        }

        return null
    }
}

private const val ANDROID_KEY_STORE = "AndroidKeyStore"
private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
private const val AUTHENTICATION_TAG_LENGTH = 128

private const val TAG = "EncryptionHelper"
