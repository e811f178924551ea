/*
 * Reads the key's status and merges it into the helper's key. Unlike the other steps, an
 * unparsable reply is not an error: the key stays as it was and the step still succeeds. Only a
 * timeout makes it fail.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ReadKeyStatusStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, OnlineOpenHelper> {

  private final Logger logger = new Logger(this, "ReadKeyStatusStep");

  /**
   * Handed to the status parser together with each reply.
   */
  private final TimeUtil timeUtil;

  ReadKeyStatusStep(TimeUtil timeUtil, OnlineOpenHelper helper) {
    super(helper);
    this.timeUtil = timeUtil;
  }

  @Override protected void run() {
    logger.debug("Reading key status...");
    helper.enqueueAsicCommand(helper.getAsicCommandFactory().createReadStatus(), this::onStatusResponse, this::onTimeout);
  }

  private void onStatusResponse(CliqAsicResponse response) {
    ReadStatusParser keyStatus = ReadStatusParser.create(this.timeUtil, response);
    // A null parse is tolerated, so a malformed status reply does not stop the operation.
    if (keyStatus != null) {
      helper.updateKey(key -> applyStatus(keyStatus, key));
    }
    succeed();
  }

  private static BleCliqKey applyStatus(ReadStatusParser keyStatus, BleCliqKey key) {
    return buildUpdatedKey(key, keyStatus);
  }

  /**
   * Identity comes from the status unless the status has none; battery level, firmware version and
   * key status are always taken from the status, while marking and the BLE stack, firmware and
   * build fields are kept from the current key.
   */
  private static BleCliqKey buildUpdatedKey(BleCliqKey key, ReadStatusParser keyStatus) {
    return new BleCliqKey(
        firstNonNull(keyStatus.getCliqIdentity(), key.getCliqIdentity()),
        key.getMarking(),
        keyStatus.getBatteryLevel(),
        keyStatus.getFirmwareVersion(),
        key.getBleStackVersion(),
        key.getBleFirmwareVersion(),
        key.getBleFirmwareBuild(),
        keyStatus.getKeyStatus());
  }

  private void onTimeout() {
    logger.warning("BLE timeout!");
    fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
  }

  /**
   * For example, firstNonNull(null, id) returns id, and firstNonNull(a, b) returns a when a is
   * non-null.
   */
  private static <T> T firstNonNull(T first, T fallback) {
    return first == null ? fallback : first;
  }
}
