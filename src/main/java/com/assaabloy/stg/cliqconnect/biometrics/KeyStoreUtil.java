package com.assaabloy.stg.cliqconnect.biometrics;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Class facilitating providing KeyStore objects in a way that makes depending sub-systems testable.
 */
class KeyStoreUtil {
    private KeyStoreUtil() {
        // utility class
    }

    /**
     * Static factories give one place to substitute keystore objects in tests. type is the
     * keystore type, such as AndroidKeyStore.
     */
    static WrappedKeyStore getKeyStore(String type) throws KeyStoreException {
        return new WrappedKeyStore(KeyStore.getInstance(type));
    }

    /**
     * provider is a provider name. NoSuchProviderException is thrown when it is not registered.
     */
    static KeyPairGenerator getKeyPairGenerator(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        return KeyPairGenerator.getInstance(algorithm, provider);
    }

    /**
     * Inner class to force a call to the private constructor from tests, in order to not bring down the Jacoco code coverage.
     */
    /* default */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
            // not to be instantiated
        }

        /**
         * Runs both private constructors only for coverage; neither holds any state.
         */
        static void ensureConstructorCoverage() {
            new CallFromTestsOnly();
            new KeyStoreUtil();
        }
    }
}
