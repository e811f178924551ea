/*
 * Turns a BLE key activation error into a FormattedError tagged with the key source and the
 * activation category. It carries a two-character code and the key's command response as the
 * acknowledgement code.
 */
package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

final class ActivateErrorFormatter {
    static FormattedError format(BleCliqKeyActivateError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.ACTIVATE)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyActivateError error) {
        String code;
        // Each listed failure type maps to a fixed code. PIN_CHANGE_NEEDED giving P4 appears only
        // in this formatter, and any type not listed falls to U0.
        switch (error.getType()) {
            case AUTHENTICATION_FAILED:
                code = "P1";
                break;
            case BLE_DISCONNECTED:
                code = "B2";
                break;
            case BLE_TIMEOUT:
                code = "B1";
                break;
            case PIN_BLOCKED:
                code = "P3";
                break;
            case PIN_CHANGE_NEEDED:
                code = "P4";
                break;
            case PIN_WRONG:
                code = "P2";
                break;
            case NO_K_CONNECT:
                code = "T0";
                break;
            default:
                code = "U0";
                break;
        }
        return code;
    }
}
