/*
 * Sits between biometric data retrieval and a PIN callback. A successful authentication turns the
 * stored data into a PinCode and passes it on, and an error becomes a bare onError call with the
 * message dropped.
 */
package com.assaabloy.stg.cliqconnect.biometrics.pin;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsData;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsDataRetrievalCallback;

/**
 * Adapter that converts data retrieval signal to pin code retrieval signal.
 */
class BiometricsDataRetrievalCallbackAdapter implements BiometricsDataRetrievalCallback {

    private final BiometricsPinRetrievalCallback pinRetrievalCallback;

    BiometricsDataRetrievalCallbackAdapter(BiometricsPinRetrievalCallback pinRetrievalCallback) {
        this.pinRetrievalCallback = pinRetrievalCallback;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricsData biometricsData) {
        final PinCode pinCode = PinCodeBiometricsDataConverter.toPinCode(biometricsData);
        pinRetrievalCallback.onRetrieved(pinCode);
    }

    @Override
    public void onAuthenticationError(CharSequence errString) {
        pinRetrievalCallback.onError();
    }

    /**
     * A single failed attempt is not reported, so the PIN callback hears only about success or
     * error.
     */
    @Override
    public void onAuthenticationFailed() {
        // ignore
    }

}
