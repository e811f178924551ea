/*
 * Configures an OkHttp client to trust the X.509 certificates stored as app assets. addTrustedCas
 * drives the chain: it lists the files in the subclass-supplied asset directory, parses each one
 * into a certificate, and puts them into a fresh empty key store. It then builds a trust manager
 * factory and a TLS context over that store and hands the context's socket factory and its X509
 * trust manager to the builder. Subclasses supply the directory and an optional key manager
 * factory. Checked failures are rethrown as the unchecked SslCertificateHandlingException, except
 * key store errors on single certificates, which are only logged.
 */
package com.assaabloy.cliq.sdk.core.backend;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Helper-methods for handling SSL certificates.
 */
public abstract class AbstractSslCertificateHandler {
    /**
     * Tagged logger used for a debug trace of each public call and verbose notes for each
     * certificate.
     */
    private final Logger logger = new Logger(this, "AbstractSslCHandler");

    protected AbstractSslCertificateHandler() {
        // Only for subclasses
    }

    /**
     * Joins the prefix to every name in order; for prefix "certs/" and name "ca.cer" the result is
     * "certs/ca.cer", a path AssetManager.open accepts.
     */
    private static List<String> prefixNames(final String[] fileNames, final String prefix) {
        final List<String> prefixed = new ArrayList<>(fileNames.length);
        for (final String fileName : fileNames) {
            prefixed.add(prefix + fileName);
        }
        return prefixed;
    }

    /**
     * Loading with a null stream and password creates an empty key store; a KeyStore must be
     * loaded before entries can be added to it.
     */
    private static void initKeyStore(final KeyStore keyStore) throws IOException, NoSuchAlgorithmException, CertificateException {
        keyStore.load(null, null);
    }

