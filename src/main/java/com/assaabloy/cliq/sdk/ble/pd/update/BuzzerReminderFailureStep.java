/*
 * Sends the failure buzzer-reminder command and settles the step from the reply. EXECUTED
 * succeeds. Any other acknowledgement code fails with COMMAND_FAILED carrying that code, and no
 * reply in time fails with BLE_TIMEOUT. The update chain runs it on both failure paths after the
 * error LED is lit, and its success leads to the operation's fail.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class BuzzerReminderFailureStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  BuzzerReminderFailureStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "BuzzerReminderFailureSt");

  @Override
  protected void run() {
    logger.debug("Writing Buzzer reminder failure...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createBuzzerReminderFailure(),
      commandResponse -> handleResponse(commandResponse),
      this::onTimeout);
  }

  private void handleResponse(final CliqBleResponse commandResponse) {
    final CliqAsicAcknowledgementCode code = commandResponse.getResponseCode();
    if (code == CliqAsicAcknowledgementCode.EXECUTED) {
      succeed();
    } else {
      // A null response code would make the error constructor throw, because COMMAND_FAILED
      // requires a code.
      fail(new BleCliqPdUpdateError(code));
    }
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
