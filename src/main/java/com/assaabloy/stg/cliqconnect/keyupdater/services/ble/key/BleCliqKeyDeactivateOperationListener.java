/*
 * Turns the result of a key deactivation into events on the event bus. Success stores the
 * connection's device in the key container selected for that address, publishes the key status and
 * posts a success dialog with localized text. Failure posts an error dialog: the text ends with a
 * localized update request, and the subtext is the formatted error in parentheses. A command
 * failure with an authentication acknowledgement code gets the authentication-failed text, and all
 * other failures get the deactivation-failed text. Strings come from app resources through the
 * context provider.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateError;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateOperation;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;

import org.apache.commons.lang3.Validate;

class BleCliqKeyDeactivateOperationListener implements BleCliqKeyDeactivateOperation.Listener {

    private static final String TAG = "BleCliqKeyDeactivateOpe";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Used only on success; the failure paths post dialogs without reading or changing the
     * container.
     */
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository =
            BleKeyContainerRepositoryFactory.getSelectionRepository();

    @Override
    public void onDeactivationFailure(BleCliqKeyConnection connection, BleCliqKeyDeactivateError error) {
        logger.info(String.format("onDeactivationFailure(connection=[%s], error=[%s])", connection, error));

        MacAddress macAddress = connection.getMacAddress();

        String errorDetail = CliqErrorFormatter.simpleFormat(error);
        // Only COMMAND_FAILED is split further by acknowledgement code; every other error type
        // goes straight to the generic deactivation error dialog.
        switch (error.getType()) {
            case COMMAND_FAILED:
                CliqAsicAcknowledgementCode code = error.getCommandResponse();
                // Validate.isTrue throws IllegalArgumentException with this message when the code
                // is null, and then no dialog is posted.
                Validate.isTrue(code != null, "Cannot handle failed command without response!");
                onDeactivationFailureCommandFailed(macAddress, code, errorDetail);
                break;
            default:
                reportDeactivateError(macAddress, errorDetail);
                break;
        }
    }

    @Override
    public void onDeactivationSuccess(BleCliqKeyConnection connection) {
        logger.info(String.format("onDeactivationSuccess(connection=[%s])", connection));

        MacAddress macAddress = connection.getMacAddress();
        BleKeyContainer bleKey = selectionRepository.nullSafeGetSelected(macAddress);
        // The device is stored before the status event so that the event is built from the updated
        // container.
        bleKey.setCliqKey(connection.requireDevice());

        EventBusProvider.post(new CliqKeyStatusUpdated(bleKey));
        // The success dialog is tied to the key through its address string as the key id.
        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).
                withText(getString(R.string.device_key_deactivation_succeeded)).buildSuccess());
    }

    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    private void onDeactivationFailureCommandFailed(MacAddress macAddress, CliqAsicAcknowledgementCode code,
                                                    String errorDetail) {
        // AUTH_ERR and KEY_NOT_AUTH get the authentication-failed text; any other code falls
        // through to the same dialog as errors that are not command failures.
        if (code == CliqAsicAcknowledgementCode.AUTH_ERR ||
                code == CliqAsicAcknowledgementCode.KEY_NOT_AUTH) {
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).
                    withText(appendUpdateRequest(getString(R.string.device_key_activation_authentication_failed))).
                    withSubText("(" + errorDetail + ")").buildError());
        } else {
            reportDeactivateError(macAddress, errorDetail);
        }
    }

    private void reportDeactivateError(MacAddress macAddress, String errorDetail) {
        // The subtext wraps the formatted error in parentheses; for example, detail "X" becomes
        // "(X)".
        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).
                withText(appendUpdateRequest(getString(R.string.device_key_deactivation_failed))).
                withSubText("(" + errorDetail + ")").buildError());
    }

    private static String appendUpdateRequest(String message) {
        // The message and the update request are joined by a single space; for example, "A" and
        // "B" give "A B".
        return String.format("%s %s", message, getString(R.string.device_key_update_request));
    }
}
