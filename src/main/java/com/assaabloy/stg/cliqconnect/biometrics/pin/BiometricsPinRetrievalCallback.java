package com.assaabloy.stg.cliqconnect.biometrics.pin;

import com.assaabloy.cliq.sdk.core.model.PinCode;

/**
 * Callback used to get the result of a biometrics request.
 */
public interface BiometricsPinRetrievalCallback {

    /**
     * Callback method called when requested data successfully retrieved with BiometricsPinManager.
     *
     * @param pinCode The retrieved PIN code
     */
    void onRetrieved(PinCode pinCode);

    /**
     * Callback method called when retrieval failure occurs.
     */
    void onError();
}
