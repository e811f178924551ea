/*
 * Sends the deactivation command built from the current session. A parsed reply stores the key's
 * disabled time as its activation end and the step succeeds. An unparsable reply fails as
 * COMMAND_FAILED with the acknowledgement code, and a timeout fails as BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.SetActivationParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class DeactivateStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

    private final Logger logger = new Logger(this, "DeactivateStep");

    DeactivateStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicResponse response) {
        SetActivationParser parser = SetActivationParser.create(response);
        // The reply is read with the same parser as activation, so both steps record the returned
        // disabled time the same way.
        if (parser == null) {
            fail(new BleCliqKeyPinError(response.getAcknowledgementCode()));
        } else {
            // The key is updated before succeed() is called, as in the activation step.
            helper.updateKey(cliqKey -> cliqKey.withActivationEnd(parser.getKeyDisabledTime()));
            succeed();
        }
    }

    @Override
    protected void run() {
        logger.debug("Deactivating...");
        CliqAsicCommand activationCommand = helper.getAsicCommandFactory().createDeactivation(helper.getSession());
        helper.enqueueAsicCommand(activationCommand, this::handleResponse, this::onTimeout);
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
    }
}
