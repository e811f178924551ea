package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats a BLE key connection error with the connectivity category and a code taken from its
 * type. Unlike most key formatters, it attaches no acknowledgement code.
 */
final class ConnectionErrorFormatter {
    static FormattedError format(BleCliqKeyConnectionError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.CONNECTIVITY)
                .withCode(errorCode(error))
                .build();
    }

    private static String errorCode(BleCliqKeyConnectionError error) {
        String code;
        // Only three types get their own code; every other connection failure type collapses to
        // the generic U0.
        switch (error.getType()) {
            case BROKEN_KEY:
                code = "S0";
                break;
            case INVALID_BONDING:
                code = "B4";
                break;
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
