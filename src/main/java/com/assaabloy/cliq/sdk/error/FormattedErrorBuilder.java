/*
 * Collects the source, category, code and optional detail of a FormattedError through chained
 * setters, then builds it with a fixed leading "A". Any field left unset falls back to the OTHER
 * source and category codes and to the code "U0".
 */
package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

class FormattedErrorBuilder {
	private static final String defaultSource = ErrorSource.OTHER.getCode();
	private static final String defaultCategory = ErrorCategory.OTHER.getCode();

	private String source = defaultSource;
	private String category = defaultCategory;
	private String code = "U0";
	private String detail;

	/**
	 * With no detail, the four-argument constructor is used, so no detail value is passed at all.
	 */
	FormattedError build() {
		return detail == null
			   ? new FormattedError("A", source, category, code)
			   : new FormattedError("A", source, category, code, detail);
	}

	FormattedErrorBuilder withCode(String code) {
		this.code = code;
		return this;
	}

	FormattedErrorBuilder withSource(ErrorSource source) {
		this.source = source.getCode();
		return this;
	}

	FormattedErrorBuilder withCategory(ErrorCategory category) {
		this.category = category.getCode();
		return this;
	}

	/**
	 * A null acknowledgement code leaves any earlier detail as it is; otherwise the detail becomes
	 * "Q" followed by the code's short string.
	 */
	FormattedErrorBuilder withAcknowledgementCode(CliqAsicAcknowledgementCode code) {
		return code == null ? this : withDetail("Q" + code.toShortString());
	}

	FormattedErrorBuilder withDetail(String detail) {
		this.detail = detail;
		return this;
	}
}
