/*
 * Runs a generic dialog event's close event whenever its snackbar is dismissed, whatever the
 * dismissal reason.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarCallback extends Snackbar.Callback {

	private final GenericDialogEvent dialogEvent;

	public SnackbarCallback(GenericDialogEvent dialogEvent) {
		this.dialogEvent = dialogEvent;
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		dialogEvent.performCloseEvent();
	}
}
