/*
 * Sends the open-session command to the key before remote programming. An EXECUTED acknowledgement
 * passes the step, any other code becomes a COMMAND_FAILED error carrying that code, and a missing
 * reply becomes BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class OpenBleSessionStep
        extends BleCliqKeyOperationStep<BleCliqKeyUpdateError, BleCliqKeyUpdateOperation.UpdateHelper> {

    private final Logger logger = new Logger(this, "OpenBleSessionStep");

    OpenBleSessionStep(BleCliqKeyUpdateOperation.UpdateHelper helper) {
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
        logger.debug("Opening session...");
        // The command goes through the helper's queue, so the step finishes later in
        // handleResponse or onTimeout rather than here.
        helper.enqueueAsicCommand(helper.getAsicCommandFactory().createOpenBleSession(),
                this::handleResponse,
                this::onTimeout);
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.BLE_TIMEOUT));
    }

}
