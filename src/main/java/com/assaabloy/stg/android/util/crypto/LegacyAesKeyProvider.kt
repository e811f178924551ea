package com.assaabloy.stg.android.util.crypto

import android.content.Context
import android.util.Log

import com.assaabloy.stg.android.util.datastorage.SharedPreferencesStorage

import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Creates, stores, and retrieves AES secret keys secured using RSA keys
 * from Android Key Store.
 * This will only work in devices running Android versions older than version
 * 6 (Marshmallow).
 */
internal class LegacyAesKeyProvider(context: Context, keyStore: KeyStore) {

    /**
     * AES keys are kept RSA-encrypted in this storage under the caller's alias. The RSA pair lives
     * in the key store under the alias plus RSA_ALIAS_SUFFIX.
     */
    private val keyStorage = SharedPreferencesStorage(context, KEY_STORAGE_NAME)
    private val legacyRsaKeyProvider = LegacyRsaKeyProvider(context, keyStore)

    /**
     * Retrieves an AES key using the specified alias.
     * The key is secured and stored using asymmetric encryption.
     *
     * @param alias The alias/name to retrieve the key with.
     * @return The AES key matching the specified alias or `null` if no matching
     * key exists.
     * @throws EncryptionException if the retrieved private key is not valid
     * or an exception occurs during the init of the decryption cipher.
     */
    fun getSecretKey(alias: String): SecretKey? {
        val storedBytes: ByteArray? = keyStorage.load(alias)

        return if (storedBytes != null) {
            // The suffix keeps the RSA entry apart from the bare alias in the shared key store,
            // which AesKeyProvider also queries.
            val keyDecryptionAlias = alias + RSA_ALIAS_SUFFIX
            // If the RSA private key is absent or decryption fails, this returns null. aesEncrypt
            // then creates and stores a new key under the same alias.
            rsaDecrypt(keyDecryptionAlias, storedBytes)?.let { decryptedBytes ->
                SecretKeySpec(decryptedBytes, KEY_ALGORITHM)
            }
        } else {
            null
        }
    }

    /**
     * Creates a new AES secret key using the specified alias.
     * The key is secured and stored using asymmetric encryption.
     *
     * @param keyAlias The alias/name to store the new key with.
     * @return The created AES secret key.
     * @throws EncryptionException if a secret key could not be created or if
     * an exception occurs during the init of the encryption cipher.
     */
    fun createSecretKey(keyAlias: String): SecretKey {
        // KEY_SIZE / BITS_PER_BYTE = 128 / 8 = 16 random bytes, giving an AES-128 key.
        val secretKey = SecretKeySpec(generateRandomBytes(KEY_SIZE / BITS_PER_BYTE), KEY_ALGORITHM)
        val keyEncryptionAlias = keyAlias + RSA_ALIAS_SUFFIX
        val encryptedBytes = rsaEncrypt(keyEncryptionAlias, secretKey.encoded)
        // The key is stored before returning, so the next getSecretKey with this alias can find
        // it.
        keyStorage.store(keyAlias, encryptedBytes)
        return secretKey
    }

    private fun rsaEncrypt(alias: String, data: ByteArray): ByteArray {
        // The RSA pair is created on first use of this alias.
        val key: PublicKey = legacyRsaKeyProvider.getPublicKey(alias)
            ?: legacyRsaKeyProvider.createKeyPair(alias).public!!

        return rsaEncrypt(key, data)
    }

    private fun rsaEncrypt(key: PublicKey, data: ByteArray): ByteArray {
        val cipher = try {
            rsaCipher.apply {
                init(Cipher.ENCRYPT_MODE, key)
            }
        } catch (e: InvalidKeyException) {
            throw EncryptionException("Could not initialize encryption cipher.", e)
        }

        return try {
            cipher.doFinal(data)
        } catch (e: IllegalBlockSizeException) {
            throw EncryptionException("Could not encrypt data.", e)
        } catch (e: BadPaddingException) {
            throw EncryptionException("Could not encrypt data.", e)
        }
    }

    private fun rsaDecrypt(alias: String, data: ByteArray): ByteArray? {
        val key: PrivateKey? = legacyRsaKeyProvider.getPrivateKey(alias)
        return key?.let { k ->
            rsaDecrypt(k, data)
        }
    }

    private fun rsaDecrypt(key: PrivateKey, data: ByteArray): ByteArray? {
        return try {
            rsaCipher.apply {
                init(Cipher.DECRYPT_MODE, key)
            }.doFinal(data)
        } catch (e: Exception) {
            // Only block-size and padding failures end in null, and they are logged. Any other
            // exception is rethrown as EncryptionException.
            when (e) {
                is InvalidKeyException -> throw EncryptionException(
                    "Could not initialize decryption cipher.", e
                )

                is IllegalBlockSizeException,
                is BadPaddingException -> Log.w(
                    TAG, "Could not decrypt data.", e
                )

                else -> throw EncryptionException("Could not decrypt data.", e)
            }

            null
        }
    }
}

private const val KEY_SIZE = 128
private const val BITS_PER_BYTE = 8
private const val KEY_ALGORITHM = "AES"
private const val KEY_STORAGE_NAME = "LegacyAesKeyProvider.Keys"
private const val RSA_ALIAS_SUFFIX = "-RSA"
/**
 * Encryption and decryption share this transformation; changing it makes previously stored keys
 * undecryptable.
 */
private const val RSA_CIPHER_TRANSFORMATION = "RSA/NONE/OAEPWITHSHA-256ANDMGF1PADDING"

private val rsaCipher: Cipher
    get() = Cipher.getInstance(RSA_CIPHER_TRANSFORMATION)

private fun generateRandomBytes(numberOfBytes: Int): ByteArray {
    // Key material comes from SecureRandom.
    val random = SecureRandom()
    val data = ByteArray(numberOfBytes)
    random.nextBytes(data)
    return data
}

private const val TAG = "LegacyAesKeyProvider"
