/*
 * Stores a directory service lookup result in the shared CliqCache as three separate strings, one
 * per URL, under keys derived from the MKS ID. getEntry returns an entry only when all three
 * values are present. clearAll drops every key carrying the "ds_cache." prefix, whatever MKS ID it
 * belongs to.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Locale;

/**
 * Cache of directory service URL entries, keyed by MKS ID.
 *
 */
class DirectoryServiceUrlCache {

	private final CliqCache cache;
	private final Logger log = new Logger(this, "DirectoryServiceCacheUr");

	/**
	 * Reports a cache miss with NOT_FOUND as a UrlLookupException, so callers handle a miss like
	 * any other lookup error.
	 */
	static class EntryNotFoundException extends UrlLookupException {

		private static final long serialVersionUID = 4498095153162919107L;

		EntryNotFoundException(String message) {
			super(message, HttpResponseCode.NOT_FOUND);
		}
	}

	public UrlEntry getEntry(MksId mksId) throws EntryNotFoundException {
		log.debug(String.format("getEntry(mksId=[%s])", mksId));

		String cwmUrlCacheKey = cacheKey(mksId, "cwmUrl");
		String enrollmentUrlCacheKey = cacheKey(mksId, "enrollmentUrl");
		String remoteUrlCacheKey = cacheKey(mksId, "remoteUrl");

		String cwmUrl = cache.getData(cwmUrlCacheKey);
		String enrollmentUrl = cache.getData(enrollmentUrlCacheKey);
		String remoteUrl = cache.getData(remoteUrlCacheKey);

		// An entry stored only in part, with any of the three values missing, counts as a miss
		// instead of yielding null URLs.
		if (cwmUrl == null || enrollmentUrl == null || remoteUrl == null) {
			throw new EntryNotFoundException(String.format(Locale.ROOT, "Entry for %s was not found.", mksId));
		}
		return new UrlEntry(cwmUrl, enrollmentUrl, remoteUrl);
	}

	void putEntry(MksId mksId, UrlEntry entry) {
		log.info(String.format("putEntry(mksId=[%s], entry=[%s])", mksId, entry));

		String cwmUrlCacheKey = cacheKey(mksId, "cwmUrl");
		String enrollmentUrlCacheKey = cacheKey(mksId, "enrollmentUrl");
		String remoteUrlCacheKey = cacheKey(mksId, "remoteUrl");

		cache.setData(cwmUrlCacheKey, entry.getCwmUrl());
		cache.setData(enrollmentUrlCacheKey, entry.getEnrollmentUrl());
		cache.setData(remoteUrlCacheKey, entry.getPublicRemoteServerUrl());
	}

	void clearAll() {
		log.info("clearAll()");
		// Removes by key prefix, so entries for all MKS IDs are dropped together.
		cache.removeData(DirectoryServiceUrlCache::isCacheKey);
	}

	DirectoryServiceUrlCache() {
		this.cache = CliqCache.getInstance();
	}

	private static boolean isCacheKey(String key) {
		return key.startsWith("ds_cache.");
	}

	/**
	 * Keys are the prefix, AA code, trimmed MKS name string and column; for AA code 12 and a
	 * trimmed name ABC, the CWM key is ds_cache.12:ABC:cwmUrl. The prefix must match isCacheKey or
	 * clearAll would miss these keys.
	 */
	private static String cacheKey(MksId mksId, String column) {
		return String.format(Locale.ROOT, "%s%d:%s:%s",
			"ds_cache.", mksId.getAaCode(), mksId.getMksName().toTrimmedString(), column);
	}
}
