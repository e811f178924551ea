/*
 * Base checked exception for REST failures that carries a primary and a secondary HTTP response
 * code alongside the message or cause, and makes each subclass name the server endpoint it came
 * from. BackendError copies the endpoint and both codes out of such an exception, which is why
 * getEndpoint and the secondary code getter are reachable within the package.
 */
package com.assaabloy.cliq.sdk.core.backend;

/**
 * Common superclass for all exceptions that might be thrown while communicating with the server via
 * REST.
 */
@SuppressWarnings("squid:S110") // DIT max inheritance tree of class hierarchy
public abstract class AbstractRestException extends Exception {
    private static final long serialVersionUID = -6021866340166097943L;
    private final HttpResponseCode httpResponseCode;
    private final HttpResponseCode secondaryHttpResponseCode;

    /**
     * Each constructor stores both codes as given; nothing here checks them for null.
     */
    protected AbstractRestException(final String message,
            final HttpResponseCode httpResponseCode,
            final HttpResponseCode secondaryHttpResponseCode) {
        super(message);
        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    protected AbstractRestException(final Throwable cause,
            final HttpResponseCode httpResponseCode,
            final HttpResponseCode secondaryHttpResponseCode) {
        super(cause);
        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    protected AbstractRestException(final String message,
            final Throwable cause,
            final HttpResponseCode httpResponseCode,
            final HttpResponseCode secondaryHttpResponseCode) {
        super(message, cause);
        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    protected abstract ServerEndpoint getEndpoint();

    HttpResponseCode getSecondaryHttpResponseCode() {
        return secondaryHttpResponseCode;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    @Override
    public String toString() {
        // Always prints the base class name, whatever the concrete subclass, and leaves the
        // endpoint out.
        return "AbstractRestException{" +
                "message=" + getMessage() +
                ", httpResponseCode=" + httpResponseCode +
                ", secondaryHttpResponseCode=" + secondaryHttpResponseCode +
                '}';
    }
}
