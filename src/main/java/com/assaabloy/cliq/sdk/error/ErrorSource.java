/*
 * Single-letter codes for where an error came from, used as a FormattedError's source field.
 */
package com.assaabloy.cliq.sdk.error;

enum ErrorSource {
	BLE_KEY("K"),
	BLE_PD("P"),
	USB_PD("U"),
	OTHER("X");

	private final String code;

	ErrorSource(String code) {
		this.code = code;
	}

	String getCode() {
		return code;
	}
}
