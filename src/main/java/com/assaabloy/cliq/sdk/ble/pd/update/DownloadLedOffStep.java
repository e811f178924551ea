/*
 * Sends the download-LED-off command. The update chain runs it only on the failure path hung on
 * the error-LED-off stage, where the LED was already set blinking, and follows it with lighting
 * the error LED.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class DownloadLedOffStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

  DownloadLedOffStep(final BleCliqPdUpdateOperation.UpdateHelper helper) {
    super(helper);
  }

  private final Logger logger = new Logger(this, "DownloadLedOffStep");

  @Override
  protected void run() {
    logger.debug("Writing Download LED off...");
    helper.enqueueBleCommand(
      helper.getBleCommandFactory().createLedDownloadOff(),
      commandResponse -> handleResponse(commandResponse),
      this::onTimeout);
  }

  private void handleResponse(final CliqBleResponse commandResponse) {
    final CliqAsicAcknowledgementCode code = commandResponse.getResponseCode();
    // EXECUTED lets the failure path continue. Any other code or a timeout fails this step with
    // its own error.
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
