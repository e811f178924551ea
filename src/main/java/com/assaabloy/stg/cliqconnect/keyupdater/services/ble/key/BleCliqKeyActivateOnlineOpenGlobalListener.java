/*
 * Handles combined PIN activation and online open requests from a key, shown to the user through
 * PinActivationActivity. When a request arrives, the key status is checked. The request is then
 * either rejected with an error dialog or stored, and the activity opens with its online-open flag
 * set. The stored aaOoRequest is later answered by proceed or ignore. The key then reports four
 * kinds of outcome: a wrong PIN, which stores the request again and posts an event with the tries
 * left; activation done, which clears the request and posts an activation success; open success,
 * which goes to bleKeyServiceListener; and open failure, which first shows a dialog or event for
 * the error type and then goes to bleKeyServiceListener.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.content.Intent;

import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpen;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenError;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.util.CliqKeyUtil;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorPinDisabled;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorWrongPin;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationSuccess;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.LockOpenResultNotifier;
import com.assaabloy.stg.cliqconnect.main.activation.PinActivationActivity;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;
import com.assaabloy.stg.cliqconnect.main.util.ActivityHandler;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

class BleCliqKeyActivateOnlineOpenGlobalListener implements BleCliqKeyActivateOnlineOpen.GlobalListener {

	private static final String TAG = "BleCliqKeyActivateOnlin";
	private final Logger logger = new Logger(this, TAG);

	private final BleKeyServiceListener bleKeyServiceListener;
	/**
	 * This repository is used only to find the container whose key is updated when the PIN is
	 * blocked.
	 */
	private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository;

	/**
	 * Set when a request arrives and again on a wrong PIN. Only
	 * onActivationOnlineOpenProgressActivationDone clears it; proceed and ignore leave it set.
	 */
	private BleCliqKeyActivateOnlineOpen.Request aaOoRequest;

	BleCliqKeyActivateOnlineOpenGlobalListener(final BleKeyServiceListener bleKeyServiceListener) {
		super();
		this.bleKeyServiceListener = bleKeyServiceListener;
		selectionRepository = BleKeyContainerRepositoryFactory.getSelectionRepository();
	}

	@Override
	public void onActivationOnlineOpenRequestReceived(BleCliqKeyConnection connection, BleCliqKeyActivateOnlineOpen.Request request) {
		logger.info(String.format("onActivationOnlineOpenRequestReceived(connection=[%s], request=[%s])", connection, request));

		// This uses requireDevice instead of a null check on the device, unlike the plain
		// activation listener.
		BleCliqKey bleCliqKey = connection.requireDevice();
		// A key without a status, or one for which no activation operation is possible, is
		// declined. The dialog shows the activation-failed and update-request texts joined by a
		// space.
		if (bleCliqKey.getKeyStatus() == null || !CliqKeyUtil.isAnyActivationOperationPossibleRequireKeyStatus(bleCliqKey)) {
			request.ignore();
			EventBusProvider.post(new DialogEventBuilder()
					.withKeyId(connection.getMacAddress().toString())
					.withText(joinStrings(getString(R.string.device_key_activation_failed), getString(R.string.device_key_update_request)))
					.buildError());
		} else {
			// The request is stored before the UI opens, so that proceed or ignore called from the
			// activity can answer it.
			this.aaOoRequest = request;
			Intent activationIntent = new Intent(ContextProvider.getApplicationContext(), PinActivationActivity.class)
					.putExtra("PinActivationActivity.EXTRA_KEY_MAC_ADDRESS", connection.getMacAddress())
					.putExtra("PinActivationActivity.EXTRA_IS_EXTENDING", false)
					.putExtra("PinActivationActivity.EXTRA_IS_FOR_ONLINE_OPEN", true);
			ActivityHandler.getInstance().startActivityOrNotifyUser(activationIntent, PinActivationActivity.class,
					getString(R.string.notification_title_activate), getString(R.string.device_key_activation_required));
			EventBusProvider.post(new RequestStopScanning());
		}
	}

	@Override
	public void onActivationOnlineOpenWrongPin(BleCliqKeyConnection connection, BleCliqKeyActivateOnlineOpen.Request request,
			BleCliqKeyActivateOnlineOpenError bleCliqKeyActivateOnlineOpenError) {

		logger.warning(String.format("onActivationOnlineOpenWrongPin(connection=[%s], request=[%s], error=[%s])",
				connection, request, bleCliqKeyActivateOnlineOpenError));

		// The request is stored again so the user can send another PIN on it.
		this.aaOoRequest = request;

		// A null tries count throws NullPointerException. Any error type other than PIN_WRONG
		// makes Validate throw IllegalArgumentException.
		final int pinTries = Objects.requireNonNull(bleCliqKeyActivateOnlineOpenError.getNumPinTriesLeft());
		Validate.isTrue(
				bleCliqKeyActivateOnlineOpenError.getType()
						== BleCliqKeyActivateOnlineOpenError.Type.PIN_WRONG);

		final BleKeyActivationErrorWrongPin event = new BleKeyActivationErrorWrongPin(connection.getMacAddress(),
				pinTries, CliqErrorFormatter.simpleFormat(bleCliqKeyActivateOnlineOpenError));

		EventBusProvider.post(event);
	}

	@Override
	public void onActivationOnlineOpenProgressActivationDone(BleCliqKeyConnection connection) {
		logger.info(String.format("onActivationOnlineOpenProgressActivationDone(connection=[%s])", connection));

		// The activation part is finished here, so proceed and ignore throw from now on. The open
		// result comes later through the success or failure callback.
		this.aaOoRequest = null;

		MacAddress macAddress = connection.getMacAddress();
		// Activation success is posted now, before the open outcome is known.
		EventBusProvider.post(new BleKeyActivationSuccess(macAddress));
	}

	@Override
	public void onActivationOnlineOpenSuccess(BleCliqKeyConnection connection) {
		logger.info(String.format("onActivationOnlineOpenSuccess(connection=[%s])", connection));

		final MacAddress macAddress = connection.getMacAddress();

		// Notify service about successful OO operation
		bleKeyServiceListener.onBleKeyActivateOnlineOpenSuccess(macAddress, connection.requireDevice());
	}

	@Override
	public void onActivationOnlineOpenFailure(BleCliqKeyConnection connection, BleCliqKeyActivateOnlineOpenError error) {
		logger.info(String.format("onActivationOnlineOpenFailure(connection=[%s], error=[%s])", connection, error));

		final MacAddress macAddress = connection.getMacAddress();

		// Get corresponding BleKeyContainer and associated failure message
		final BleKeyContainer keyContainer = selectionRepository.nullSafeGetSelected(macAddress);
		final String failureMessage = CliqErrorFormatter.simpleFormat(error);

		// Each error type shows one dialog or posts one event. For every type that does not throw,
		// bleKeyServiceListener is notified after the switch.
		switch (error.getType()) {
			case AUTHENTICATION_FAILED:
				EventBusProvider.post(new DialogEventBuilder()
						.withKeyId(macAddress.toString())
						.withText(getString(R.string.device_key_activation_authentication_failed))
						.withSubText("(" + failureMessage + ")")
						.buildError());
				break;
			case BLE_TIMEOUT:
				EventBusProvider.post(new DialogEventBuilder()
						.withKeyId(macAddress.toString())
						.withText(getString(R.string.notification_keys_pin_timeout))
						.withSubText("(" + failureMessage + ")")
						.buildError());
				break;
			case NO_K_CONNECT:
				EventBusProvider.post(new DialogEventBuilder()
						.withKeyId(macAddress.toString())
						.withText(getString(R.string.device_key_update_required))
						.withSubText("(" + failureMessage + ")")
						.buildError());
				break;
			case COMMAND_FAILED:
				onBleKeyActivateOnlineOpenCommandFailedFailure(
						macAddress,
						Objects.requireNonNull(error.getCommandResponse()),
						failureMessage);
				break;
			case PIN_BLOCKED:
				// The container takes the current device so its state matches the key after the
				// block.
				keyContainer.setCliqKey(connection.requireDevice());
				EventBusProvider.post(new BleKeyActivationErrorPinDisabled(macAddress, failureMessage));
				break;
			case PIN_WRONG:
				// Wrong PIN is reported through onActivationOnlineOpenWrongPin, never through this callback
				throw new IllegalStateException("Unexpectedly received PIN wrong error in failure callback!");
			case SERVER:
				// A SERVER error must carry a backend error. Its endpoint and both HTTP codes are
				// passed to the dialog generator.
				final BackendError backendError = Objects.requireNonNull(error.getBackendError());
				EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(
						KeyContainerId.forBleKey(macAddress),
						backendError.getEndpoint(),
						backendError.getHttpResponseCode(),
						backendError.getSecondaryHttpResponseCode(),
						failureMessage)
				);
				break;
			default:
				// Every other error type gets a generic dialog that shows only the formatted
				// message.
				EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBleKey(macAddress), failureMessage));
				break;
		}

		// Notify operation initiator
		bleKeyServiceListener.onBleKeyActivateOnlineOpenFailure(macAddress, failureMessage);
	}

	/**
	 * Throws IllegalStateException when no request is stored. The request stays set after it is
	 * answered.
	 */
	void proceed(PinCode pinCode) {
		logger.info(String.format("proceed(pinCode=[%s])", pinCode));

		if (aaOoRequest == null) {
			throw new IllegalStateException("Activate + OO request has not been received!");
		}

		aaOoRequest.proceed(pinCode);
	}

	/**
	 * Same as proceed(PinCode), but also passes remoteUrl along with the PIN.
	 */
	void proceed(PinCode pinCode, String remoteUrl) {
		logger.info(String.format("proceed(pinCode=[%s], remoteUrl=[%s])", pinCode, remoteUrl));

		if (aaOoRequest == null) {
			throw new IllegalStateException("Activate + OO request has not been received!");
		}

		aaOoRequest.proceed(pinCode, remoteUrl);
	}

	/**
	 * Throws when no request is stored. Unlike the plain activation listener, it does not clear
	 * the request.
	 */
	void ignore() {
		logger.info("ignore()");

		if (aaOoRequest == null) {
			throw new IllegalStateException("Activate + OO request has not been received!");
		}

		aaOoRequest.ignore();
	}

	private void onBleKeyActivateOnlineOpenCommandFailedFailure(final MacAddress macAddress,
			final CliqAsicAcknowledgementCode ackCode,
			final String failureMessage) {
		// AUTH_ERR gets the authentication dialog. Every other code is turned into a cylinder open
		// result and reported through LockOpenResultNotifier.
		if (ackCode == CliqAsicAcknowledgementCode.AUTH_ERR) {
			// AUTH_ERR is shown as an authentication failure instead of a lock open result
			EventBusProvider.post(new DialogEventBuilder()
					.withKeyId(macAddress.toString())
					.withText(getString(R.string.device_key_activation_authentication_failed))
					.withSubText("(" + failureMessage + ")")
					.buildError());
		} else {
			LockOpenResultNotifier.notify(macAddress, convert(ackCode), failureMessage);
		}
	}

	/**
	 * Maps a key acknowledgement code to an open result. For example, KEY_NOT_AUTH becomes
	 * NOT_AUTHORIZED, and codes for ongoing or finished progress count as SUCCESS. Codes not
	 * listed become UNKNOWN_ERROR.
	 */
	private static BleCliqCylinderOpenResult convert(final CliqAsicAcknowledgementCode acknowledgementCode) {
		final BleCliqCylinderOpenResult result;
		switch (acknowledgementCode) {
			case BLE_UPDATE_FAILED:
				result = BleCliqCylinderOpenResult.TIMEOUT;
				break;
			case NO_CHANGE:
			case STARTED:
			case IN_PROGRESS:
			case COMPLETED:
			case IN_SEQUENCE:
			case EXECUTED:
				// We assume success in cases of ONGOING RESPONSES
				result = BleCliqCylinderOpenResult.SUCCESS;
				break;
			case KEY_NOT_AUTH:
				result = BleCliqCylinderOpenResult.NOT_AUTHORIZED;
				break;
			case NOT_PRESENT:
				result = BleCliqCylinderOpenResult.NOT_IN_CYLINDER;
				break;
			case KEY_NOT_ACTIVATED:
				result = BleCliqCylinderOpenResult.NOT_ACTIVATED;
				break;
			case NOT_IN_SCHED:
				result = BleCliqCylinderOpenResult.NOT_VALID;
				break;
			case PIN_DISABLED:
				// PIN_DISABLED throws instead of producing a result; a blocked PIN reaches the
				// failure callback as the PIN_BLOCKED error type.
				throw new IllegalStateException("Unexpected error: This error type is expected to be reported explicitly.");
			default:
				result = BleCliqCylinderOpenResult.UNKNOWN_ERROR;

		}

		return result;
	}

	private static String joinStrings(String first, String second) {
		return String.format("%s %s", first, second);
	}

	private static String getString(int resId) {
		return ContextProvider.getString(resId);
	}
}
