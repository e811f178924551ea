/*
 * Keeps data encrypted in a private preferences store and returns it only after the user passes a
 * biometric prompt. storeData encrypts the bytes with a cipher from CipherProvider and writes the
 * text under a key. retrieveData first checks that the lock screen is secure, then reads that text
 * and starts an androidx BiometricPrompt bound to a decryption cipher.
 * BiometricsDataRetrievalHandler then decrypts the data and reports to the caller's callback. One
 * lazily created instance is shared, and tests can replace it through the nested helper.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;

public class BiometricsDataManager {

    public static final String TAG = "BiometricsDataManager";

    /**
     * Created on the first getInstance call; tests can set or reset it.
     */
    private static BiometricsDataManager instance;

    private final Logger logger = new Logger(this, TAG);

    private final BiometricsStorage biometricsStorage;
    private final KeyguardManager keyguardManager;
    private final CipherProvider cipherProvider;



    private BiometricsDataManager(BiometricsStorage biometricsStorage) {
        this.biometricsStorage = biometricsStorage;
        // The keyguard service is looked up once, when the instance is built.
        this.keyguardManager = (KeyguardManager)ContextProvider.getSystemService(Context.KEYGUARD_SERVICE);
        // CipherProvider shares this manager's storage instance.
        this.cipherProvider = new CipherProvider(biometricsStorage);
    }

    private BiometricsDataManager() {
        this(new BiometricsStorage());
    }

    public static synchronized BiometricsDataManager getInstance() {
        if (instance == null) {
            instance = new BiometricsDataManager();
        }

        return instance;
    }



    public void storeData(String key, BiometricsData data) throws BiometricsFailedException {
        logger.debug(String.format("storeData(key=[%s], value=[%s])", key, data));

        // This is fetched before the try block, so only an EncryptionException from encryptBytes
        // gets wrapped below.
        Cipher cipher = cipherProvider.getEncryptionCipher();

        try {
            String dataEncrypted = CryptoHelper.encryptBytes(data.getBytes(), cipher);
            // The write is applied asynchronously by BiometricsStorage.
            biometricsStorage.put(key, dataEncrypted);
        } catch (CryptoHelper.EncryptionException e) {
            throw new BiometricsFailedException("Unable to store data.", e);
        }
    }

    // Returns null when nothing is stored for the key
    @SuppressWarnings("UnusedReturnValue")
    public BiometricsCancellationSignal retrieveData(String promptTitle, FragmentActivity activity, Executor executor, String key, final BiometricsDataRetrievalCallback callback) throws BiometricsNotPossibleException, BiometricsFailedException {
        logger.debug(String.format("retrieveData(key=[%s], callback=[%s])", key, callback));

        // Throws BiometricsNotPossibleException before any storage read or prompt when no secure
        // lock screen is set.
        validateBiometricsCurrentlyPossible();

        String encryptedData = biometricsStorage.get(key);
        // Blank also covers a whitespace-only stored value, and no prompt is shown in that case.
        if (StringUtils.isBlank(encryptedData)) {
            return null;
        }

        Cipher cipher = cipherProvider.getDecryptionCipher();

        // The result arrives later on the given executor through the handler, which decrypts
        // encryptedData with the authenticated cipher.
        BiometricPrompt biometricPrompt = new BiometricPrompt(
                activity,
                executor,
                new BiometricsDataRetrievalHandler(encryptedData, callback));

        // The cancel text is set because build() rejects a prompt that has no negative button when
        // device credentials are not allowed.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptTitle)
                .setNegativeButtonText(activity.getString(R.string.action_cancel))
                .build();

        // The cipher is wrapped in a CryptoObject so the handler can read it back from the
        // authentication result.
        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

        // Calling the returned signal cancels this prompt's authentication.
        return biometricPrompt::cancelAuthentication;
    }

    private void validateBiometricsCurrentlyPossible() throws BiometricsNotPossibleException {
        if (!keyguardManager.isKeyguardSecure()) {
            throw new BiometricsNotPossibleException();
        }
    }

    public boolean hasAnyData() {
        // True when the preferences file holds any entry at all, whatever its key.
        return !biometricsStorage.isEmpty();
    }

    public void removeData(String key) {
        logger.debug(String.format("removeData(key=[%s])", key));
        biometricsStorage.remove(key);
    }

    public void clearData() {
        logger.debug("clearData()");
        biometricsStorage.clear();
    }



    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
            // Hiding constructor (all methods should be static)
        }

        /**
         * Lets tests build an instance around their own storage.
         */
        static BiometricsDataManager createInstance(BiometricsStorage biometricsStorage) {
            return new BiometricsDataManager(biometricsStorage);
        }

        public static void setInstance(BiometricsDataManager instance) {
            BiometricsDataManager.instance = instance;
        }

        public static void resetInstance() {
            BiometricsDataManager.instance = null;
        }

    }

}
