package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyBleFwUpgradeError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats a BLE firmware upgrade error under the firmware upgrade category, without an
 * acknowledgement code.
 */
final class FwUpgradeErrorFormatter {
    static FormattedError format(BleCliqKeyBleFwUpgradeError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.FW_UPGRADE)
                .withCode(errorCode(error))
                .build();
    }

    private static String errorCode(BleCliqKeyBleFwUpgradeError error) {
        // Four setup failures share F0, so the code alone does not tell which one occurred. A
        // disconnect gives B2 and any other type gives U0.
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
