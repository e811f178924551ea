package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Scheduler of lookups for a single set of URLs, and provider of resulting URL entry fetched in an implicit manner.
 * This class is responsible for shuffling an operation's attention between the cache and the directory service
 * depending on the status of the immediate endpoint lookup operation and the general processing that is used to
 * fetch the endpoints from the directory service.
 * Due to the support for delayed entry retrieval that is used to support asynchronous implementations upstream, this
 * class contains substantial complexity around the state flow of the retriever instance.
 *
 */
public class UrlRetriever {

	private final DirectoryServiceUrlCache cache;
	private final LiveUrlService liveService;
	private final MksId mksId;
	private State state;
	private final boolean trackingEnabled;
	private UrlEntry entry;
	private final Logger log = new Logger(this, "UrlRetriever");

	/**
	 * Transitions: Unfetched goes to Cache on a cache hit and to Live on a miss. A retry from
	 * Cache goes to Live, and a retry from Live goes to Closed. Closing Cache or Live leads to
	 * Closed.
	 */
	private interface State {

		void fetch() throws UrlLookupException;

		void ensureFetched();

		void close();
	}

	private class UnfetchedState implements State {

		@Override
		public void fetch() throws UrlLookupException {
			// The state is set before the cache read so that a miss runs CacheState.fetch, the
			// live path. A hit leaves CacheState, so a retry then goes live.
			state = new CacheState();
			try {
				entry = cache.getEntry(mksId);
			} catch (UrlLookupException e) {
				log.debug("No URL entry in cache.");
				state.fetch();
			}
		}

		@Override
		public void ensureFetched() {
			throw new IllegalStateException("No URLs have been fetched.");
		}

		@Override
		public void close() {
			throw new IllegalStateException("Trying to close before URLs are fetched.");
		}
	}

	private class CacheState implements State {

		@Override
		public void fetch() throws UrlLookupException {
			if (trackingEnabled) {
				// After a cache miss, entry is still null here and the failure is tracked without
				// a URL.
				Tracker.trackDsCacheUrlFailure(mksId, entry == null ? null : entry.getPublicRemoteServerUrl());
			}
			try {
				entry = liveService.getEntry(mksId);
				state = new LiveState();
			} catch (UrlLookupException e) {
				if (trackingEnabled) {
					Tracker.trackDsLiveUrlFailure(mksId, null);
				}
				// A failed live lookup closes the retriever, so any later call throws
				// IllegalStateException.
				state = new ClosedState();
				throw e;
			}
		}

		@Override
		public void ensureFetched() {

		}

		@Override
		public void close() {
			if (trackingEnabled) {
				Tracker.trackDsCacheUrlSuccess(mksId, entry.getPublicRemoteServerUrl());
			}
			state = new ClosedState();
		}
	}

	private class LiveState implements State {

		@Override
		public void fetch() throws UrlLookupException {
			if (trackingEnabled) {
				Tracker.trackDsLiveUrlFailure(mksId, entry.getPublicRemoteServerUrl());
			}
			state = new ClosedState();
			// UNKNOWN tells RetryingResultNotifier that no URL is left to try, so it reports the
			// call's own error.
			throw new UrlLookupException("Could not use DS URL.", HttpResponseCode.UNKNOWN);
		}

		@Override
		public void ensureFetched() {

		}

		@Override
		public void close() {
			if (trackingEnabled) {
				Tracker.trackDsLiveUrlSuccess(mksId, entry.getPublicRemoteServerUrl());
			}
			state = new ClosedState();
			// Only a live entry that led to success is written back; cache hits are not rewritten.
			cache.putEntry(mksId, entry);
		}
	}

	/**
	 * Terminal state: every operation throws.
	 */
	private static class ClosedState implements State {

		@Override
		public void fetch() {
			throw new IllegalStateException("Retriever is closed.");
		}

		@Override
		public void ensureFetched() {
			throw new IllegalStateException("Retriever is closed.");
		}

		@Override
		public void close() {
			throw new IllegalStateException("Retriever is already closed.");
		}
	}

	UrlRetriever(DirectoryServiceUrlCache cache, LiveUrlService liveService, MksId mksId, boolean isTracked) {
		this.cache = cache;
		this.liveService = liveService;
		this.mksId = mksId;
		state = new UnfetchedState();
		this.trackingEnabled = isTracked;
	}

	public String getCwmUrl() {
		// This throws IllegalStateException before fetch and after close.
		state.ensureFetched();
		return entry.getCwmUrl();
	}

	public String getEnrollmentUrl() {
		state.ensureFetched();
		return entry.getEnrollmentUrl();
	}

	public String getRemoteUrl() {
		state.ensureFetched();
		return entry.getPublicRemoteServerUrl();
	}

	void fetch() throws UrlLookupException {
		state.fetch();
	}

	void close() {
		state.close();
	}
}
