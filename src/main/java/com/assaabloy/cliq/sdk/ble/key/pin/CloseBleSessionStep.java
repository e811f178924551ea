/*
 * Ends a key session by stopping the helper's keep-alive and then sending the close-session
 * command. Only an EXECUTED acknowledgement counts as success. Any other code fails as
 * COMMAND_FAILED, and a timeout fails as BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class CloseBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

    private final Logger logger = new Logger(this, "CloseBleSessionStep");

    CloseBleSessionStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicResponse response) {
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            succeed();
        } else {
            fail(new BleCliqKeyPinError(response.getAcknowledgementCode()));
        }
    }

    @Override
    protected void run() {
        logger.debug("Closing session...");
        // Keep-alive is stopped before the command is queued, so it stays stopped even if the
        // close fails or times out.
        helper.stopKeepAlive();
        helper.enqueueAsicCommand(
                helper.getAsicCommandFactory().createCloseBleSession(),
                this::handleResponse,
                this::onTimeout
        );
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
    }
}