    /**
     * Add all certificates to the SSL stack from the supplied asset.
     *
     * @param httpClientBuilder HTTP client to add certificates to.
     * @param assetManager      AssetManager to use to read certificate files.
     */
    public void addTrustedCas(final OkHttpClient.Builder httpClientBuilder, final AssetManager assetManager) {
        logger.debug(String.format("addTrustedCas(httpClientBuilder=[%s], assetManager=[%s])", httpClientBuilder, assetManager));

        // Order matters: the trust store must be filled before the factory is initialized from it.
        // The context and the X509 trust manager both come from that same factory, so OkHttp
        // checks servers against the same certificates.
        final KeyStore trustStore = loadTrustStore(assetManager);
        final TrustManagerFactory trustManagerFactory = createTrustManagerFactory(trustStore);
        final SSLContext sslContext = createSslContext(trustManagerFactory);
        final X509TrustManager x509TrustManager = findX509TrustManager(trustManagerFactory);
        httpClientBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    /**
     * Get paths to all certificate files in the project's SSL asset folder.
     *
     * @param assetManager AssetManager to use to read certificate files.
     * @return file paths.
     */
    @SuppressWarnings("squid:S3776") // Suppressed "Cognitive Complexity of methods should not be too high", would only decrease readability.
    public List<String> getCertificateFileNamesFromAssetFolder(final AssetManager assetManager) {
        logger.debug(String.format("getCertificateFileNamesFromAssetFolder(assetManager=[%s])", assetManager));
        // assetManager.list returns names relative to this directory, so they are prefixed with it
        // below.
        final String dir = getSslAssetDirectory();
        final String[] filenames;
        try {
            filenames = assetManager.list(dir);
        } catch (final IOException e) {
            throw new SslCertificateHandlingException(String.format("Error getting Certificate names (dir=[%s]).", dir), e);
        }

        // A missing or empty directory is treated as an error rather than yielding an empty trust
        // store.
        if (null == filenames || 0 >= filenames.length) {
            throw new SslCertificateHandlingException(String.format("Error getting Certificate names (no assets found; dir=[%s]).", dir));
        }

        return prefixNames(filenames, dir + "/");
    }

    protected abstract String getSslAssetDirectory();

    /**
     * @param assetManager AssetManager to use to read certificate files.
     * @param fileNames    certificate file paths to read.
     * @return certificates
     */
    public List<X509Certificate> readCertificatesFromFiles(final AssetManager assetManager, final Iterable<String> fileNames) {
        logger.debug(String.format("readCertificatesFromFiles(assetManager=[%s], fileNames=[%s])", assetManager, fileNames));
        final List<X509Certificate> certificates = new ArrayList<>();
        // Any unreadable or unparsable file aborts the whole read with an exception; no file is
        // skipped.
        for (final String fileName : fileNames) {
            certificates.add(readCertificate(assetManager, fileName));
        }

        // The list can only be empty here when fileNames has no entries, since each iteration
        // either adds one certificate or throws.
        if (certificates.isEmpty()) {
            throw new SslCertificateHandlingException("Couldn't read any certificates.");
        }
        return certificates;
    }

    /**
     * @param trustManagerFactory factory to use for SSL context.
     * @return SSL context.
     */
    private SSLContext createSslContext(final TrustManagerFactory trustManagerFactory) {
        try {
            // When the subclass returns null, null key managers are passed, and SSLContext then
            // falls back to the provider's default key managers.
            final KeyManagerFactory keyManagerFactory = getKeyManagerFactory();
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(
                    null == keyManagerFactory ? null : keyManagerFactory.getKeyManagers(),
                    trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext;
        } catch (final GeneralSecurityException e) {
            throw new SslCertificateHandlingException(e.getMessage(), e);
        }
    }

    protected abstract KeyManagerFactory getKeyManagerFactory();

    private static void initTrustManagers(final TrustManagerFactory trustManagerFactory, final KeyStore trustStore) throws KeyStoreException {
        trustManagerFactory.init(trustStore);
    }

    private X509TrustManager findX509TrustManager(final TrustManagerFactory trustManagerFactory) {
        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Returns the first X509TrustManager the factory offers, which OkHttp needs alongside the
        // socket factory; a factory without one is an error.
        for (final TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }

        throw new SslCertificateHandlingException("Could not find an X509TrustManager!");
    }

    private KeyStore loadTrustStore(final AssetManager assetManager) {
        final KeyStore keyStore = createKeyStore();

        // Read all of the certificates into the truststore
        addCertificates(keyStore, readCertificatesFromFiles(assetManager, getCertificateFileNamesFromAssetFolder(assetManager)));
        return keyStore;
    }

    private void addCertificates(final KeyStore keyStore, final Iterable<X509Certificate> certificates) {
        for (final X509Certificate certificate : certificates) {
            try {
                // The alias combines the subject DN with the certificate's hash code, so two files
                // holding the same certificate produce the same alias.
                final String alias = certificate.getSubjectDN() + ":" + certificate.hashCode();
                // This check throws SslCertificateHandlingException, which the KeyStoreException
                // handler below does not catch, so a duplicate aborts addTrustedCas.
                if (keyStore.containsAlias(alias)) {
                    throw new SslCertificateHandlingException(String.format("Error adding certificates to key store. "
                            + "The certificates have duplicate alias (=[%s])!", alias));
                }

                logger.verbose(String.format("Added certificate (alias=[%s]) to key store.", alias));
                keyStore.setCertificateEntry(alias, certificate);
            } catch (final KeyStoreException e) {
                // A KeyStoreException drops only this certificate; the loop goes on with the rest.
                logger.error(String.format("Failed to add certificate [%s] to key store.", certificate), e);
            }
        }
    }

    private static KeyStore createKeyStore() {
        final String keyStoreType = KeyStore.getDefaultType();
        try {
            final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            initKeyStore(keyStore);
            return keyStore;
        } catch (final KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new SslCertificateHandlingException("Error getting KeyStore", e);
        }
    }

    private static TrustManagerFactory createTrustManagerFactory(final KeyStore keyStore) {
        // The default algorithm's factory is initialized from the asset-filled key store, so trust
        // decisions rest on those certificates.
        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            initTrustManagers(trustManagerFactory, keyStore);
            return trustManagerFactory;
        } catch (final NoSuchAlgorithmException | KeyStoreException e) {
            throw new SslCertificateHandlingException("Error getting TrustManagerFactory.", e);
        }
    }

    private X509Certificate readCertificate(final AssetManager assetManager, final String fileName) {
        // try-with-resources closes the stream even if parsing throws; an IOException from opening
        // or closing is wrapped with the file name.
        try (BufferedInputStream inputStream = new BufferedInputStream(assetManager.open(fileName))) {
            final X509Certificate certificate = parseCertificate(inputStream);
            // getKeyUsage returns null when the certificate has no key usage extension, and
            // Arrays.toString prints that as null.
            logger.verbose(String.format("Successfully read cert from [%s]."
                            + " (issuerDN=[%s], keyUsage=[%s], subjectDN=[%s])",
                    fileName, certificate.getIssuerDN(), Arrays.toString(certificate.getKeyUsage()),
                    certificate.getSubjectDN()));
            return certificate;
        } catch (final IOException e) {
            throw new SslCertificateHandlingException(String.format("Failed to read certificate file=[%s]", fileName), e);
        }
    }

    private static X509Certificate parseCertificate(final InputStream inputStream) {
        // A new X.509 factory is obtained for every certificate parsed.
        final CertificateFactory certificateFactory = createCertificateFactory();
        try {
            return (X509Certificate) certificateFactory.generateCertificate(inputStream);
        } catch (final CertificateException e) {
            throw new SslCertificateHandlingException("Error parsing CER file.", e);
        } catch (final ClassCastException e) {
            throw new SslCertificateHandlingException("Certificate was not a X509Certificate.", e);
        }
    }

    private static CertificateFactory createCertificateFactory() {
        try {
            return CertificateFactory.getInstance("X.509");
        } catch (final CertificateException e) {
            throw new SslCertificateHandlingException("Error getting Certificate factory.", e);
        }
    }

    /**
     * Exception that might be thrown if something unexpected occurs while handling SSL
     * certificates.
     */
    @SuppressWarnings("squid:MaximumInheritanceDepth")
    public static class SslCertificateHandlingException extends RuntimeException {
        private static final long serialVersionUID = 2968658237647921788L;

        /**
         * Unchecked, so the public methods that throw it declare nothing; only the
         * message-and-cause constructor is reachable outside the package.
         */
        SslCertificateHandlingException(final String message) {
            super(message);
        }

        public SslCertificateHandlingException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
