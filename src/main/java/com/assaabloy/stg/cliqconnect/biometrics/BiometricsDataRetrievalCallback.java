/*
 * Receives the outcome of a retrieval: the decrypted data, a rejected biometric attempt, or an
 * error message.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

public interface BiometricsDataRetrievalCallback {

    void onAuthenticationSucceeded(BiometricsData data);

    void onAuthenticationFailed();

    void onAuthenticationError(CharSequence errorMessage);

}
