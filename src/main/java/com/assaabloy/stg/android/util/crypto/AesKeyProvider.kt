package com.assaabloy.stg.android.util.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Creates, stores, and retrieves AES secret keys using Android Key Store.
 * This will only work in devices running Android version 6 (Marshmallow)
 * or later.
 */
internal class AesKeyProvider(private val keyStore: KeyStore) {

    /**
     * Retrieves an AES secret key using the specified alias.
     * The key is secured and stored using Android Key Store.
     *
     * @param alias The alias/name to retrieve the secret key with.
     * @return The AES secret key matching the specified alias or `null` if
     * no key matches it.
     * @throws EncryptionException if the retrieved key is not an instance
     * of an AES secret key or if the key could not be retrieved for another
     * reason.
     */
    fun getSecretKey(alias: String): SecretKey? {
        return try {
            // Android Key Store entries have no password, so null is passed. A missing alias
            // yields null, which lets the caller create the key.
            keyStore.getKey(alias, null)?.let { key ->
                key as SecretKey
            }
        } catch (e: Exception) {
            // A ClassCastException means the alias holds a different kind of entry, such as an RSA
            // private key. Exceptions not listed here are rethrown unchanged.
            when (e) {
                is ClassCastException -> throw EncryptionException(
                    "Retrieved key was not an secret key.", e
                )

                is KeyStoreException,
                is NoSuchAlgorithmException,
                is UnrecoverableKeyException -> throw EncryptionException(
                    "Could not retrieve secret key.", e
                )

                else -> throw e
            }
        }
    }

    /**
     * Creates a new AES secret key using the specified alias.
     * The key is secured and stored using Android Key Store.
     *
     * @param alias The alias/name to store the new secret key with.
     * @return The created AES secret key.
     * @throws EncryptionException if a secret key could not be created.
     */
    fun createSecretKey(alias: String): SecretKey {
        try {
            val generator = KeyGenerator.getInstance(KEY_ALGORITHM, ANDROID_KEY_STORE)
            // Block mode and padding must match CIPHER_TRANSFORMATION in EncryptionHelper, or
            // cipher init fails. Because randomized encryption is required, the cipher picks the
            // IV itself, so the caller must read and keep it.
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(KEY_SIZE)
                .setBlockModes(BLOCK_MODE)
                .setEncryptionPaddings(PADDING)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build()

            generator.init(spec)
            // Generating through the Android Key Store provider also stores the key under the
            // alias, so a later getSecretKey finds it.
            return generator.generateKey()
        } catch (e: Exception) {
            when (e) {
                is NoSuchAlgorithmException,
                is NoSuchProviderException,
                is InvalidAlgorithmParameterException -> throw EncryptionException(
                    "Could not initialize secret key.", e
                )

                else -> throw e
            }
        }
    }
}

private const val ANDROID_KEY_STORE = "AndroidKeyStore"
private const val BLOCK_MODE = KeyProperties.BLOCK_MODE_GCM
private const val KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
private const val KEY_SIZE = 128
private const val PADDING = KeyProperties.ENCRYPTION_PADDING_NONE
