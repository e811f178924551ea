/*
 * Forwards androidx BiometricPrompt events to a BiometricsDataRetrievalCallback for one stored
 * encrypted value. On success it takes the cipher from the result, decrypts the value and passes
 * on the bytes. A decryption failure is logged and reported as a generic error text. Failed
 * attempts and prompt errors are forwarded directly.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;

import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;

class BiometricsDataRetrievalHandler extends BiometricPrompt.AuthenticationCallback {

    public static final String TAG = "BiometricsDataRetrievalHandler";

    private final Logger logger = new Logger(this, TAG);

    private final String encryptedData;
    private final BiometricsDataRetrievalCallback callback;



    BiometricsDataRetrievalHandler(String encryptedData, BiometricsDataRetrievalCallback callback) {
        this.encryptedData = encryptedData;
        this.callback = callback;
    }



    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        logger.debug("Correct biometrics!");

        try {
            // A NullPointerException from getCipher is not caught here, since the catch handles
            // only EncryptionException.
            Cipher cipher = getCipher(result);
            byte[] bytes = CryptoHelper.decryptBytes(encryptedData, cipher);
            BiometricsData data = new BiometricsData(bytes);
            callback.onAuthenticationSucceeded(data);
        } catch (CryptoHelper.EncryptionException e) {
            logger.error("Error when decrypting data with biometrics.", e);
            callback.onAuthenticationError(getString(R.string.error_unknown));
        }
    }

    private Cipher getCipher(BiometricPrompt.AuthenticationResult result) {
        // Both the crypto object and its cipher must be non-null, or requireNonNull throws
        // NullPointerException.
        return Objects.requireNonNull(Objects.requireNonNull(result.getCryptoObject()).getCipher());
    }

    @Override
    public void onAuthenticationFailed() {
        logger.debug("Wrong biometrics!");
        callback.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errorMessage) {
        // The code and message are logged at assertion level, and only the message is passed on to
        // the callback.
        logger.assertion(String.format(Locale.ROOT, "Fatal error (%d; %s)", errorCode, errorMessage));
        callback.onAuthenticationError(errorMessage);
    }



    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

}
