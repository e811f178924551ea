/*
 * Runs backend requests with URLs looked up for an MKS ID. retrieveUrlsAndExecute makes a fresh
 * UrlRetriever, fetches URLs from the cache or else the live service, runs the caller's request
 * with them and attaches a RetryingResultNotifier so that a failure can retry with new URLs. The
 * outcome reaches the caller through onSuccess or onFailure. The service registers with
 * DirectoryServiceConfig when created, so a change of directory service URL rebuilds the live
 * client and empties the cache.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import android.content.Context;

import com.assaabloy.cliq.sdk.core.backend.AbstractRestException;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Local facade to the cache and live services related to the directory service.
 */
public class UrlLookupService {

	private static volatile UrlLookupService instance;

	private final DirectoryServiceUrlCache cache;
	private final LiveUrlService liveService;

	private final Logger log = new Logger(this, "UrlLookupService");

	private UrlLookupService(Context androidContext) {
		this(new DirectoryServiceUrlCache(), new LiveUrlService(androidContext), DirectoryServiceConfig.getInstance());
	}

	/**
	 * Double-checked locking over the volatile field; only the first call's context is used, and
	 * later calls ignore theirs.
	 */
	public static UrlLookupService getInstance(Context context) {
		UrlLookupService i = instance;
		if (i == null) {
			synchronized (UrlLookupService.class) {
				i = instance;
				if (i == null) {
					instance = i = new UrlLookupService(context);
				}
			}
		}
		return i;
	}

	public void clearCache() {
		log.info("clearCache()");
		cache.clearAll();
	}

	public static final class CallFromTestsOnly {
		private CallFromTestsOnly() {
		}

		/**
		 * Clears the singleton so the next getInstance builds a new service.
		 */
		public static void resetInstance() {
			instance = null;
		}

		public static void setInstance(UrlLookupService service) {
			instance = service;
		}
	}

	public interface ResultNotifier<R, E extends AbstractRestException> {
		void finish(R result);

		void fail(E exception);
	}

	/**
	 * If the first fetch fails, for instance a cache miss followed by a failed live lookup,
	 * onFailure is called and executeWithUrls never runs. isTracked decides whether the retriever
	 * reports results to Tracker.
	 */
	public <R, E extends AbstractRestException> void retrieveUrlsAndExecute(MksId mksId, AsyncUrlExecution<R, E> execution, boolean isTracked) {
		UrlRetriever retriever = createRetriever(mksId, isTracked);
		try {
			retriever.fetch();
			execution.executeWithUrls(retriever, new RetryingResultNotifier<>(retriever, execution));
		} catch (UrlLookupException e) {
			execution.onFailure(new BackendError("URL lookup failed", e));
		}
	}

	public interface AsyncUrlExecution<R, E extends AbstractRestException> {
		void executeWithUrls(UrlRetriever urlRetriever, ResultNotifier<R, E> resultNotifier);

		void onSuccess(R result);

		void onFailure(BackendError error);
	}

	private UrlRetriever createRetriever(MksId mksId, boolean trackingEnabled) {
		return new UrlRetriever(cache, liveService, mksId, trackingEnabled);
	}

	/**
	 * Emptying the cache drops entries that came from the old directory service, so the next
	 * lookup goes to the live service at the new URL.
	 */
	private void onDirectoryServiceUrlUpdated(final String url) {
		log.info(String.format("onDirectoryServiceUrlUpdated(url=[%s])", url));
		liveService.updateBaseUrl(url);
		cache.clearAll();
	}

	private UrlLookupService(
			DirectoryServiceUrlCache cache, LiveUrlService liveService, DirectoryServiceConfig directoryServiceConfig) {
		this.cache = cache;
		this.liveService = liveService;
		// The config's listener list keeps a reference to this service from construction on.
		directoryServiceConfig.addListener(this::onDirectoryServiceUrlUpdated);
	}
}
