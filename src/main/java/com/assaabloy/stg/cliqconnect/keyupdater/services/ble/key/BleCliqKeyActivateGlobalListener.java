/*
 * Handles PIN activation for a key, in two ways: the key can send an activation request, or the
 * app can start activation itself. When the key sends a request, the listener either rejects it
 * with an error dialog or stores it, opens PinActivationActivity and asks scanning to stop. The
 * activity later calls proceed or ignore, which answer the stored request. If no request is
 * stored, proceed runs a new BleCliqKeyActivateOperation instead. All outcomes go to a new
 * BleCliqKeyActivateOperationListener, which updates the key container and notifies
 * bleKeyServiceListener. The stored request is the only state; while it is set, isRunning returns
 * true.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.content.Context;
import android.content.Intent;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.util.CliqKeyUtil;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.CliqTime;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.util.ActivityHandler;
import com.assaabloy.stg.cliqconnect.main.util.NotificationUtil;

class BleCliqKeyActivateGlobalListener implements BleCliqKeyActivate.GlobalListener {

	private static final String TAG = "BleCliqKeyActivateGloba";
	private final Logger logger = new Logger(this, TAG);

	private final BleKeyServiceListener bleKeyServiceListener;

	/**
	 * The request the key is waiting on. A wrong PIN sets it again so the user can retry. Success,
	 * failure, proceed and ignore clear it. Null also means an activation started from the app.
	 */
	private BleCliqKeyActivate.Request request;

	BleCliqKeyActivateGlobalListener(final BleKeyServiceListener bleKeyServiceListener) {
		super();
		this.bleKeyServiceListener = bleKeyServiceListener;
	}

	@Override
	public void onActivationSuccess(BleCliqKeyConnection connection) {
		logger.info(String.format("onActivationSuccess(connection=[%s])", connection));

		// Clearing the request makes isRunning false, so a later proceed takes the path for
		// app-started activation.
		request = null;

		final BleCliqKeyActivateOperationListener operationListener =
				new BleCliqKeyActivateOperationListener(bleKeyServiceListener);

		operationListener.onActivationSuccess(connection);
	}

	@Override
	public void onActivationWrongPin(BleCliqKeyConnection connection, BleCliqKeyActivate.Request request,
			BleCliqKeyActivateError error) {

		logger.warning(String.format("onActivationWrongPin(connection=[%s], request=[%s], error=[%s])",
				connection, request, error));

		// Keeping the request means the next proceed answers this same request with a new PIN
		// instead of starting a separate operation.
		this.request = request;

		final BleCliqKeyActivateOperationListener operationListener =
				new BleCliqKeyActivateOperationListener(bleKeyServiceListener);

		// A wrong PIN goes through the generic failure path. The operation listener's PIN_WRONG
		// case reads the tries left from the key status.
		operationListener.onActivationFailure(connection, error);
	}

	@Override
	public void onActivationFailure(BleCliqKeyConnection connection, BleCliqKeyActivateError error) {
		logger.warning(String.format("onActivationFailure(connection=[%s], error=[%s])", connection, error));

		request = null;

		final BleCliqKeyActivateOperationListener operationListener =
				new BleCliqKeyActivateOperationListener(bleKeyServiceListener);

		operationListener.onActivationFailure(connection, error);
	}

	@Override
	public void onActivationRequestReceived(BleCliqKeyConnection connection, BleCliqKeyActivate.Request request) {
		logger.info(String.format("onActivationRequestReceived(connection=[%s], request=[%s])", connection, request));
		BleCliqKey key = connection.getDevice();
		// Without a device the request is declined and no dialog is shown.
		if (key == null) {
			request.ignore();
		} else {
			final KeyStatus keyStatus = key.getKeyStatus();
			final MacAddress macAddress = connection.getMacAddress();
			// A missing key status, or a key that needs an update at the current time, is
			// rejected. The dialog text is the two strings joined by one space.
			if (keyStatus == null || CliqKeyUtil.isUpdateRequiredRequireKeyStatus(key, CliqTime.getCurrentTimeInMillis())) {
				request.ignore();
				EventBusProvider.post(new DialogEventBuilder()
						.withKeyId(macAddress.toString())
						.withText(joinStrings(getString(R.string.device_key_activation_failed), getString(R.string.device_key_update_request)))
						.buildError());
			} else {
				// The request is stored before the UI opens, so that proceed or ignore called from
				// the activity can answer it.
				this.request = request;
				Intent activationIntent = new Intent(ContextProvider.getApplicationContext(), PinActivationActivity.class)
						.putExtra("PinActivationActivity.EXTRA_KEY_MAC_ADDRESS", macAddress)
						.putExtra("PinActivationActivity.EXTRA_IS_EXTENDING", false)
						.putExtra("PinActivationActivity.EXTRA_IS_FOR_ONLINE_OPEN", false);
				ActivityHandler.getInstance().startActivityOrNotifyUser(activationIntent, PinActivationActivity.class,
						getString(R.string.notification_title_activate), getString(R.string.device_key_activation_required));
				EventBusProvider.post(new RequestStopScanning());
			}
		}
	}

	boolean isRunning() {
		return this.request != null;
	}

	void proceed(Context context, BleCliqKeyConnection connection, PinCode pinCode) {
		logger.info(String.format("proceed(context=[hidden], connection=[%s], pinCode=[%s])", connection, pinCode));

		// A null request routes to a new operation. A set request is answered directly and then
		// cleared.
		if (request == null) {
			// Special case: User originally triggered activation from the app => Request not received
			NotificationUtil.cancelImportantNotification();


			final BleCliqKeyActivateOperationListener operationListener =
					new BleCliqKeyActivateOperationListener(bleKeyServiceListener);

			// Perform activation using a new operation. Since we can not communicate the outcome via a Request object
			// in this case, operation listener will notify outcome through bleKeyServiceListener
			boolean success = getNewActivateOperation(context, connection, pinCode, operationListener).execute();
			// If execute returns false the operation did not start, so no outcome callback
			// follows; the error dialog is the only feedback.
			if (!success) {
				logger.warning("Operation cannot be started. Busy?");
				EventBusProvider.post(new DialogEventBuilder()
						.withKeyId(connection.getMacAddress().toString())
						.withText(getString(R.string.error_operation_cannot_be_started))
						.buildError());
			}
		} else {
			request.proceed(pinCode);
			// The request is cleared after answering it; a wrong PIN sets it again through
			// onActivationWrongPin.
			this.request = null;
		}
	}

	void ignore() {
		logger.info("ignore()");

		// With nothing pending, ignore only logs. App-started operations are not cancelled here.
		if (this.request == null) {
			logger.debug("Activate request has not been received (triggered from app). Ignoring...");
		} else {
			this.request.ignore();
			this.request = null;
		}
	}

	/**
	 * Because creating the operation sits in a non-private method, a subclass can return a
	 * different operation.
	 */
	BleCliqKeyActivateOperation getNewActivateOperation(final Context context,
			final BleCliqKeyConnection connection,
			final PinCode pinCode,
			final BleCliqKeyActivateOperation.Listener listener) {
		return new BleCliqKeyActivateOperation(context, connection, pinCode, listener);
	}

	private static String joinStrings(String first, String second) {
		// Joins the two texts with one space between them; for example, "A" and "B" become "A B".
		return String.format("%s %s", first, second);
	}

	private static String getString(int resId) {
		return ContextProvider.getString(resId);
	}
}
