/*
 * Builds the info dialog for a forgotten PIN. It joins two localized paragraphs with a blank line
 * between them and ties the dialog to the given key id.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;

public final class ForgotPinDialogEventFactory {

	private ForgotPinDialogEventFactory() {
	}

	public static GenericDialogEvent create(String keyId) {
		return new DialogEventBuilder()
				.withKeyId(keyId)
				.withText(String.format("%s%n%n%s",
						ContextProvider.getString(R.string.device_key_activation_pin_forgot_info_part_1),
						ContextProvider.getString(R.string.device_key_activation_pin_forgot_info_part_2)))
				.buildInfo();
	}

}
