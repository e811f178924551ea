/*
 * Stores a connect PIN on the key, using the session the helper holds when the step runs. On an
 * EXECUTED acknowledgement it marks the shared key model as having a PIN and then succeeds. Any
 * other acknowledgement fails the step with that code, and a timeout fails it with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class SetPinStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

  private final Logger logger = new Logger(this,"SetPinStep");
  private final PinCode pinCode;

  SetPinStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper, PinCode pinCode) {
    super(helper);
    this.pinCode = pinCode;
  }

  @Override
  protected void run() {
    logger.debug("Setting PIN...");
    CliqAsicSession session = helper.getSession();
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createSetConnectPin(session, pinCode), this::handleResponse, this::handleTimeout);
  }

  private void handleResponse(CliqAsicResponse asicResponse) {
    if (asicResponse.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
      // The key is updated before succeed(), so whatever runs after this step already sees the key
      // flagged as having a PIN set.
      helper.updateKey(BleCliqKey::withPinSet);
      succeed();
    }
    else {
      fail(new BleCliqKeyPinError(asicResponse.getAcknowledgementCode()));
    }
  }

  private void handleTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyPinError(BleCliqKeyPinError.Type.BLE_TIMEOUT));
  }
}
