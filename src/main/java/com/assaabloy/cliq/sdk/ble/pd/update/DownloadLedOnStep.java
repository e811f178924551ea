/*
 * Sends the download-LED-on command after prepareUpdateStep succeeds and before the success
 * buzzer. EXECUTED succeeds. Any other acknowledgement code fails with COMMAND_FAILED and that
 * code, and a missing reply fails with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class DownloadLedOnStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  DownloadLedOnStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "DownloadLedOnStep");

  @Override
  protected void run() {
    logger.debug("Writing Download LED on...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createLedDownloadOn(),
      commandResponse -> handleResponse(commandResponse),
      this::onTimeout);
  }

  private void handleResponse(final CliqBleResponse commandResponse) {
    final CliqAsicAcknowledgementCode code = commandResponse.getResponseCode();
    if (code == CliqAsicAcknowledgementCode.EXECUTED) {
      succeed();
    } else {
      // The error keeps the device's code, so getCommandResponse shows which reply ended the step.
      fail(new BleCliqPdUpdateError(code));
    }
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
