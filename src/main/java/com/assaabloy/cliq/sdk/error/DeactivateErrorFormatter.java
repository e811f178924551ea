package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats a PIN deactivation failure from a BLE key with the deactivate category, a code taken
 * from its type and the key's command response as the acknowledgement code.
 */
final class DeactivateErrorFormatter {
    static FormattedError format(BleCliqKeyDeactivateError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.DEACTIVATE)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyDeactivateError error) {
        // Shares its codes with activation and PIN change, so a code such as P2 stands for
        // PIN_WRONG whichever of these operations failed. Unlisted types give U0.
        switch (error.getType()) {
            case AUTHENTICATION_FAILED:
                return "P1";
            case BLE_DISCONNECTED:
                return "B2";
            case BLE_TIMEOUT:
                return "B1";
            case PIN_BLOCKED:
                return "P3";
            case PIN_WRONG:
                return "P2";
            case NO_K_CONNECT:
                return "T0";
            default:
                return "U0";
        }
    }
}
