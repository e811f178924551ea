/*
 * Sends the error-LED-off command just before prepareUpdateStep. The chain hangs its inner failure
 * path on this stage. EXECUTED succeeds. Other acknowledgement codes fail with COMMAND_FAILED and
 * the code, and a timeout fails with BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ErrorLedOffStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  ErrorLedOffStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "ErrorLedOffStep");

  @Override
  protected void run() {
    logger.debug("Writing Error LED off...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createLedErrorOff(),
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
   * Reached when the queued command gets no reply. The step fails with BLE_TIMEOUT instead of a
   * command code.
   */
  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_TIMEOUT));
  }
}
