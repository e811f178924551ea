/*
 * Reports a failed directory service URL lookup with an HTTP response code and, optionally, the
 * underlying cause. It always names URL_LOOKUP as its endpoint, and its toString shows the message
 * and the code.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.assaabloy.cliq.sdk.core.backend.AbstractRestException;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;

public class UrlLookupException extends AbstractRestException {

	private static final long serialVersionUID = -714960603103737250L;

	public UrlLookupException(String message, HttpResponseCode httpResponseCode) {
		super(message, httpResponseCode, null);
	}

	public UrlLookupException(String message, Throwable cause, HttpResponseCode httpResponseCode) {
		super(message, cause, httpResponseCode, null);
	}

	@Override
	protected ServerEndpoint getEndpoint() {
		return ServerEndpoint.URL_LOOKUP;
	}

	@Override
	public String toString() {
		return "UrlLookupException{" + "message=" + getMessage() + ", httpResponseCode=" + getHttpResponseCode() + '}';
	}
}
