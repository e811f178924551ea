/*
 * Activates the key. It sends the activation command built from the helper's session, and when the
 * reply parses it stores the key's activation end through the helper before it succeeds. An
 * unparsable reply fails with the reply's own acknowledgement code, and a missing reply fails with
 * BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.asic.SetActivationParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ActivateStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "ActivateStep");

  ActivateStep(OnlineOpenHelper helper) {
    super(helper);
  }

  @Override protected void run() {
    logger.debug("Activating...");
    CliqAsicSession session = helper.getSession();
    CliqAsicCommand activation = helper.getAsicCommandFactory().createActivation(session);
    helper.enqueueAsicCommand(activation, this::onActivationResponse, this::onTimeout);
  }

  private void onActivationResponse(CliqAsicResponse response) {
    SetActivationParser parsed = SetActivationParser.create(response);
    // A null parser means the reply holds no activation result, so the key's acknowledgement code
    // is passed on unchanged.
    if (parsed == null) {
      fail(new BleCliqKeyActivateOnlineOpenError(response.getAcknowledgementCode()));
      return;
    }

    // updateKey is given a function from the current key to its replacement; only the activation
    // end changes, taken from the key-disabled time in the reply.
    helper.updateKey(key -> applyActivation(parsed, key));

    succeed();
  }

  private static BleCliqKey applyActivation(SetActivationParser activation, BleCliqKey key) {
    return key.withActivationEnd(activation.getKeyDisabledTime());
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
  }
}
