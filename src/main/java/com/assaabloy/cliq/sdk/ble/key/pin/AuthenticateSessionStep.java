/*
 * Runs the authentication exchange of a key session: it sends an auth command built from the
 * operation's session and judges the reply. A parsed reply passes only when the session accepts
 * its second authentication code. An unparsable reply fails with the key's acknowledgement code,
 * except AUTH_ERR, which becomes AUTHENTICATION_FAILED. A timeout fails with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.AuthParser;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class AuthenticateSessionStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {
    private final Logger logger = new Logger(this, "AuthenticateBleSessionS");

    AuthenticateSessionStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper) {
        super(helper);
    }

    private void handleResponse(CliqAsicSession session, CliqAsicResponse response) {
        AuthParser parser = AuthParser.create(response);
        // A null parser means the reply is not an auth response, so only its acknowledgement code
        // is left to report.
        if (parser == null) {
            CliqAsicAcknowledgementCode ackCode = response.getAcknowledgementCode();
            if (ackCode == CliqAsicAcknowledgementCode.AUTH_ERR) {
                fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.AUTHENTICATION_FAILED));
            } else {
                fail(new BleCliqKeyPinError(ackCode));
            }
        } else {
            if (session.validateAuthenticationCodeTwo(parser.getAuthenticationCodeTwo())) {
                succeed();
            } else {
                fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.AUTHENTICATION_FAILED));
            }
        }
    }

    @Override
    protected void run() {
        logger.debug("Authenticating session...");
        // Fetched once and captured by the lambda, so the reply is validated against the same
        // session object the command was built from.
        CliqAsicSession session = helper.getSession();
        helper.enqueueAsicCommand(
                helper.getAsicCommandFactory().createAuth(session),
                response -> handleResponse(session, response),
                this::onTimeout
        );
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
    }
}
