/*
 * Starts a key session by sending a presence request built from the operation's session. It stores
 * the returned random value on that same session; in the deactivation chain this step runs before
 * authentication. An unparsable reply fails as COMMAND_FAILED with the acknowledgement code, and a
 * timeout fails as BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.asic.ReqPresParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class InitializeBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

    private final Logger logger = new Logger(this, "InitializeBleSessionSte");

    InitializeBleSessionStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicSession session, CliqAsicResponse asicResponse) {
        ReqPresParser reqPresParser = ReqPresParser.create(asicResponse);
        if (reqPresParser == null) {
            fail(new BleCliqKeyPinError(asicResponse.getAcknowledgementCode()));
        } else {
            // Stored on the shared session object rather than returned, so any later step that
            // reads the session sees it.
            session.setRandomOne(reqPresParser.getRandomOne());
            succeed();
        }
    }

    @Override
    protected void run() {
        logger.debug("Initializing session...");
        CliqAsicSession session = helper.getSession();
        helper.enqueueAsicCommand(
                helper.getAsicCommandFactory().createReqPres(session),
                asicResponse -> handleResponse(session, asicResponse),
                this::onTimeout
        );
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
    }
}
