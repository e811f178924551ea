/*
 * Handle through which a caller can cancel a biometric retrieval that is still running.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

public interface BiometricsCancellationSignal {
    void cancel();
}
