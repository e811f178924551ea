/*
 * Single-letter codes for the operation during which an error happened, written into a
 * FormattedError's category field by FormattedErrorBuilder.
 */
package com.assaabloy.cliq.sdk.error;

enum ErrorCategory {
	CONNECTIVITY("C"),
	UPDATE("U"),
	FW_UPGRADE("F"),
	ONLINE_OPEN("O"),
	ACTIVATE("A"),
	DEACTIVATE("D"),
	CHANGE_PIN("P"),
	ACTIVATE_WITH_ONLINE_OPEN("Q"),
	OTHER("X");

	private final String code;

	ErrorCategory(String code) {
		this.code = code;
	}

	String getCode() {
		return code;
	}
}
