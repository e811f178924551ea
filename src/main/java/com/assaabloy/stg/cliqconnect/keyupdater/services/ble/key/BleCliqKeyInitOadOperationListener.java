/*
 * Reacts to the step that puts a key into OAD mode for a firmware upgrade. Success is only logged.
 * Failure sets the selected key container to ERROR, publishes that status and posts an error
 * dialog for the key with the formatted error. It also schedules a RefreshStatusAfterErrorRunnable
 * on the background handler, passing the state the container had before the error. The delay comes
 * from getStateTransitionTimeInMillis, which returns 5000 ms.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyInitOadError;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyInitOadOperation;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.RefreshStatusAfterErrorRunnable;
import com.assaabloy.stg.cliqconnect.keyupdater.util.BackgroundThreadHandler;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;

class BleCliqKeyInitOadOperationListener implements BleCliqKeyInitOadOperation.Listener {

    private static final String TAG = "BleCliqKeyInitOadOperat";

    /**
     * How long the ERROR state stays before the delayed runnable runs: 5000 ms, which is 5
     * seconds.
     */
    private static final long SHOW_IN_MILLIS_BEFORE_REVERT = 5000;

    private final Logger logger = new Logger(this, TAG);

    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository =
            BleKeyContainerRepositoryFactory.getSelectionRepository();

    /**
     * A shared background handler, so the delayed refresh runs on its thread and not on the thread
     * that made the callback.
     */
    private final Handler backgroundThreadHandler = BackgroundThreadHandler.getInstance();

    @Override
    public void onInitOadSuccess(BleCliqKeyConnection connection) {
        logger.info(String.format("onInitOadSuccess(connection=[%s])", connection));
        // No event is posted on success; this path only writes log entries.
        logger.debug("Key will now disconnect automatically...");
    }

    @Override
    public void onInitOadFailure(BleCliqKeyConnection connection, BleCliqKeyInitOadError error) {
        logger.warning(String.format("onInitOadFailure(connection=[%s], error=[%s])", connection, error));

        MacAddress macAddress = connection.getMacAddress();
        BleKeyContainer bleKey = selectionRepository.nullSafeGetSelected(macAddress);

        // The state is captured before setStatus overwrites it, so the delayed runnable receives
        // the earlier state and not ERROR.
        AbstractKeyContainer.State status = bleKey.getStatus();
        bleKey.setStatus(AbstractKeyContainer.State.ERROR);
        EventBusProvider.post(new CliqKeyStatusUpdated(bleKey));
        // The runnable is scheduled only after the ERROR status has been published.
        backgroundThreadHandler.postDelayed(new RefreshStatusAfterErrorRunnable(bleKey, status), getStateTransitionTimeInMillis());

        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBleKey(macAddress),
                R.string.device_key_ble_firmware_upgrade_error, CliqErrorFormatter.simpleFormat(error)));
    }

    /**
     * A package-private, non-final method that returns the constant, so a subclass can override it
     * to change the delay.
     */
    long getStateTransitionTimeInMillis() {
        return SHOW_IN_MILLIS_BEFORE_REVERT;
    }
}
