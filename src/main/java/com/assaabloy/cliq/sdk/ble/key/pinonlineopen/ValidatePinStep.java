/*
 * Sends an auth-PIN command, built from the helper's session and the given PIN, to the key and
 * maps the parsed reply to the step's result. On success or a wrong PIN the helper's key is
 * updated with the tries-left count, and on a disabled PIN it is marked blocked. Each update is
 * made before succeed or fail is called. Other replies fail with the acknowledgement code, and a
 * BLE timeout fails with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.AuthPinParser;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ValidatePinStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger logger = new Logger(this, "ValidatePinStep");
    private final PinCode pinCode;

    ValidatePinStep(BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper helper, PinCode pinCode) {
        super(helper);

        this.pinCode = pinCode;
    }

    private void handlePinResponse(CliqAsicResponse response) {
        final AuthPinParser parser = AuthPinParser.create(response);
        // The checks run in order: OK first, then PIN disabled, then wrong PIN. Any other reply
        // falls through to the acknowledgement code.
        if (parser.isResponseOk() == true) {
            helper.updateKey(key -> updateKeyWithTries(parser, key));

            succeed();
        }
        else if (parser.isResponsePinDisabled() == true) {
            logger.warning("PIN has been blocked.");
            helper.updateKey(BleCliqKey::withPinBlocked);

            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.PIN_BLOCKED));
        }
        else if (parser.isResponseWrongPin() == true) {
            // The count is read once and used for both the key update and the error, so both carry
            // the same number; for example, 2 tries left is logged, stored on the key and
            // reported.
            final int numTriesLeft = parser.getNumTriesLeft();
            logger.warning("Wrong PIN entered. " + numTriesLeft + " tries left.");
            helper.updateKey(key -> withTriesLeft(numTriesLeft, key));

            fail(new BleCliqKeyActivateOnlineOpenError(numTriesLeft));
        }
        else {
            fail(new BleCliqKeyActivateOnlineOpenError(response.getAcknowledgementCode()));
        }
    }

    @Override
    protected void run() {
        logger.debug("Validating PIN...");

        final CliqAsicSession asicSession = helper.getSession();
        // The command is built against the helper's current session, and its reply or timeout
        // comes back through the two callbacks.
        helper.enqueueAsicCommand(
                helper.getAsicCommandFactory().createAuthPin(asicSession, pinCode),
                response -> handlePinResponse(response),
                () -> handleBleTimeout()
        );
    }

    private static BleCliqKey updateKeyWithTries(AuthPinParser authPinParser, BleCliqKey key) {
        return key.withNumPinTriesLeft(authPinParser.getNumTriesLeft());
    }

    private static BleCliqKey withTriesLeft(final int numTriesLeft, BleCliqKey key) {
        return key.withNumPinTriesLeft(numTriesLeft);
    }

    private void handleBleTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
    }
}
