/*
 * Closes the key's BLE session at the end of an update. It stops the keep-alive started during
 * programming and sends the close-session command, and it succeeds only when the key acknowledges
 * with EXECUTED. Any other code fails the step as COMMAND_FAILED carrying that code, and a timeout
 * fails it as BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class CloseBleSessionStep
        extends BleCliqKeyOperationStep<BleCliqKeyUpdateError, BleCliqKeyUpdateOperation.UpdateHelper> {

    private final Logger logger = new Logger(this, "CloseBleSessionStep");

    CloseBleSessionStep(BleCliqKeyUpdateOperation.UpdateHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicResponse response) {
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            succeed();
        } else {
            fail(new BleCliqKeyUpdateError(response.getAcknowledgementCode()));
        }
    }

    @Override
    protected void run() {
        logger.debug("Closing session...");
        // Keep-alive is stopped first, so it ends on every path through this step, even when the
        // close command then fails.
        helper.stopKeepAlive();
        helper.enqueueAsicCommand(helper.getAsicCommandFactory().createCloseBleSession(),
                this::handleResponse,
                this::onTimeout);
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.BLE_TIMEOUT));
    }

}
