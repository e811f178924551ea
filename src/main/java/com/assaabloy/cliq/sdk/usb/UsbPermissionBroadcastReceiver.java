/*
 * Receives the broadcast for a USB permission result and reports the affected UsbDevice to a
 * Listener. getPendingIntent creates a broadcast PendingIntent whose action matches the filter
 * that register installs on the application context, so broadcasts fired through it reach this
 * receiver. Registration uses the same stored-action scheme as attachment: unregister does nothing
 * before register, and when the receiver is already unregistered it logs instead of throwing.
 */
package com.assaabloy.cliq.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Objects;

public class UsbPermissionBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Both the PendingIntent and the IntentFilter use this action, so only broadcasts created
	 * through getPendingIntent match the filter.
	 */
	private static final String ACTION_USB_PERMISSION = "UsbPermissionBroadcastR.ACTION_USB_PERMISSION";

	private final Listener listener;
	private final Logger logger = new Logger(this, "UsbPermissionBroadcastR");

	private volatile Runnable unregisterAction = () -> noOp();

	public UsbPermissionBroadcastReceiver(Listener listener) {
		this.listener = listener;
	}

	private void unregisterSelf(Context context) {
		context.unregisterReceiver(this);
	}

	public static PendingIntent getPendingIntent(Context context) {
		// The request code and flags are both 0, so repeated calls refer to the same PendingIntent
		// for this action.
		return PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));

		String action = intent.getAction();
		// The granted flag is never read, so the listener only learns that the permission state
		// changed for the device and has to check the current state itself.
		if (ACTION_USB_PERMISSION.equals(action)) {
			UsbDevice usbDevice = Objects.requireNonNull(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			listener.onDevicePermissionChanged(usbDevice);
		}
	}

	public void register(Context context) {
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
		return new IntentFilter(ACTION_USB_PERMISSION);
	}

	private static void noOp(){}

	public interface Listener {
		void onDevicePermissionChanged(UsbDevice usbDevice);
	}
}
