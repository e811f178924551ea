package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenError;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Builds a FormattedError for a failed activation with online open, choosing a code from the error
 * type. Server errors get a code made from the backend endpoint and the HTTP status. The two
 * helpers throw instead of returning a code when backend data is missing or the endpoint is not
 * recognised, and format does not catch that exception.
 */
final class ActivateOnlineOpenErrorFormatter {
    static FormattedError format(BleCliqKeyActivateOnlineOpenError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.ACTIVATE_WITH_ONLINE_OPEN)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyActivateOnlineOpenError error) {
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
            case SERVER:
                // A SERVER error must carry a BackendError. With endpoint REMOTE and an HTTP code
                // of 503, the result is "R503".
                BackendError backendError = requireBackendError(error);
                return endpointCode(backendError.getEndpoint()) +
                        backendError.getHttpResponseCode().getCode();
            case UNLICENSED_MKS:
                return "L0";
            default:
                return "U0";
        }
    }

    private static BackendError requireBackendError(BleCliqKeyActivateOnlineOpenError error) {
        BackendError backendError = error.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }

    /**
     * Only REMOTE and URL_LOOKUP are mapped; any other endpoint raises
     * UnsupportedOperationException.
     */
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
