/*
 * Handles the outcome of one PIN activation, whether the activation was started by the app or
 * answered through a request from the key. On success, it stores the connected device in the
 * selected key container for that MAC address and notifies bleKeyServiceListener. On failure, it
 * marks the container ERROR and posts a status update. It then tells bleKeyServiceListener, or
 * posts a PIN-disabled event, depending on the error type. Finally, it schedules
 * RefreshStatusAfterErrorRunnable on the background handler to restore the earlier container
 * status after the delay.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorPinDisabled;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.RefreshStatusAfterErrorRunnable;
import com.assaabloy.stg.cliqconnect.keyupdater.util.BackgroundThreadHandler;

class BleCliqKeyActivateOperationListener implements BleCliqKeyActivateOperation.Listener {

	private static final String TAG = "BleCliqKeyActivateOpera";
	private final Logger logger = new Logger(this, TAG);

	/**
	 * How long the ERROR status stays visible before it is reverted: 5000 ms.
	 */
	private static final long SHOW_IN_MILLIS_BEFORE_REVERT = 5000L;

	private final BleKeyServiceListener bleKeyServiceListener;
	private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository;
	private final Handler backgroundThreadHandler;

	BleCliqKeyActivateOperationListener(BleKeyServiceListener bleKeyServiceListener) {
		this.bleKeyServiceListener = bleKeyServiceListener;
		selectionRepository = BleKeyContainerRepositoryFactory.getSelectionRepository();
		backgroundThreadHandler = BackgroundThreadHandler.getInstance();
	}

	@Override
	public void onActivationSuccess(BleCliqKeyConnection connection) {
		logger.info(String.format("onActivationSuccess(connection=[%s])", connection));

		final MacAddress macAddress = connection.getMacAddress();

		// Finalize setup
		BleKeyContainer container = selectionRepository.nullSafeGetSelected(macAddress);
		// The container takes the current device, so it reflects the activated key.
		container.setCliqKey(connection.requireDevice());

		// Notify service of successful activation
		bleKeyServiceListener.onBleKeyActivateSuccess(macAddress);
	}

	@Override
	public void onActivationFailure(final BleCliqKeyConnection connection, final BleCliqKeyActivateError error) {
		logger.warning(String.format("onActivationFailure(connection=[%s], error=[%s])", connection, error));

		final MacAddress macAddress = connection.getMacAddress();

		// Get corresponding BleKeyContainer and failure message
		final BleKeyContainer container = selectionRepository.nullSafeGetSelected(macAddress);
		// The old status is saved before it is replaced, so the delayed runnable can restore it.
		// For example, a container that was in some state S shows ERROR for 5000 ms and then gets
		// S back.
		final AbstractKeyContainer.State previousKeyContainerStatus = container.getStatus();
		container.setStatus(AbstractKeyContainer.State.ERROR);
		// Observers learn that the container status changed to ERROR.
		EventBusProvider.post(new CliqKeyStatusUpdated());

		final String failureMessage = CliqErrorFormatter.simpleFormat(error);

		switch (error.getType()) {
			case COMMAND_FAILED:
				final CliqAsicAcknowledgementCode ackCode = error.getCommandResponse();
				// A missing response throws IllegalArgumentException, and the rest of the method
				// does not run.
				if (ackCode == null) {
					// Should not happen
					throw new IllegalArgumentException("Cannot handle failed command without response!");
				} else {
					onActivationFailureCommandFailed(macAddress, ackCode, failureMessage);
				}
				break;
			case NO_K_CONNECT:
				bleKeyServiceListener.onBleKeyActivateNoKConnectFailure(macAddress, failureMessage);
				break;
			case PIN_WRONG:
				// The tries left are read from the key status of the connected device. The
				// container is then given that device.
				final int numPinTries = connection.requireDevice().requireKeyStatus().getNumPinTriesLeft();
				container.setCliqKey(connection.requireDevice());
				bleKeyServiceListener.onBleKeyActivateWrongPin(macAddress, numPinTries, failureMessage);
				break;
			case AUTHENTICATION_FAILED:
				bleKeyServiceListener.onBleKeyActivateAuthenticationFailure(macAddress, failureMessage);
				break;
			case PIN_BLOCKED:
				container.setCliqKey(connection.requireDevice());
				EventBusProvider.post(new BleKeyActivationErrorPinDisabled(macAddress, failureMessage));
				break;
			case BLE_TIMEOUT:
				bleKeyServiceListener.onBleKeyActivateTimeOutFailure(macAddress, failureMessage);
				break;
			// These four types all get the generic failure callback. The switch has no default, so
			// any other type notifies nothing but still schedules the revert.
			case UNKNOWN:
			case PIN_CHANGE_NEEDED:
			case BLE_DISCONNECTED:
			case NO_KEY:
				bleKeyServiceListener.onBleKeyActivateGenericFailure(macAddress, failureMessage);
				break;
		}

		// The revert runs after getStateTransitionTimeInMillis, 5000 ms by default. It uses the
		// container and the status saved before the error.
		backgroundThreadHandler.postDelayed(
				new RefreshStatusAfterErrorRunnable(container, previousKeyContainerStatus),
				getStateTransitionTimeInMillis()
		);
	}

	private void onActivationFailureCommandFailed(MacAddress macAddress, CliqAsicAcknowledgementCode ackCode, String failureMessage) {
		// AUTH_ERR and KEY_NOT_AUTH are reported as authentication failures. Every other
		// acknowledgement code is a generic failure.
		if (ackCode == CliqAsicAcknowledgementCode.AUTH_ERR || ackCode == CliqAsicAcknowledgementCode.KEY_NOT_AUTH) {
			bleKeyServiceListener.onBleKeyActivateAuthenticationFailure(macAddress, failureMessage);
		} else {
			bleKeyServiceListener.onBleKeyActivateGenericFailure(macAddress, failureMessage);
		}
	}

	/**
	 * Because this is non-private, a subclass can change the delay; by default it returns 5000.
	 */
	long getStateTransitionTimeInMillis() {
		return SHOW_IN_MILLIS_BEFORE_REVERT;
	}

}
