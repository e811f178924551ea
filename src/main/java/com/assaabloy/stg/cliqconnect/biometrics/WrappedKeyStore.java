/*
 * Passes each call unchanged to the KeyStore it holds, so callers work with a replaceable object
 * instead of the platform KeyStore. The store must be loaded through load before containsAlias,
 * getKey or getCertificate, because KeyStore throws KeyStoreException while uninitialised.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Simple wrapper class around {@link KeyStore} used to increase testability.
 */
class WrappedKeyStore {
    private final KeyStore keyStore;

    WrappedKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    void load(KeyStore.LoadStoreParameter loadStoreParameter) throws CertificateException, NoSuchAlgorithmException, IOException {
        keyStore.load(loadStoreParameter);
    }

    boolean containsAlias(String alias) throws KeyStoreException {
        return keyStore.containsAlias(alias);
    }

    /**
     * The password is passed straight through and may be null; getKey returns null when the alias
     * holds no key.
     */
    Key getKey(String alias, char[] password) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        return keyStore.getKey(alias, password);
    }

    Certificate getCertificate(String alias) throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }
}
