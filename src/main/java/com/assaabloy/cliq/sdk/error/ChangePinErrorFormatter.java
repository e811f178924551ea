package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Maps a PIN change failure on a BLE key to a FormattedError with the change-PIN category, a code
 * taken from its type and the key's command response.
 */
final class ChangePinErrorFormatter {
    static FormattedError format(BleCliqKeyChangePinError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.CHANGE_PIN)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyChangePinError error) {
        // Uses the same codes as deactivation: P codes for PIN and authentication faults, B codes
        // for Bluetooth link faults, T0 for NO_K_CONNECT and U0 for any type not listed.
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
