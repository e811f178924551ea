/*
 * Describes a generic dialog request and carries everything GenericDialogFragment receives: style,
 * text, optional sub text, confirm label, and the close and confirm payloads. Instances come from
 * DialogEventBuilder through the package-private constructor. The event then fills a fragment
 * argument Bundle or, for success dialogs without a confirm action, is shown as a snackbar with a
 * color chosen by style. On close, performCloseEvent either runs a SerializableAction directly or
 * posts any other payload to the event bus. Equality covers every field, so two requests with
 * identical content compare equal.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import android.os.Bundle;
import android.text.TextUtils;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.dialog.BaseDialogFragment;
import com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment;
import com.assaabloy.stg.cliqconnect.main.dialog.GenericDialogFragment.Style;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class GenericDialogEvent extends ShowDialogEvent {

	public static final String TAG = "GenericDialogEvent";

	private static final long serialVersionUID = -3580513856540798504L;
	private final Style style;
	private final String text;
	private final String subText;
	private final boolean autoClose;
	private final Serializable closeEvent;
	private final Serializable confirmEvent;
	private final String confirmText;

	GenericDialogEvent(Style style,
	                   String keyId,
	                   String text,
	                   String subText,
	                   boolean autoClose,
	                   Serializable closeEvent,
	                   String confirmText,
	                   Serializable confirmEvent) {
		// The tag is the same string createDismissDialog uses, so a dismiss event for the same key
		// id matches this event.
		super("GenericDialogFragment", keyId);
		// Throws for null or whitespace-only text, so every event has a visible message.
		Validate.notBlank(text);
		this.style = style;
		this.text = text;
		this.subText = subText;
		this.autoClose = autoClose;
		this.closeEvent = closeEvent;
		this.confirmText = confirmText;
		this.confirmEvent = confirmEvent;
	}

	public static DismissDialogEvent createDismissDialog(String keyId) {
		return new DismissDialogEvent("GenericDialogFragment", keyId);
	}

	@Override
	public boolean shouldAutoClose() {
		return autoClose;
	}

	@Override
	public BaseDialogFragment getNewDialogFragment() {
		return new GenericDialogFragment();
	}

	@Override
	protected void prepareDialogFragmentArguments(Bundle args) {
		// Optional values are removed from the bundle when blank or null
		putOptionalArgument(args, "GenericDialogFragment.ARG_KEY_ID", getKeyId());
		// Style and text are written unconditionally; the constructor check guarantees the text is
		// never blank.
		args.putSerializable("GenericDialogFragment.ARG_STYLE", style);
		args.putString("GenericDialogFragment.ARG_TEXT", text);
		putOptionalArgument(args, "GenericDialogFragment.ARG_SUB_TEXT", subText);
		putOptionalArgument(args, "GenericDialogFragment.ARG_CLOSE_EVENT", closeEvent);
		putOptionalArgument(args, "GenericDialogFragment.ARG_CONFIRM_TEXT", confirmText);
		putOptionalArgument(args, "GenericDialogFragment.ARG_CONFIRM_EVENT", confirmEvent);
	}

	@Override
	public boolean showAsSnack() {
		// Only SUCCESS style without a confirm event becomes a snackbar; the builder gives
		// confirmation events CONFIRMATION style, so they never qualify.
		return style == Style.SUCCESS && confirmEvent == null;
	}

	void performCloseEvent() {
		// A SerializableAction runs in place, null only logs, and any other Serializable is posted
		// to the event bus as an event object.
		if (closeEvent instanceof SerializableAction) {
			((SerializableAction) this.closeEvent).performAction();
		} else if (closeEvent == null) {
			Logger.verbose(TAG, "Event was null (may be expected). Ignoring...");
		} else {
			EventBusProvider.post(closeEvent);
		}
	}

	@Override
	public String getMessage() {
		// TextUtils.isEmpty treats null and "" alike. For example, text "Saved" with sub text "Key
		// 3" gives "Saved" and "Key 3" on two lines joined by the platform line separator.
		if (TextUtils.isEmpty(subText)) {
			return text;
		} else {
			return String.format("%s%n%s", text, subText);
		}
	}

	@Override
	public int getSnackColor() {
		// NORMAL, PROGRESS and CONFIRMATION fall through to the parent color.
		switch (style) {
			case SUCCESS:
				return R.color.assa_abloy_success_40;
			case ERROR:
				return R.color.assa_abloy_error_40;
			case INFO:
				return R.color.assa_abloy_contrast_05;
			default:
				return super.getSnackColor();
		}
	}

	private static void putOptionalArgument(Bundle args, String key, String value) {
		// Removing the key, rather than just not writing it, also clears any value the Bundle
		// already held under it.
		if (StringUtils.isBlank(value)) {
			args.remove(key);
		} else {
			args.putString(key, value);
		}
	}

	private static void putOptionalArgument(Bundle args, String key, Serializable value) {
		// Serializable values are dropped only when null, unlike strings, which are also dropped
		// when blank.
		if (value == null) {
			args.remove(key);
		} else {
			args.putSerializable(key, value);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GenericDialogEvent that = (GenericDialogEvent) o;
		// Close and confirm payloads are compared with their own equals, so actions that do not
		// override it match only when they are the same instance.
		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(style, that.style)
				.append(text, that.text)
				.append(subText, that.subText)
				.append(autoClose, that.autoClose)
				.append(closeEvent, that.closeEvent)
				.append(confirmText, that.confirmText)
				.append(confirmEvent, that.confirmEvent)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(style)
				.append(text)
				.append(subText)
				.append(autoClose)
				.append(closeEvent)
				.append(confirmText)
				.append(confirmEvent)
				.toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.appendSuper(super.toString())
				.append("style", style)
				.append("text", text)
				.append("subText", subText)
				.append("autoClose", autoClose)
				.append("closeEvent", closeEvent)
				.append("confirmText", confirmText)
				.append("confirmEvent", confirmEvent)
				.toString();
	}
}
