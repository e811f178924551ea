/*
 * Reports the result of a BLE PD update operation to the rest of the application through the event
 * bus. On success, the key read from the device, if any, is stored on the selected PD for that MAC
 * address, and then a success event is posted. On failure, a PD already DISCONNECTED gets a
 * conversation-failed event and nothing else. Otherwise the PD is set to ERROR, the error type
 * picks either a server error dialog or a conversation-failed event, and a runnable is scheduled
 * on the background handler that takes the state from before the error.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPd;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateOperation;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer.State;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.RefreshStatusAfterErrorRunnable;
import com.assaabloy.stg.cliqconnect.keyupdater.util.BackgroundThreadHandler;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;

import java.util.Locale;
import java.util.Objects;

import static java.lang.String.format;

/**
 * Forwards events from an update operation, {@link BleCliqPdUpdateOperation},
 * to the rest of the application.
 */
class BleCliqPdUpdateOperationListener implements BleCliqPdUpdateOperation.Listener {

    private static final long SHOW_IN_MILLIS_BEFORE_REVERT = 5000;
    private static final String TAG = "BleCliqPdUpdateOperatio";
    private final Logger logger = new Logger(this, TAG);

    /**
     * The delayed revert runnable runs on this shared background handler, not on the thread that
     * calls the listener.
     */
    private final Handler backgroundThreadHandler = BackgroundThreadHandler.getInstance();
    private final UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository =
            BlePdRepositoryFactory.getSelectionRepository();

    @Override
    public void onUpdateSuccess(@NonNull BleCliqPdConnection connection) {
        logger.info(format(Locale.ROOT, "onUpdateSuccess(connection=[%s])", connection));
        MacAddress macAddress = connection.getMacAddress();

        // With no device or no key, nothing is stored, but the success event is still posted.
        if (connection.hasDevice()) {
            BleCliqPd device = connection.requireDevice();
            BlePd plannedBlePd = selectionRepository.nullSafeGetSelected(macAddress);

            if (device.hasKey()) {
                plannedBlePd.setCliqKey(device.getKey());
            }
        }

        EventBusProvider.post(new BlePdUpdateSucceeded(macAddress));
    }

    @Override
    public void onUpdateFailure(@NonNull BleCliqPdConnection connection,
                                @NonNull BleCliqPdUpdateError error) {
        logger.warning(format(Locale.ROOT, "onUpdateFailure(connection=[%s], error=[%s])",
                connection, error));

        MacAddress macAddress = connection.getMacAddress();

        BlePd plannedBlePd = selectionRepository.nullSafeGetSelected(macAddress);
        // This path returns before the ERROR state, the status event and the delayed revert, so
        // the PD stays DISCONNECTED.
        if (plannedBlePd.getStatus() == State.DISCONNECTED) {
            logger.warning(format("Device [%s] is disconnected (key removed prematurely?).", plannedBlePd));
            onBleError(macAddress, R.string.error_usb_no_key,
                    CliqErrorFormatter.simpleFormat(error));
            return;
        }
        // Captured before the status is set to ERROR, so the revert runnable gets the state from
        // before the failure.
        State previousState = plannedBlePd.getStatus();

        plannedBlePd.setStatus(State.ERROR);

        // Posted right after the state change and before any error event, so listeners see ERROR
        // first.
        EventBusProvider.post(new CliqKeyStatusUpdated());

        // Can be null; only the SERVER case needs it, and requireNonNull there throws when it is
        // missing, which skips the revert and leaves the PD in ERROR.
        BackendError backendErrorOrNull = error.getBackendError();
        String userErrorMessage = CliqErrorFormatter.simpleFormat(error);

        switch (error.getType()) {
            case SERVER:
                onServerFailure(plannedBlePd, Objects.requireNonNull(backendErrorOrNull), userErrorMessage);
                break;
            case UNLICENSED_MKS:
                // The licence check refused this app: reported as an unknown error, with its code.
                onBleError(macAddress, R.string.error_unknown, userErrorMessage);
                break;
            case BLE_DISCONNECTED:
                // Same message resource as the early DISCONNECTED path, so both kinds of lost
                // connection read the same to the user.
                onBleError(macAddress, R.string.error_usb_no_key, CliqErrorFormatter.simpleFormat(error));
                break;
            default:
                onBleError(macAddress, R.string.error_unknown, userErrorMessage);
        }

        // Runs on the background handler after getStateTransitionTimeInMillis(), 5000 ms. This is
        // reached for every error type.
        backgroundThreadHandler.postDelayed(
                new RefreshStatusAfterErrorRunnable(plannedBlePd, previousState),
                getStateTransitionTimeInMillis());
    }

    private void onBleError(MacAddress macAddress, @StringRes int messageResourceId, String userErrorMessage) {
        EventBusProvider.post(new BlePdConversationFailed(macAddress, messageResourceId, userErrorMessage));
    }

    private void onServerFailure(BlePd plannedBlePd, BackendError backendError, String userErrorMessage) {
        // The numeric code is parsed back into an HttpResponseCode before it goes into the dialog
        // event.
        HttpResponseCode httpResponseCode = HttpResponseCode.parseCode(
                backendError.getHttpResponseCode().getCode());
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(plannedBlePd.getId(),
                backendError.getEndpoint(),
                httpResponseCode,
                backendError.getSecondaryHttpResponseCode(),
                userErrorMessage));
    }

    /**
     * Package-private and not final, so a subclass can replace the revert delay.
     */
    @SuppressWarnings("SameReturnValue")
    long getStateTransitionTimeInMillis() {
        return SHOW_IN_MILLIS_BEFORE_REVERT;
    }


}
