package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpenError;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats an online-open failure from a BLE key with the online-open category and the key's
 * command response. For server failures, the code is built from the backend endpoint and the HTTP
 * status. A SERVER error without backend data, or with an endpoint that is not mapped, throws out
 * of format instead of yielding a code.
 */
final class OnlineOpenErrorFormatter {
    static FormattedError format(BleCliqKeyOnlineOpenError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.ONLINE_OPEN)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyOnlineOpenError error) {
        String code;
        switch (error.getType()) {
            case BLE_DISCONNECTED:
                code = "B2";
                break;
            case BLE_TIMEOUT:
                code = "B1";
                break;
            case SERVER:
                // With endpoint URL_LOOKUP and an HTTP code of 404, the code becomes "D404".
                // Unlike the update formatter, this one leaves out any secondary HTTP code.
                BackendError backendError = requireBackendError(error);
                code = endpointCode(backendError.getEndpoint()) +
                        backendError.getHttpResponseCode().getCode();
                break;
            case UNLICENSED_MKS:
                code = "L0";
                break;
            default:
                code = "U0";
                break;
        }
        return code;
    }

    /**
     * Turns a null backend error into IllegalArgumentException, so a SERVER error without backend
     * data fails with a clear message instead of a NullPointerException.
     */
    private static BackendError requireBackendError(BleCliqKeyOnlineOpenError error) {
        BackendError backendError = error.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }

    private static String endpointCode(ServerEndpoint endpoint) {
        switch (endpoint) {
            case REMOTE:
                return "R";
            case URL_LOOKUP:
                return "D";
            default:
                throw new UnsupportedOperationException("Unknown endpoint: " + endpoint);
        }
    }
}
