/*
 * Reports test mode by whether a marker class with a fixed name can be loaded; any exception
 * counts as not test mode.
 */
package com.assaabloy.stg.cliqconnect;

public final class TestMode {
	private TestMode() {
	}

	public static boolean isTestMode() {
		try {
			Class.forName("com.assaabloy.stg.cliqconnect.IsTestMode");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
