/*
 * Requests closing a shown dialog; it applies to a ShowDialogEvent only when both the tag and the
 * key id are equal.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

public class DismissDialogEvent extends DialogEvent {

	private static final long serialVersionUID = 617536967147086693L;

	protected DismissDialogEvent(String tag, String keyId) {
		super(tag, keyId);
	}

	public boolean matches(ShowDialogEvent showDialogEvent) {
		return getTag().equals(showDialogEvent.getTag()) && getKeyId().equals(showDialogEvent.getKeyId());
	}
}
