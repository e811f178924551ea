/*
 * Closes the BLE session with the key as the last step of an Online Open. It succeeds on an
 * EXECUTED acknowledgement, and fails with COMMAND_FAILED carrying any other code, or with
 * BLE_TIMEOUT on a timeout.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class CloseBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {
    private final Logger logger = new Logger(this, "CloseBleSessionStep");

    CloseBleSessionStep(BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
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
        this.logger.debug("Closing session...");
        // Keep-alive is stopped before the close command is queued, and it stays stopped even if
        // the close then fails or times out.
        this.helper.stopKeepAlive();
        // This step also serves the retry path, where its success leads to the operation failing
        // rather than succeeding.
        this.helper.enqueueAsicCommand(this.helper.getAsicCommandFactory().createCloseBleSession(), (Consumer<CliqAsicResponse>) this::handleResponse, this::handleTimeout);
    }

    private void handleTimeout() {
        this.logger.warning("BLE timeout!");
        this.fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.BLE_TIMEOUT));
    }
}
