/*
 * Holds the process-wide directory service base URL and lets package code subscribe to changes of
 * it. The URL starts as the address built from the bundled server properties. setCurrentUrl stores
 * the new value before calling each registered listener with it, so a listener that reads
 * getCurrentUrl already sees the new URL.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryServiceConfig {

	private static volatile DirectoryServiceConfig instance;

	private final List<UrlChangeListener> listeners = Collections.synchronizedList(new ArrayList<>());

	private final ServerConfig serverConfig = new ServerConfig();
	private volatile String currentUrl;

	private DirectoryServiceConfig() {
		currentUrl = serverConfig.buildDirectoryServiceUrl();
	}

	/**
	 * Creates the single instance lazily with double-checked locking. The field is volatile so
	 * that a thread reading it outside the lock sees a fully built object.
	 */
	public static DirectoryServiceConfig getInstance() {
		DirectoryServiceConfig i = instance;
		if (i == null) {
			synchronized (DirectoryServiceConfig.class) {
				i = instance;
				if (i == null) {
					instance = i = new DirectoryServiceConfig();
				}
			}
		}
		return i;
	}

	void addListener(UrlChangeListener listener) {
		listeners.add(listener);
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public String getProductionUrl() {
		return serverConfig.buildDirectoryServiceUrl();
	}

	public boolean isCurrentUrl(String url) {
		return currentUrl.equalsIgnoreCase(url);
	}

	public void setCurrentUrl(String url) {
		currentUrl = url;
		notifyListeners(url);
	}

	private void notifyListeners(String url) {
		// Iterates over a snapshot array so that a listener added during notification cannot
		// disturb the loop over the synchronized list.
		for (UrlChangeListener listener : listeners.toArray(new UrlChangeListener[0])) {
			listener.onUrlChanged(url);
		}
	}

	interface UrlChangeListener {
		void onUrlChanged(String url);
	}
}
