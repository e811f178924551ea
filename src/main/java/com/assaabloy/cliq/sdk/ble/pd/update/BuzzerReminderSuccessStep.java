/*
 * Sends the buzzer-reminder-success command as the last step on the update's success path, after
 * the download LED is turned on. EXECUTED succeeds the step. Any other acknowledgement code fails
 * it with COMMAND_FAILED carrying the code, and a missing reply fails it with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class BuzzerReminderSuccessStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  BuzzerReminderSuccessStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "BuzzerReminderSuccessSt");

  @Override
  protected void run() {
    logger.debug("Writing Buzzer reminder success...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createBuzzerReminderSuccess(),
      commandResponse -> handleResponse(commandResponse),
      this::onTimeout);
  }

  private void handleResponse(final CliqBleResponse commandResponse) {
    final CliqAsicAcknowledgementCode code = commandResponse.getResponseCode();
    // Only EXECUTED counts as success. Every other code becomes this step's error instead of being
    // ignored.
    if (code == CliqAsicAcknowledgementCode.EXECUTED) {
      succeed();
    } else {
      fail(new BleCliqPdUpdateError(code));
    }
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
