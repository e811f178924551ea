/*
 * Indicator command for the yellow network connection indicator in the given mode.
 */
package com.assaabloy.cliq.sdk.core.asic;

class NetworkConnectionYellow extends Indicator {
    private static final long serialVersionUID = -6305859932703223687L;

    NetworkConnectionYellow(IndicatorMode mode) {
        super(IndicationType.NETWORK_CONNECTION_YELLOW, mode);
    }
}
