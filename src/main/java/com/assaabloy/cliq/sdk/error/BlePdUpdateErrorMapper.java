/*
 * Turns a BLE PD update error into a FormattedError with the BLE_PD source and the update
 * category. toCode picks a fixed two-character code for most error types, but a server error's
 * code is built from the attached BackendError's endpoint and HTTP response codes. When the error
 * carries an acknowledgement code, the builder turns it into the detail.
 */
package com.assaabloy.cliq.sdk.error;

import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.cliq.sdk.core.error.FormattedError;

final class BlePdUpdateErrorMapper {
	static FormattedError toFormattedError(BleCliqPdUpdateError error) {
		return new FormattedErrorBuilder()
				.withSource(ErrorSource.BLE_PD)
				.withCategory(ErrorCategory.UPDATE)
				.withCode(toCode(error))
				.withAcknowledgementCode(error.getCommandResponse())
				.build();
	}

	private static String toCode(BleCliqPdUpdateError error) {
		String code;
		switch (error.getType()) {
			case BLE_DISCONNECTED:
				code = "B2";
				break;
			case BLE_TIMEOUT:
				code = "B1";
				break;
			case SERVER:
				// A server error must carry a BackendError; without one, requireBackendError
				// throws IllegalArgumentException, so toFormattedError fails instead of returning
				// a partial code.
				code = backendErrorCode(requireBackendError(error));
				break;
			case UNLICENSED_MKS:
				code = "L0";
				break;
			default:
				code = "U0";
				break;
		}
		return code;
	}

	private static BackendError requireBackendError(BleCliqPdUpdateError error) {
		BackendError backendError = error.getBackendError();
		if (backendError == null) {
			throw new IllegalArgumentException("BackendError must not be null for a server error!");
		}
		return backendError;
	}

	/**
	 * The code is the endpoint letter, then the primary response code, then "H" and the secondary
	 * code if there is one; a REMOTE error with no secondary code gives "R" followed by the
	 * primary code only.
	 */
	private static String backendErrorCode(BackendError backendError) {
		ServerEndpoint endpoint = backendError.getEndpoint();

		StringBuilder sb = new StringBuilder();
		sb.append(endpointCode(endpoint));
		sb.append(backendError.getHttpResponseCode().getCode());

		HttpResponseCode secondaryResponseCode = backendError.getSecondaryHttpResponseCode();
		if (secondaryResponseCode != null) {
			sb.append("H");
			sb.append(secondaryResponseCode.getCode());
		}
		return sb.toString();
	}

	/**
	 * Only REMOTE ("R") and URL_LOOKUP ("D") are mapped; any other endpoint throws
	 * UnsupportedOperationException, which propagates out of toFormattedError.
	 */
	private static String endpointCode(ServerEndpoint endpoint) {
		switch (endpoint) {
		case REMOTE:
			return "R";
		case URL_LOOKUP:
			return "D";
		default:
			throw new UnsupportedOperationException("Unknown endpoint: " + endpoint);
		}
	}
}
