package com.assaabloy.stg.cliqconnect.main.dialog.event;

import android.os.Bundle;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.dialog.BaseDialogFragment;

/**
 * A request to show a dialog fragment, or a snackbar where {@link #showAsSnack()} says so.
 */
public abstract class ShowDialogEvent extends DialogEvent {

	private static final long serialVersionUID = -6745316092641250841L;

	protected ShowDialogEvent(String tag, String keyId) {
		super(tag, keyId);
	}

	public boolean shouldAutoClose() {
		return false;
	}

	public abstract BaseDialogFragment getNewDialogFragment();

	protected abstract void prepareDialogFragmentArguments(Bundle args);

	public boolean showAsSnack() {
		return false;
	}

	public String getMessage() {
		return "";
	}

	public int getSnackColor() {
		return R.color.white;
	}

	public DismissDialogEvent getDismissEvent() {
		return new DismissDialogEvent(getTag(), getKeyId());
	}

	/**
	 * Writes this event's content into the fragment's arguments, which every BaseDialogFragment has.
	 */
	public void prepareDialogFragment(BaseDialogFragment dialogFragment) {
		prepareDialogFragmentArguments(dialogFragment.getArguments());
	}

	public boolean usesSameDialogFragment(ShowDialogEvent other) {
		return getTag().equals(other.getTag());
	}
}
