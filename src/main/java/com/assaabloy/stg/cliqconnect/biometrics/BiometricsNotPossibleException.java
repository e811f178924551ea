/*
 * Checked exception thrown when biometrics cannot be used now, such as when no secure lock screen
 * is set.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

public class BiometricsNotPossibleException extends Exception {

    private static final long serialVersionUID = -4891419452333626605L;

    BiometricsNotPossibleException() {
        super("Biometrics not possible atm.");
    }

}
