package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

/**
 * Formats a key update failure with the update category and the key's command response. Server
 * failures get a code made of the endpoint letter and the primary HTTP code. When a secondary HTTP
 * code is present, an H and that code follow. Missing backend data or an endpoint that is not
 * mapped throws instead of producing a code.
 */
final class UpdateErrorFormatter {
    static FormattedError format(BleCliqKeyUpdateError error) {
        return new FormattedErrorBuilder()
                .withSource(ErrorSource.BLE_KEY)
                .withCategory(ErrorCategory.UPDATE)
                .withCode(errorCode(error))
                .withAcknowledgementCode(error.getCommandResponse())
                .build();
    }

    private static String errorCode(BleCliqKeyUpdateError error) {
        String code;
        switch (error.getType()) {
            case BLE_DISCONNECTED:
                code = "B2";
                break;
            case BLE_TIMEOUT:
                code = "B1";
                break;
            case SERVER:
                // Requires backend data first, so a SERVER error without it throws
                // IllegalArgumentException before any formatting.
                code = formatBackendError(requireBackendError(error));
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

    private static BackendError requireBackendError(BleCliqKeyUpdateError error) {
        final BackendError backendError = error.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }

    /**
     * Only REMOTE, mapped to R, and URL_LOOKUP, mapped to D, have letters; any other endpoint
     * throws UnsupportedOperationException.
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

    /**
     * Appends in a fixed order: endpoint letter, primary code, then an optional H with the
     * secondary code. REMOTE with 502 and secondary 401 gives "R502H401"; with no secondary code
     * it gives just "R502".
     */
    private static String formatBackendError(BackendError backendError) {
        final ServerEndpoint endpoint = backendError.getEndpoint();
        final StringBuilder sb = new StringBuilder();
        sb.append(endpointCode(endpoint));
        sb.append(backendError.getHttpResponseCode().getCode());
        final HttpResponseCode secondaryCode = backendError.getSecondaryHttpResponseCode();
        if (secondaryCode != null) {
            sb.append("H");
            sb.append(secondaryCode.getCode());
        }
        return sb.toString();
    }
}
