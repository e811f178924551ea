/*
 * Handles the outcome of a PIN change on a key and reports it as a typed event on the event bus.
 * On success, a blocked PIN or a wrong PIN, it first copies the connection's current device into
 * the key container selected for that MAC address. Failures are sorted by error type, and command
 * failures also by acknowledgement code. The result is an authentication, disabled-PIN, wrong-PIN
 * or generic error event. The container comes from the shared selection repository obtained from
 * the factory.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinOperation;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorAuthentication;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorGeneric;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorPinDisabled;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeErrorWrongPin;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyPinChangeSuccess;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;

import java.util.Objects;

class BleCliqKeyChangePinOperationListener implements BleCliqKeyChangePinOperation.Listener {

    private static final String TAG = "BleCliqKeyChangePinOper";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Both callbacks look up the key container for the connection's address in this selection
     * repository.
     */
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository =
            BleKeyContainerRepositoryFactory.getSelectionRepository();

    @Override
    public void onChangePinSuccess(BleCliqKeyConnection connection) {
        logger.info(String.format("onChangePinSuccess(connection=[%s])", connection));

        MacAddress macAddress = connection.getMacAddress();
        BleKeyContainer bleKey = selectionRepository.nullSafeGetSelected(macAddress);
        // The device is stored first, so the CliqKeyStatusUpdated event posted below is built from
        // a container that already holds it.
        bleKey.setCliqKey(connection.requireDevice());

        // The success event is posted before the status event, and both carry the same address.
        EventBusProvider.post(new BleKeyPinChangeSuccess(macAddress));
        EventBusProvider.post(new CliqKeyStatusUpdated(bleKey));
    }

    @Override
    public void onChangePinFailure(BleCliqKeyConnection connection, BleCliqKeyChangePinError error) {
        logger.warning(String.format("onChangePinFailure(connection=[%s], error=[%s])", connection, error));

        MacAddress macAddress = connection.getMacAddress();
        // The container is looked up on every failure path, although only the PIN_BLOCKED and
        // PIN_WRONG branches write to it.
        BleKeyContainer bleKey = selectionRepository.nullSafeGetSelected(macAddress);

        String errorDetail = CliqErrorFormatter.simpleFormat(error);
        switch (error.getType()) {
            case PIN_BLOCKED:
                // A blocked PIN refreshes the stored device but posts no CliqKeyStatusUpdated;
                // only the disabled-PIN event is posted.
                bleKey.setCliqKey(connection.requireDevice());
                EventBusProvider.post(new BleKeyPinChangeErrorPinDisabled(macAddress, errorDetail));
                break;
            case PIN_WRONG:
                onChangePinFailurePinWrong(connection, macAddress, bleKey, errorDetail);
                break;
            case COMMAND_FAILED:
                // A COMMAND_FAILED error must carry an acknowledgement code. If it is null,
                // requireNonNull throws NullPointerException with this message and no event is
                // posted.
                CliqAsicAcknowledgementCode code = Objects.requireNonNull(error.getCommandResponse(),
                        "cannot handle failed command without response!");
                // Example: AUTH_ERR or KEY_NOT_AUTH gives the authentication event. Any other code
                // gives the generic event, the same as error types not listed in this switch.
                if (isAuthenticationError(code)) {
                    EventBusProvider.post(new BleKeyPinChangeErrorAuthentication(macAddress, errorDetail));
                } else {
                    EventBusProvider.post(new BleKeyPinChangeErrorGeneric(macAddress, errorDetail));
                }
                break;
            default:
                EventBusProvider.post(new BleKeyPinChangeErrorGeneric(macAddress, errorDetail));
                break;
        }
    }

    /**
     * True for exactly AUTH_ERR and KEY_NOT_AUTH; every other code gives false.
     */
    private boolean isAuthenticationError(CliqAsicAcknowledgementCode code) {
        return code == CliqAsicAcknowledgementCode.AUTH_ERR ||
                code == CliqAsicAcknowledgementCode.KEY_NOT_AUTH;
    }

    private void onChangePinFailurePinWrong(BleCliqKeyConnection connection,
                                            MacAddress macAddress,
                                            BleKeyContainer bleKey,
                                            String errorDetail) {
        // The number of PIN tries left is read from the device's key status and sent in the
        // wrong-PIN event, together with the address and the formatted error text.
        int numTriesLeft = connection.requireDevice().requireKeyStatus().getNumPinTriesLeft();
        bleKey.setCliqKey(connection.requireDevice());
        EventBusProvider.post(new BleKeyPinChangeErrorWrongPin(macAddress, numTriesLeft, errorDetail));
    }
}
