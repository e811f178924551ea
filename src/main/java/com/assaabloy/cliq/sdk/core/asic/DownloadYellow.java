/*
 * Indicator command for the yellow download indicator in the given mode.
 */
package com.assaabloy.cliq.sdk.core.asic;

class DownloadYellow extends Indicator {
    DownloadYellow(IndicatorMode mode) {
        super(IndicationType.DOWNLOAD_YELLOW, mode);
    }

    private static final long serialVersionUID = -5415825863842754565L;
}
