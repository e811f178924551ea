package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyInitOadError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats a BleCliqKeyInitOadError under the firmware upgrade category with no acknowledgement
 * code, using the same code table as FwUpgradeErrorFormatter.
 */
final class InitOadErrorFormatter {
    static FormattedError format(BleCliqKeyInitOadError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.FW_UPGRADE)
                .withCode(errorCode(error))
                .build();
    }

    private static String errorCode(BleCliqKeyInitOadError error) {
        // A disconnect gives B2, the four setup failures collapse into F0, and every unlisted type
        // falls to U0.
        switch (error.getType()) {
            case BLE_DISCONNECTED:
                return "B2";
            case WRITE_HEADER_FAILED:
            case CHARACTERISTIC_NOT_READY:
            case ENABLE_NOTIFICATION_FAILED:
            case STILL_BUSY:
                return "F0";
            default:
                return "U0";
        }
    }
}
