/*
 * Closes the session. It stops the keep-alive and then sends the close command. It succeeds only
 * on an EXECUTED acknowledgement and fails with any other code, or with BLE_TIMEOUT when no reply
 * comes.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class CloseBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "CloseBleSessionStep");

  CloseBleSessionStep(OnlineOpenHelper helper) {
    super(helper);
  }

  @Override protected void run() {
    logger.debug("Closing session...");

    // Keep-alive is stopped before the close command is even queued, and nothing here restarts it
    // if the close then fails or times out.
    helper.stopKeepAlive();

    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createCloseBleSession(),
        this::onCloseResponse, this::onTimeout);
  }

  private void onCloseResponse(CliqAsicResponse response) {
    if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
      succeed();
    } else {
      fail(new BleCliqKeyActivateOnlineOpenError(response.getAcknowledgementCode()));
    }
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
  }
}
