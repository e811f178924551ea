/*
 * Opens a BLE session with the key during the Online Open chain, after the supported-versions step
 * and before remote programming.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class OpenBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {
    private final Logger logger = new Logger(this, "OpenBleSessionStep");

    OpenBleSessionStep(BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicResponse response) {
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            this.succeed();
        } else {
            this.fail(new BleCliqKeyOnlineOpenError(response.getAcknowledgementCode()));
        }
    }

    @Override
    protected void run() {
        this.logger.debug("Opening session...");
        // The queued command ends through either the acknowledgement callback or the timeout
        // callback. On acknowledgement, only EXECUTED counts as success and any other code becomes
        // a COMMAND_FAILED error carrying it; a timeout fails with BLE_TIMEOUT.
        this.helper.enqueueAsicCommand(this.helper.getAsicCommandFactory().createOpenBleSession(), (Consumer<CliqAsicResponse>) this::handleResponse, this::handleTimeout);
    }

    private void handleTimeout() {
        this.logger.warning("BLE timeout!");
        this.fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.BLE_TIMEOUT));
    }
}
