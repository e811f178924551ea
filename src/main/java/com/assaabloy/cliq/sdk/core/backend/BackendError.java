/*
 * Snapshots a REST exception into a serializable value: the given message plus the exception's
 * endpoint and both HTTP response codes. equals and hashCode both use all four fields, so two
 * errors with the same message, endpoint and codes compare equal and hash alike.
 */
package com.assaabloy.cliq.sdk.core.backend;

import java.io.Serializable;
import java.util.Objects;

/**
 * Information needed to uniquely identify a backend error.
 */
public class BackendError implements Serializable {
    private static final long serialVersionUID = 6898359977811255545L;

    private final String message;
    private final ServerEndpoint endpoint;
    private final HttpResponseCode httpResponseCode;
    private final HttpResponseCode secondaryHttpResponseCode;

    /**
     * Only the exception's fields are kept, not the exception itself, and the message argument
     * takes the place of the exception's own message.
     */
    public BackendError(final String message, final AbstractRestException exception) {
        this.message = message;
        this.endpoint = exception.getEndpoint();
        this.httpResponseCode = exception.getHttpResponseCode();
        this.secondaryHttpResponseCode = exception.getSecondaryHttpResponseCode();
    }

    @Override
    public boolean equals(final Object o) {
        boolean equals = true;
        if (this == o) {
            equals = true;
        } else if (o == null || BackendError.class != o.getClass()) {
            equals = false;
        } else {
            final BackendError another = (BackendError) o;
            // The message is compared with equals, which needs a non-null message. The endpoint
            // and both codes are compared by reference, which for an enum such as ServerEndpoint
            // is the same as value equality.
            equals = !(!message.equals(another.message) ||
                    endpoint != another.endpoint ||
                    httpResponseCode != another.httpResponseCode ||
                    secondaryHttpResponseCode != another.secondaryHttpResponseCode);
        }
        return equals;
    }

    public ServerEndpoint getEndpoint() {
        return endpoint;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    public String getMessage() {
        return message;
    }

    public HttpResponseCode getSecondaryHttpResponseCode() {
        return secondaryHttpResponseCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(message, endpoint, httpResponseCode, secondaryHttpResponseCode);
    }

    @Override
    public String toString() {
        return "BackendError{" +
                "message=" + message +
                ", endpoint=" + endpoint +
                ", httpResponseCode=" + httpResponseCode +
                ", secondaryHttpResponseCode=" + secondaryHttpResponseCode +
                '}';
    }
}
