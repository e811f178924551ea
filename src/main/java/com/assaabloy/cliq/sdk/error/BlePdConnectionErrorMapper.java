/*
 * Turns a BLE PD connection error into a FormattedError with the BLE_PD source, the connectivity
 * category and a two-character code chosen from the error type.
 */
package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionError;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

final class BlePdConnectionErrorMapper {
	static FormattedError toFormattedError(BleCliqPdConnectionError error) {
		return new FormattedErrorBuilder()
				.withSource(ErrorSource.BLE_PD)
				.withCategory(ErrorCategory.CONNECTIVITY)
				.withCode(toCode(error))
				.build();
	}

	private static String toCode(BleCliqPdConnectionError error) {
		String code;
		// A broken key gives "S0" and a BLE timeout gives "B1"; every other type falls back to
		// "U0".
		switch (error.getType()) {
			case BROKEN_KEY:
				code = "S0";
				break;
			case BLE_TIMEOUT:
				code = "B1";
				break;
			default:
				code = "U0";
				break;
		}
		return code;
	}
}
