package com.assaabloy.cliq.sdk.core.backend;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * HTTP status of a backend call; the 9xx codes stand for failures without one.
 */
public enum HttpResponseCode {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    NOT_FOUND(404),
    REQUEST_TIMEOUT(408),
    COMMON_KEY_ERROR(409),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    OVERRIDE_URL_FAILED(900),
    UNKNOWN_HOST(901),
    SSL_HANDSHAKE(902),
    SOCKET_TIMEOUT(903),
    UNKNOWN(999);

    private final int code;

    HttpResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any status not listed maps to UNKNOWN.
     */
    public static HttpResponseCode parseCode(int code) {
        for (HttpResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * Looks at the throwable and its causes; other kinds map to UNKNOWN.
     */
    public static HttpResponseCode parseFromThrowable(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return UNKNOWN_HOST;
            } else if (t instanceof SSLHandshakeException) {
                return SSL_HANDSHAKE;
            } else if (t instanceof SocketTimeoutException) {
                return SOCKET_TIMEOUT;
            }
        }
        return UNKNOWN;
    }
}
