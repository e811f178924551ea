/*
 * Keeps a single Directory Service URL under one key in a given SharedPreferences file; get
 * returns null when nothing is stored.
 */
package com.assaabloy.stg.cliqconnect;

import android.content.SharedPreferences;

public class DirectoryServiceUrlStorage {
	private static final String KEY = "URL";
	private final SharedPreferences sharedPreferences;

	public DirectoryServiceUrlStorage(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public void set(String url) {
		sharedPreferences.edit().putString(KEY, url).apply();
	}

	public String get() {
		return sharedPreferences.getString(KEY, null);
	}

	/**
	 * Removes every key in the file, not just the URL, and applies the change asynchronously.
	 */
	public void clear() {
		sharedPreferences.edit().clear().apply();
	}
}
