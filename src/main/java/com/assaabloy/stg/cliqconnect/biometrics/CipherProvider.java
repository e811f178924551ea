package com.assaabloy.stg.cliqconnect.biometrics;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Class that provides cipher instances with Cliq Connect specific parameters.
 */
class CipherProvider {
    public static final String TAG = "CipherProvider";

    private static final String KEY_STORE_IDENTIFIER = "AndroidKeyStore";
    private static final String KEY_PAIR_ALIAS = "FingerprintCryptoKeyPair";

    private final Logger logger = new Logger(this, TAG);
    private final BiometricsStorage biometricsStorage;

    CipherProvider(BiometricsStorage biometricsStorage) {
        this.biometricsStorage = biometricsStorage;
    }

    /**
     * Return a cipher instance initialized for encryption.
     *
     * @return The cipher instance
     * @throws BiometricsFailedException Thrown on failure
     */
    Cipher getEncryptionCipher() throws BiometricsFailedException {
        // Allows a single key reset, so a pair invalidated after new biometric enrollment is
        // replaced once rather than failing.
        return getEncryptionCipher(true);
    }

    /**
     * Return a cipher instance initialized for encryption.
     *
     * @param allowKeyReset Whether the key pair in the keystore is allowed to be reset
     * @return The cipher instance
     * @throws BiometricsFailedException Thrown on failure
     */
    private Cipher getEncryptionCipher(boolean allowKeyReset) throws BiometricsFailedException {
        try {
            return getCipher(Cipher.ENCRYPT_MODE, getPublicKey());
        } catch (KeyPermanentlyInvalidatedException e) {
            // The retry passes false, so a freshly generated pair that is still reported invalid
            // throws instead of recursing without end.
            if (!allowKeyReset) {
                throw new BiometricsFailedException("Key was permanently invalidated when trying to encrypt data.", e);
            }
            // Resetting clears all stored biometrics data, so everything encrypted under the old
            // pair becomes unreadable.
            resetKeyPair();
            return getEncryptionCipher(false);
        }
    }

    /**
     * Return a cipher instance initialized for decryption.
     *
     * @return The cipher instance
     * @throws BiometricsFailedException Thrown on failure
     */
    Cipher getDecryptionCipher() throws BiometricsFailedException {
        try {
            return getCipher(Cipher.DECRYPT_MODE, getPrivateKey());
        } catch (KeyPermanentlyInvalidatedException e) {
            // Data encrypted under the old pair cannot be recovered, so this still throws. The
            // reset only lets the next encryption succeed with a new pair.
            resetKeyPair();
            throw new BiometricsFailedException("Key was permanently invalidated when trying to decrypt data.", e);
        }
    }

    /**
     * Return a cipher instance configured for Cliq Connect use cases, and initialized to operate in the specified mode, with the specified key
     * and algorithm parameters.
     *
     * @param opmode Operational mode (encryption/decryption)
     * @param key    The key to initialize the cipher with
     * @return Configured cipher instance
     * @throws KeyPermanentlyInvalidatedException Thrown if the key pair has been permanently invalidated
     * @throws BiometricsFailedException          Thrown on other failures
     */
    private Cipher getCipher(int opmode, Key key) throws KeyPermanentlyInvalidatedException, BiometricsFailedException {
        Cipher cipher;
        try {
            cipher = getCipher();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new BiometricsFailedException("Failed to get Cipher instance.", e);
        }
        try {
            // The same explicit OAEP spec is used for both modes. Encryption with the software
            // public key copy and decryption in the keystore then agree on digests, whatever each
            // provider's defaults are.
            cipher.init(opmode, key, getAlgorithmParameterSpec());
        } catch (KeyPermanentlyInvalidatedException e) {
            logger.warning("Key permanently invalidated.", e);
            throw e;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new BiometricsFailedException("Failed to init Cipher.", e);
        }
        return cipher;
    }

