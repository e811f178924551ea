/*
 * Starts the session. It sends a presence request built from the helper's session and stores the
 * key's first random value back into that session, the same one that later session commands such
 * as authentication are built from. It fails with the reply's acknowledgement code or with
 * BLE_TIMEOUT.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.asic.ReqPresParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class InitializeBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "InitializeBleSessionSte");

  InitializeBleSessionStep(OnlineOpenHelper helper) {
    super(helper);
  }

  @Override protected void run() {
    logger.debug("Initializing session...");
    // The session is captured once so the random value is written to the same object the request
    // was built from.
    final CliqAsicSession session = helper.getSession();
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createReqPres(session),
        response -> onReqPresResponse(session, response), this::onTimeout);
  }

  private void onReqPresResponse(CliqAsicSession session, CliqAsicResponse response) {
    ReqPresParser reqPres = ReqPresParser.create(response);
    if (reqPres == null) {
      fail(new BleCliqKeyActivateOnlineOpenError(response.getAcknowledgementCode()));
      return;
    }

    // The session changes only on a parsable reply; on failure or timeout it keeps its previous
    // random value.
    session.setRandomOne(reqPres.getRandomOne());
    succeed();
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
  }
}
