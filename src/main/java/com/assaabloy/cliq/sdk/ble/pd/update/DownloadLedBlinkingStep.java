/*
 * Sends the download-LED-blinking command, the first device command after failureRecoveryStep
 * succeeds. EXECUTED succeeds. Any other acknowledgement code fails with COMMAND_FAILED and that
 * code, and no reply in time fails with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class DownloadLedBlinkingStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  DownloadLedBlinkingStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "DownloadLedBlinkingStep");

  @Override
  protected void run() {
    logger.debug("Writing Download LED blinking...");
    // enqueueBleCommand takes the callbacks, so the step's outcome is set from handleResponse or
    // onTimeout rather than inside run.
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createLedDownloadBlinking(),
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

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
