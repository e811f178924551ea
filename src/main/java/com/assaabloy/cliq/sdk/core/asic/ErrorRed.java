/*
 * Indicator command for the red error indicator in the given mode.
 */
package com.assaabloy.cliq.sdk.core.asic;

class ErrorRed extends Indicator {
    ErrorRed(IndicatorMode mode) {
        super(IndicationType.ERROR_RED, mode);
    }

    private static final long serialVersionUID = 5484599545802946817L;
}
