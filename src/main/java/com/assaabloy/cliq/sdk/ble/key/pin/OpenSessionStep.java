/*
 * Opens a BLE session on the key as one step of a PIN operation. run() sends the open-session
 * command through the shared helper, and the response callback turns the key's acknowledgement
 * into success or a PIN error, while a timeout fails the step with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class OpenSessionStep extends BleCliqKeyOperationStep<BleCliqKeyPinError, BleCliqKeyPinOperation<?>.PinOperationHelper> {

  private final Logger logger = new Logger(this,"OpenBleSessionStep");

  OpenSessionStep(BleCliqKeyPinOperation<?>.PinOperationHelper helper) {
    super(helper);
  }

  @Override
  protected void run() {
    logger.debug("Opening session...");
    // Both handlers are passed as callbacks, so the step does not finish here but later, when the
    // helper delivers a response or a timeout.
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createOpenBleSession(), this::handleResponse, this::handleTimeout);
  }

  private void handleResponse(CliqAsicResponse asicResponse) {
    // Only EXECUTED counts as success; any other code is carried inside the error so callers can
    // see what the key answered.
    if (asicResponse.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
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
