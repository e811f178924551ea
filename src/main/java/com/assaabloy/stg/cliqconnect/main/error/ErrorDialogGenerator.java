/*
 * Builds error dialog events. Each factory sets the key container id, a main text and the code
 * wrapped in parentheses as subtext, then builds an error event. Main texts come from string
 * resources through ContextProvider. Server failures are mapped to a text first by endpoint and
 * then by HTTP response code.
 */
package com.assaabloy.stg.cliqconnect.main.error;

import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.ShowDialogEvent;

import java.util.Locale;

public final class ErrorDialogGenerator {

    private ErrorDialogGenerator() {
        // this class only has static methods, so it cannot be instantiated
    }

    /**
     * messageId is a string resource id. A null code still yields the subtext "(null)" through
     * string concatenation.
     */
    public static ShowDialogEvent createDialogEvent(KeyContainerId keyContainerId, int messageId, String code) {
        return new DialogEventBuilder()
                .withKeyContainerId(keyContainerId)
                .withText(getString(messageId))
                .withSubText("(" + code + ")")
                .buildError();
    }

    /**
     * overrideHttpCode only matters for the REMOTE endpoint when lastHttpCode is
     * OVERRIDE_URL_FAILED.
     */
    public static ShowDialogEvent createDialogEvent(KeyContainerId keyContainerId, ServerEndpoint serverEndpoint,
                                                    HttpResponseCode lastHttpCode, HttpResponseCode overrideHttpCode, final String code) {
        return new DialogEventBuilder()
                .withKeyContainerId(keyContainerId)
                .withText(getErrorMessage(serverEndpoint, lastHttpCode, overrideHttpCode))
                .withSubText("(" + code + ")")
                .buildError();
    }

    /**
     * Used when no more specific message is available; the main text is the generic unknown error.
     */
    public static ShowDialogEvent createDialogEvent(KeyContainerId keyContainerId, final String code) {
        return new DialogEventBuilder()
                .withKeyContainerId(keyContainerId)
                .withText(getString(R.string.error_unknown))
                .withSubText("(" + code + ")")
                .buildError();
    }

    /**
     * serverEndpoint must not be null, because a switch on a null enum throws
     * NullPointerException; the same holds for lastHttpCode in the helpers below.
     */
    static String getErrorMessage(ServerEndpoint serverEndpoint, HttpResponseCode lastHttpCode, HttpResponseCode overrideHttpCode) {
        final String errorMessage;
        switch (serverEndpoint) {
            case URL_LOOKUP:
                errorMessage = getDirectoryServiceErrorMessage(lastHttpCode);
                break;
            case REMOTE:
                errorMessage = getRemoteErrorMessage(lastHttpCode, overrideHttpCode);
                break;
            // Any endpoint other than URL_LOOKUP and REMOTE gets the generic unknown error text.
            default:
                errorMessage = getUnknownEndpointErrorMessage();
                break;
        }
        return errorMessage;
    }

    /**
     * Maps failures of the URL lookup call. Here NOT_FOUND means the requested system does not
     * exist, whereas for REMOTE the same code asks the user to retry.
     */
    private static String getDirectoryServiceErrorMessage(HttpResponseCode lastHttpCode) {
        final String errorMessage;
        switch (lastHttpCode) {
            case NOT_FOUND:
                errorMessage = getString(R.string.error_mks_does_not_exist);
                break;
            case UNKNOWN_HOST:
                // %n%n puts two line separators between the network error and the not-connected
                // hint, leaving a blank line; Locale.ROOT keeps formatting independent of the
                // device locale.
                errorMessage = String.format(Locale.ROOT, "%s%n%n%s",
                        getString(R.string.error_network), getString(R.string.error_network_not_connected));
                break;
            case SSL_HANDSHAKE:
            // Handshake failures and timeouts show only the generic network error, without the
            // not-connected hint.
            case SOCKET_TIMEOUT:
                errorMessage = getString(R.string.error_network);
                break;
            default:
                errorMessage = getString(R.string.error_unknown);
                break;
        }
        return errorMessage;
    }

    /**
     * Maps failures of the remote key-update call: NOT_FOUND, COMMON_KEY_ERROR and REQUEST_TIMEOUT
     * all map to the retry message.
     */
    private static String getRemoteErrorMessage(HttpResponseCode lastHttpCode, HttpResponseCode overrideHttpCode) {
        final String errorMessage;
        switch (lastHttpCode) {
            case NOT_FOUND:
            case COMMON_KEY_ERROR:
            case REQUEST_TIMEOUT:
                errorMessage = getString(R.string.error_key_update_should_retry);
                break;
            case UNKNOWN_HOST:
                errorMessage = String.format(Locale.ROOT, "%s%n%n%s",
                        getString(R.string.error_network), getString(R.string.error_network_not_connected));
                break;
            case SSL_HANDSHAKE:
            case SOCKET_TIMEOUT:
                errorMessage = getString(R.string.error_network);
                break;
            case OVERRIDE_URL_FAILED:
                // When the override URL fails, the text depends on the response from that override
                // call rather than on lastHttpCode.
                errorMessage = getOverrideUrlErrorMessage(overrideHttpCode);
                break;
            default:
                errorMessage = getString(R.string.error_unknown);
                break;
        }
        return errorMessage;
    }

    private static String getOverrideUrlErrorMessage(HttpResponseCode httpResponseCode) {
        // This uses == rather than a switch, so a null override code is accepted and falls to the
        // override-failed message; only COMMON_KEY_ERROR maps to the retry text.
        return getString(httpResponseCode == HttpResponseCode.COMMON_KEY_ERROR
                ? R.string.error_key_update_should_retry
                : R.string.error_overridden_url_failed);
    }

    private static String getUnknownEndpointErrorMessage() {
        return getString(R.string.error_unknown);
    }

    /**
     * Resolving through ContextProvider lets these static methods work without a Context
     * parameter.
     */
    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

}
