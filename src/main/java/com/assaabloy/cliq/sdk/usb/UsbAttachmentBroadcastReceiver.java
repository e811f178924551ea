/*
 * Listens for USB device attach and detach broadcasts and passes the UsbDevice from each one to a
 * Listener. register installs the receiver on the application context and records a matching
 * unregister action. unregister runs that action, which does nothing until register has been
 * called. A second unregister is tolerated: the platform's IllegalArgumentException for a receiver
 * that is not registered is caught and only logged.
 */
package com.assaabloy.cliq.sdk.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Objects;

public class UsbAttachmentBroadcastReceiver extends BroadcastReceiver {

	private final Listener listener;
	private final Logger logger = new Logger(this, "UsbAttachmentBroadcastR");

	/**
	 * Volatile so that unregister, possibly called on another thread, sees the action stored by
	 * the latest register.
	 */
	private volatile Runnable unregisterAction = () -> noOp();

	public UsbAttachmentBroadcastReceiver(Listener listener) {
		this.listener = listener;
	}

	private void unregisterSelf(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			// The device extra is required: a broadcast without one throws NullPointerException
			// instead of handing null to the listener. Actions other than these two are ignored.
			UsbDevice usbDevice = Objects.requireNonNull(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			listener.onAttached(usbDevice);
		} else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice usbDevice = Objects.requireNonNull(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			listener.onDetached(usbDevice);
		}
	}

	public void register(Context context) {
		// The application context is used both to register and, through the stored action, to
		// unregister, so the two calls match even if the caller passed a shorter-lived context.
		Context applicationContext = context.getApplicationContext();
		unregisterAction = () -> unregisterSelf(applicationContext);
		applicationContext.registerReceiver(this, createIntentFilter());
	}

	public void unregister() {
		try {
			unregisterAction.run();
		} catch (IllegalArgumentException e) {
			logger.verbose("Receiver could not be unregistered. Perhaps it's already unregistered.", e);
		}
	}

	private static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		return intentFilter;
	}

	private static void noOp(){}

	public interface Listener {

		void onAttached(UsbDevice usbDevice);
		void onDetached(UsbDevice usbDevice);

	}
}
