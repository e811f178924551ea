package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyForgetError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats an error from forgetting a BLE key under the connectivity category, the same category
 * that connection errors use, and attaches the key's command response.
 */
final class ForgetErrorFormatter {
    static FormattedError format(BleCliqKeyForgetError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.CONNECTIVITY)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyForgetError error) {
        String code;
        // Only a Bluetooth timeout has its own code, B1; every other forget failure reports U0.
        switch (error.getType()) {
            case BLE_TIMEOUT:
                code = "B1";
                break;
            default:
                code = "U0";
                break;
        }
        return code;
    }
}
