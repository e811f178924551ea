/*
 * Receives the outcome of a request made with looked-up URLs and decides whether to retry it.
 * finish closes the retriever and reports success. fail gives up on a common key error; otherwise
 * it asks the retriever for its next URL source and runs the request again with this same
 * notifier, so the retry's outcome also comes back here.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.assaabloy.cliq.sdk.core.backend.AbstractRestException;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;

/**
 * A bridge between future result actions and the urlRetriever.
 *
 */
class RetryingResultNotifier<R, E extends AbstractRestException> implements UrlLookupService.ResultNotifier<R, E> {

	private final UrlRetriever retriever;
	private final UrlLookupService.AsyncUrlExecution<R, E> execution;

	RetryingResultNotifier(UrlRetriever retriever, UrlLookupService.AsyncUrlExecution<R, E> execution) {
		this.retriever = retriever;
		this.execution = execution;
	}

	@Override
	public void fail(E e) {
		BackendError error = new BackendError("Connection error", e);
		// A common key error ends the attempt at once; the retriever is closed and no other URLs
		// are tried.
		if (error.getHttpResponseCode() == HttpResponseCode.COMMON_KEY_ERROR) {
			retriever.close();
			execution.onFailure(error);
		} else {
			try {
				retriever.fetch();
				execution.executeWithUrls(retriever, this);
			} catch (UrlLookupException cause) {
				// For an UNKNOWN lookup code the request error alone is reported. Otherwise the
				// lookup error is reported, with the request error attached as suppressed so that
				// both appear in the failure.
				if (cause.getHttpResponseCode() == HttpResponseCode.UNKNOWN) {
					execution.onFailure(error);
				} else {
					cause.addSuppressed(e);
					execution.onFailure(new BackendError("URL lookup failed", cause));
				}
			}
		}
	}

	@Override
	public void finish(R result) {
		retriever.close();
		execution.onSuccess(result);
	}
}
