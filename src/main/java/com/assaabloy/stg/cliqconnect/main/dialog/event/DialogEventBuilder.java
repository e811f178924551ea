/*
 * Collects dialog settings through chained with-methods and turns them into a GenericDialogEvent
 * whose style is fixed by the build method called. Each setter stores into a field and returns the
 * same builder, so calls chain. A build call reads the fields at that moment and does not reset
 * them, so one builder can produce several events. Plain builds require non-empty text first,
 * while confirmation builds fall back to a default question and add a confirm label and a confirm
 * event.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import com.assaabloy.stg.cliq.android.common.Validate;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style;

import java.io.Serializable;

import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.CONFIRMATION;
import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.ERROR;
import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.INFO;
import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.NORMAL;
import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.PROGRESS;
import static com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style.SUCCESS;

public class DialogEventBuilder {

	private static final String NONE = "";
	/**
	 * These start empty rather than null, so validateTextEntered can call isEmpty before withText
	 * has been used.
	 */
	private String keyId = NONE;
	private String text = NONE;
	private String subText = NONE;
	/**
	 * Stays null unless set; a null close event makes performCloseEvent only log when the dialog
	 * closes.
	 */
	private Serializable closeEvent;

	public GenericDialogEvent buildNormal() {
		validateTextEntered();
		return createGenericDialogEvent(NORMAL, keyId, text, subText, false, closeEvent);
	}

	public GenericDialogEvent buildProgress() {
		validateTextEntered();
		return createGenericDialogEvent(PROGRESS, keyId, text, subText, false, closeEvent);
	}

	public GenericDialogEvent buildInfo() {
		validateTextEntered();
		return createGenericDialogEvent(INFO, keyId, text, subText, false, closeEvent);
	}

	public GenericDialogEvent buildSuccess() {
		validateTextEntered();
		// Success is the only build that passes autoClose true; every other build, confirmation
		// included, passes false.
		return createGenericDialogEvent(SUCCESS, keyId, text, subText, true, closeEvent);
	}

	public GenericDialogEvent buildError() {
		validateTextEntered();
		return createGenericDialogEvent(ERROR, keyId, text, subText, false, closeEvent);
	}

	/**
	 * Non-confirmation events get an empty confirm text and a null confirm event, which the event
	 * later leaves out of the fragment arguments.
	 */
	private static GenericDialogEvent createGenericDialogEvent(Style style, String keyId, String text, String subText,
															   boolean autoClose, Serializable closeEvent) {
		return new GenericDialogEvent(style, keyId, text, subText, autoClose, closeEvent, "", null);
	}

	public GenericDialogEvent buildConfirmation(SerializableAction confirmEvent) {
		return buildConfirmation((Serializable) confirmEvent);
	}

	public GenericDialogEvent buildConfirmation(Serializable confirmEvent) {
		// Falls back to the localized default confirm label when the caller gives none.
		return buildConfirmation(ContextProvider.getString(R.string.action_confirm), confirmEvent);
	}

	public GenericDialogEvent buildConfirmation(String confirmText, SerializableAction confirmEvent) {
		return buildConfirmation(confirmText, (Serializable) confirmEvent);
	}

	public GenericDialogEvent buildConfirmation(String confirmText, Serializable confirmEvent) {
		Validate.notNull(keyId);
		GenericDialogEvent event;
		// Text is not validated here: empty text is replaced by the default confirm question
		// instead of throwing.
		event = new GenericDialogEvent(
				CONFIRMATION,
				keyId,
				text.isEmpty() ? ContextProvider.getString(R.string.generic_confirm_question) : text,
				subText,
				false,
				closeEvent,
				confirmText,
				confirmEvent
		);
		return event;
	}

	/**
	 * Checks only emptiness, so whitespace-only text such as "  " passes here but is then rejected
	 * by the notBlank check in the GenericDialogEvent constructor.
	 */
	private void validateTextEntered() {
		if (text.isEmpty()) throw new IllegalStateException("Text must be set.");
	}

	public DialogEventBuilder withKeyContainerId(KeyContainerId keyContainerId) {
		// USB key containers are identified by serial number and others by the MAC address string,
		// so a dismiss event must use the same form to match.
		return withKeyId(keyContainerId.isForUsbPd() ? keyContainerId.getSerialNumber() : keyContainerId.getMacAddress().toString());
	}

	public DialogEventBuilder withKeyId(String keyId) {
		this.keyId = keyId;
		return this;
	}

	public DialogEventBuilder withText(String text) {
		this.text = text;
		return this;
	}

	public DialogEventBuilder withSubText(String subText) {
		this.subText = subText;
		return this;
	}

	/**
	 * Stored as a plain Serializable; performCloseEvent later runs it directly instead of posting
	 * it to the event bus.
	 */
	public DialogEventBuilder withCloseAction(SerializableAction closeEvent) {
		return withCloseEvent(closeEvent);
	}

	public DialogEventBuilder withCloseEvent(Serializable closeEvent) {
		this.closeEvent = closeEvent;
		return this;
	}

}
