/*
 * Receives firmware upgrade callbacks for a key connection and turns them into progress dialog
 * events on the event bus. Each progress step posts the percentage as a double together with the
 * key's MAC address as text. Success posts a dismiss event for that address. Failure is only
 * logged, so it causes no dialog update and no status change.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyBleFwUpgradeError;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyBleFwUpgradeOperation;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.Percentage;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.main.dialog.event.OadProgressDialogEvent;

class BleCliqKeyBleFwUpgradeOperationListener implements BleCliqKeyBleFwUpgradeOperation.Listener {

    private static final String TAG = "BleCliqKeyBleFwUpgradeO";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public void onBleFwUpgradeProgress(BleCliqKeyConnection connection, Percentage percentage) {
        logger.info(String.format("onBleFwUpgradeProgress(connection=[hidden], progress=[%s])", percentage));
        // The address string is sent with the value so that the event names the key it belongs to;
        // the connection itself is not put into the log line.
        EventBusProvider.post(new OadProgressDialogEvent(percentage.toDouble(),
                connection.getMacAddress().toString()));
    }

    @Override
    public void onBleFwUpgradeSuccess(BleCliqKeyConnection connection) {
        logger.info(String.format("onBleFwUpgradeSuccess(connection=[hidden])"));
        // The dismiss event is built from the MacAddress object itself, while progress events pass
        // the address as a string.
        EventBusProvider.post(OadProgressDialogEvent.createDismissDialog(connection.getMacAddress()));
    }

    @Override
    public void onBleFwUpgradeFailure(BleCliqKeyConnection connection, BleCliqKeyBleFwUpgradeError error) {
        logger.warning(String.format("onBleFwUpgradeFailure(connection=[%s], error=[%s])", connection, error));
        // Nothing is posted on failure, so no dismiss event for this key comes from this path; the
        // only effect is the two log entries.
        logger.info(String.format("This error (%s) is silently ignored. Will try again upon reconnect...",
                CliqErrorFormatter.simpleFormat(error)));
    }
}
