/*
 * Checks a PIN against the key inside the helper's current session and keeps the key model's PIN
 * state in line with the answer. An AuthPinParser sorts each response into accepted, blocked,
 * wrong PIN or other. Every branch except the last one updates the key through the helper before
 * the step succeeds or fails. A wrong or blocked PIN therefore leaves the new tries-left count or
 * blocked flag on the key even though the step fails.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.AuthPinParser;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ValidatePinStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

  private final Logger logger = new Logger(this, "ValidatePinStep");
  private final PinCode pinCode;

  ValidatePinStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper, PinCode pinCode) {
    super(helper);
    this.pinCode = pinCode;
  }

  @Override
  protected void run() {
    logger.debug("Validating PIN...");
    CliqAsicSession session = helper.getSession();
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createAuthPin(session, pinCode), this::handleResponse, this::handleTimeout);
  }

  private void handleResponse(CliqAsicResponse asicResponse) {
    // The checks run in a fixed order: ok, then PIN disabled, then wrong PIN. The first one that
    // matches decides the branch.
    AuthPinParser authPinParser = AuthPinParser.create(asicResponse);
    if (authPinParser.isResponseOk()) {
      // A successful check also refreshes the key's tries-left count from the parsed response.
      helper.updateKey(key -> withParsedTriesLeft(authPinParser, key));
      succeed();
    }
    else if (authPinParser.isResponsePinDisabled()) {
      logger.warning("PIN has been blocked.");
      helper.updateKey(BleCliqKey::withPinBlocked);
      fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.PIN_BLOCKED));
    }
    else if (authPinParser.isResponseWrongPin()) {
      // The count is read once and reused for the log, the key update and the error, so all three
      // agree. For example, a parsed value of 2 logs "2 tries left", stores 2 on the key and
      // builds the error from 2.
      int numPinTriesLeft = authPinParser.getNumTriesLeft();
      logger.warning("Wrong PIN entered. " + numPinTriesLeft + " tries left.");
      helper.updateKey(key -> withTriesLeft(numPinTriesLeft, key));
      fail(new BleCliqKeyPinError(numPinTriesLeft));
    }
    else {
      // None of the parser's known cases matched, so the raw acknowledgement code is reported
      // instead.
      fail(new BleCliqKeyPinError(asicResponse.getAcknowledgementCode()));
    }
  }

  private static BleCliqKey withParsedTriesLeft(AuthPinParser authPinParser, BleCliqKey key) {
    return key.withNumPinTriesLeft(authPinParser.getNumTriesLeft());
  }

  private static BleCliqKey withTriesLeft(int numPinTriesLeft, BleCliqKey key) {
    return key.withNumPinTriesLeft(numPinTriesLeft);
  }

  private void handleTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
  }
}