    /**
     * @return Standard Android Cipher instance configured as needed for Cliq Connect use cases
     */
    private static Cipher getCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    }

    /**
     * @return Algorithm parameter spec configured as needed for Cliq Connect use cases
     */
    private static OAEPParameterSpec getAlgorithmParameterSpec() {
        // SHA-256 must be one of the digests granted in resetKeyPair, or init fails for the
        // keystore private key.
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    }

    /**
     * Returns the private key in the currently set up key store.
     *
     * @return The private key
     * @throws BiometricsFailedException Thrown on private key retrieval failure
     */
    private PrivateKey getPrivateKey() throws BiometricsFailedException {
        final WrappedKeyStore keyStore = getPreparedKeyStore();

        try {
            // Keystore entries have no password, hence null. The cast relies on the alias holding
            // the generated RSA pair.
            return (PrivateKey) keyStore.getKey(KEY_PAIR_ALIAS, null);
        } catch (KeyStoreException | NoSuchAlgorithmException |
            UnrecoverableKeyException e) {
            throw new BiometricsFailedException("Failed to retrieve private key.", e);
        }
    }

    /**
     * Returns an unlocked copy of the public key in the currently set up key store.
     *
     * @return Unlocked copy of public key
     * @throws BiometricsFailedException Thrown on public key retrieval failure
     */
    private PublicKey getPublicKey() throws BiometricsFailedException {
        final WrappedKeyStore keyStore = getPreparedKeyStore();

        Certificate cert;
        try {
            cert = keyStore.getCertificate(KEY_PAIR_ALIAS);
        } catch (KeyStoreException e) {
            throw new BiometricsFailedException("Failed to retrieve public key.", e);
        }
        // getCertificate returns null when the alias has no certificate entry.
        if (cert == null) {
            throw new BiometricsFailedException(String.format("Cert with alias %s not found in key store.", KEY_PAIR_ALIAS));
        }

        // Re-encoding through KeyFactory yields a plain software key without the keystore key's
        // restrictions. Encryption therefore needs no user authentication, although the pair was
        // generated for PURPOSE_DECRYPT only.
        return createUnlockedCopy(cert.getPublicKey());
    }

    /**
     * Create an unlocked copy of the provided public key.
     *
     * @param publicKey The key to create a copy of
     * @return The unlocked copy
     * @throws BiometricsFailedException Thrown on key copy failure
     */
    private static PublicKey createUnlockedCopy(PublicKey publicKey) throws BiometricsFailedException {
        try {
            return KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new BiometricsFailedException("Failed to copy public key.", e);
        }
    }

    /**
     * Retrieve and prepare the keystore to use, or throw a {@link BiometricsFailedException} on failure.
     * <p>
     * The preparation comprises loading the existing store and, if the key pair does not yet exist, creating it.
     *
     * @return The prepared keystore instance
     * @throws BiometricsFailedException Thrown on keystore setup failure
     */
    private WrappedKeyStore getPreparedKeyStore() throws BiometricsFailedException {
        try {
            final WrappedKeyStore keyStore = KeyStoreUtil.getKeyStore(KEY_STORE_IDENTIFIER);
            // A KeyStore must be loaded before any other call. AndroidKeyStore takes no load
            // parameters.
            keyStore.load(null);
            // A missing pair is created here, which also clears stored biometrics data through
            // resetKeyPair.
            if (!keyStore.containsAlias(KEY_PAIR_ALIAS)) {
                resetKeyPair();
            }
            return keyStore;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new BiometricsFailedException("Could not initialize keystore.", e);
        }
    }

    /**
     * Clear the stored biometrics data and generate a new key pair configured for user authentication.
     *
     * @throws BiometricsFailedException Thrown on key pair generation failure
     */
    private void resetKeyPair() throws BiometricsFailedException {
        // stored data belongs to the old key pair, so it is cleared on any reset attempt
        biometricsStorage.clear();
        try {
            final KeyPairGenerator keyPairGenerator = KeyStoreUtil.getKeyPairGenerator(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE_IDENTIFIER);
            // Generated under the same alias as any previous pair. User authentication is
            // required, so the private key can only be used to decrypt after a biometric prompt.
            final KeyGenParameterSpec.Builder purposes = new KeyGenParameterSpec.Builder(KEY_PAIR_ALIAS,
                KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true);

            // setInvalidatedByBiometricEnrollment exists only from API 24. True invalidates the key
            // when new biometrics are enrolled; older versions keep the platform default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                purposes.setInvalidatedByBiometricEnrollment(true);
            }

            keyPairGenerator.initialize(purposes.build());
            keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            throw new BiometricsFailedException("Could not generate key pair.", e);
        }
    }
}
