package com.assaabloy.stg.android.util.crypto

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyProperties.KEY_ALGORITHM_RSA

import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableKeyException
import java.util.Date

import javax.security.auth.x500.X500Principal

/**
 * Creates, stores, and retrieves RSA secret keys using Android Key Store.
 * This will only work in devices running Android versions older than version
 * 6 (Marshmallow).
 *
 * @param context The current application context.
 * @param keyStore The Android Key Store.
 */
internal class LegacyRsaKeyProvider(
    private val context: Context,
    private val keyStore: KeyStore
) {
    /**
     * Retrieves an private key using the specified alias.
     * The key is secured and stored using Android Key Store.
     *
     * @param alias The alias/name to retrieve the secret key with.
     * @return The private key matching the specified alias or `null` if
     * no key matches it.
     * @throws EncryptionException if the retrieved key is not an instance
     * of a private key or if the key could not be retrieved for another
     * reason.
     */
    fun getPrivateKey(alias: String): PrivateKey? {
        return try {
            // getKey returns null for an absent alias. A non-private-key entry surfaces as a
            // ClassCastException and is wrapped.
            keyStore.getKey(alias, null)?.let { key ->
                key as PrivateKey
            }
        } catch (e: Exception) {
            when (e) {
                is ClassCastException ->
                        throw EncryptionException("Retrieved key was not an private key.", e)
                is KeyStoreException,
                is NoSuchAlgorithmException,
                is UnrecoverableKeyException ->
                        throw EncryptionException("Could not retrieve private key.", e)
                else -> throw e
            }
        }
    }

    /**
     * Retrieves an public key using the specified alias.
     * The key is secured and stored using Android Key Store.
     *
     * @param keyAlias The alias/name to retrieve the public key with.
     * @return The public key matching the specified alias or `null` if
     * no key matches it.
     * @throws EncryptionException if the key could not be retrieved.
     */
    fun getPublicKey(keyAlias: String): PublicKey? {
        return try {
            // The public key is read from the certificate the key store keeps with the pair, so
            // the private key is not touched.
            keyStore.getCertificate(keyAlias)?.publicKey
        } catch (e: KeyStoreException) {
            throw EncryptionException("Could not retrieve public key.", e)
        }
    }

    /**
     * Creates a new asymmetric secret and public key pair using the specified alias.
     * The keys are secured and stored using Android Key Store.
     *
     * @param keyAlias The alias/name to store the new secret and public key pair with.
     * @return The created secret and public key pair.
     * @throws EncryptionException if a secret and public key pair could not be created.
     */
    fun createKeyPair(keyAlias: String): KeyPair {
        try {
            // On this API level, generating through the Android Key Store provider stores the pair
            // and its self-signed certificate under the alias.
            return KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, ANDROID_KEY_STORE).apply {
                initialize(
                        KeyPairGeneratorSpec.Builder(context).run {
                            setAlias(keyAlias)
                            // The subject, serial number and validity window only make the
                            // self-signed certificate well formed. The window runs from the epoch
                            // to YEAR_3000_IN_MILLIS_SINCE_EPOCH.
                            setSubject(X500Principal("CN=$keyAlias"))
                            setSerialNumber(BigInteger.ONE)
                            setStartDate(Date(0))
                            setEndDate(Date(YEAR_3000_IN_MILLIS_SINCE_EPOCH))
                            build()
                        }
                )
            }.generateKeyPair()
        } catch (e: Exception) {
            when (e) {
                is NoSuchAlgorithmException,
                is NoSuchProviderException,
                is InvalidAlgorithmParameterException ->
                        throw EncryptionException("Could not initialize key pair.", e)
                else -> throw e
            }
        }
    }
}

private const val ANDROID_KEY_STORE = "AndroidKeyStore"

/**
 * 376,200 days × 86,400 seconds × 1,000 = 32,503,680,000,000 ms after the epoch.
 */
private const val YEAR_3000_IN_MILLIS_SINCE_EPOCH = 32503680000000L
