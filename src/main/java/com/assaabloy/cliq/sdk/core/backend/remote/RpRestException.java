/*
 * A remote-service error that carries a primary and an optional secondary HTTP response code and
 * is reported against the REMOTE endpoint.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.backend.AbstractRestException;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;

/**
 * Thrown when encountering problems retrieving and parsing responses from remote
 */
public class RpRestException extends AbstractRestException {
    private static final long serialVersionUID = -288566998633790824L;

    public RpRestException(String message, HttpResponseCode httpResponseCode) {
        super(message, httpResponseCode, null);
    }

    @Override
    protected ServerEndpoint getEndpoint() {
        return ServerEndpoint.REMOTE;
    }

    /**
     * The secondary code keeps an inner failure's code when one error wraps another, as with the
     * override-URL failure built in RpConnection.
     */
    public RpRestException(String message,
                           HttpResponseCode httpResponseCode,
                           HttpResponseCode secondaryHttpResponseCode) {
        super(message, httpResponseCode, secondaryHttpResponseCode);
    }

    /**
     * Wraps an underlying throwable, such as a transport error, with a code the caller derives; no
     * secondary code is set.
     */
    RpRestException(Throwable throwable, HttpResponseCode httpResponseCode) {
        super(throwable, httpResponseCode, null);
    }
}
