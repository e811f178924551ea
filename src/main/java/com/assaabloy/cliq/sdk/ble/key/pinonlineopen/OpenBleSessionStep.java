/*
 * Opens the BLE session with the key by sending the open command, which takes no session data. It
 * succeeds only on an EXECUTED acknowledgement and fails with any other code, or with BLE_TIMEOUT
 * when no reply comes.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class OpenBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "OpenBleSessionStep");

  OpenBleSessionStep(OnlineOpenHelper helper) {
    super(helper);
  }

  @Override protected void run() {
    logger.debug("Opening session...");
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createOpenBleSession(),
        this::onOpenResponse, this::onTimeout);
  }

  private void onOpenResponse(CliqAsicResponse response) {
    // Any code other than EXECUTED is wrapped unchanged in the error, so the app sees the key's
    // own acknowledgement code.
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
