/*
 * Checked exception for a biometric data operation that could not complete, such as a failed
 * encryption. Its constructors are package-private.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

public class BiometricsFailedException extends Exception {

    private static final long serialVersionUID = 7396018835112281050L;

    BiometricsFailedException(String message) {
        super(message);
    }

    BiometricsFailedException(String message, Throwable cause) {
        super(message, cause);
    }

}
