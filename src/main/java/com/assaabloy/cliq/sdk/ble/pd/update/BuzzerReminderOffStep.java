/*
 * Sends the buzzer-reminder-off command after the download LED starts blinking and before the
 * error LED is turned off. The reply's acknowledgement code decides the step: EXECUTED succeeds,
 * and any other code fails with a COMMAND_FAILED error holding that code.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class BuzzerReminderOffStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  BuzzerReminderOffStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "BuzzerReminderOffStep");

  @Override
  protected void run() {
    logger.debug("Writing Buzzer reminder off...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createBuzzerReminderOff(),
      commandResponse -> handleResponse(commandResponse),
      this::onTimeout);
  }

  private void handleResponse(final CliqBleResponse commandResponse) {
    final CliqAsicAcknowledgementCode code = commandResponse.getResponseCode();
    if (code == CliqAsicAcknowledgementCode.EXECUTED) {
      succeed();
    } else {
      fail(new BleCliqPdUpdateError(code));
    }
  }

  /**
   * Reached when the queued command gets no reply in time. The step then fails with BLE_TIMEOUT
   * instead of a command code.
   */
  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
