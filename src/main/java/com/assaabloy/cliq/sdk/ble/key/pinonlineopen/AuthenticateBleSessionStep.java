/*
 * Authenticates the session. It sends the auth command built from the helper's session and then
 * checks the second authentication code in the reply against that session. It succeeds only when
 * the reply parses and the code matches. Otherwise it fails with AUTHENTICATION_FAILED or with the
 * reply's acknowledgement code, and with BLE_TIMEOUT when no reply comes.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.asic.AuthParser;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class AuthenticateBleSessionStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "AuthenticateBleSessionS");

  AuthenticateBleSessionStep(OnlineOpenHelper helper) {
    super(helper);
  }

  @Override protected void run() {
    logger.debug("Authenticating session...");
    CliqAsicSession session = helper.getSession();
    CliqAsicCommand auth = helper.getAsicCommandFactory().createAuth(session);
    // The session is captured in the lambda so the reply is checked against the same session
    // object the command was built from.
    helper.enqueueAsicCommand(auth, response -> onAuthResponse(session, response), this::onTimeout);
  }

  private void onAuthResponse(CliqAsicSession session, CliqAsicResponse response) {
    AuthParser parser = AuthParser.create(response);
    if (parser == null) {
      // AUTH_ERR is mapped to AUTHENTICATION_FAILED, so an auth error from the key and a
      // mismatched code look the same to the caller; other codes are passed on as they are.
      if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.AUTH_ERR) {
        fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.AUTHENTICATION_FAILED));
      } else {
        fail(new BleCliqKeyActivateOnlineOpenError(response.getAcknowledgementCode()));
      }
      return;
    }

    // A reply that parses but carries a different code still fails, with the same error type as
    // AUTH_ERR.
    boolean authEqual = session.validateAuthenticationCodeTwo(parser.getAuthenticationCodeTwo());
    if (authEqual) {
      succeed();
    } else {
      fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.AUTHENTICATION_FAILED));
    }
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
  }
}
