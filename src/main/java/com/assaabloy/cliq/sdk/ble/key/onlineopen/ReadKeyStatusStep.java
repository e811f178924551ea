/*
 * Sends a read-status ASIC command to the key through the helper's queue and folds the parsed
 * reply into the helper's stored key before succeeding. The response goes to onStatusResponse,
 * which builds a ReadStatusParser and, when one is produced, replaces the key through
 * helper.updateKey with a merged copy. A BLE timeout fails the step with BLE_TIMEOUT instead.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ReadKeyStatusStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger log = new Logger(this, "ReadKeyStatusStep");
    private final TimeUtil timeUtil;

    ReadKeyStatusStep(TimeUtil timeUtil, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
        this.timeUtil = timeUtil;
    }

    private void onStatusResponse(CliqAsicResponse readStatusResponse) {
        ReadStatusParser readStatusParser = ReadStatusParser.create(timeUtil, readStatusResponse);
        // A null parser leaves the stored key unchanged, yet the step still succeeds, so an
        // unparsable status does not stop the sequence.
        if (readStatusParser != null) {
            helper.updateKey(cliqKey -> applyStatus(readStatusParser, cliqKey));
        }
        succeed();
    }

    @Override
    protected void run() {
        log.debug("Reading key status...");
        helper.enqueueAsicCommand(
                helper.getAsicCommandFactory().createReadStatus(),
                this::onStatusResponse,
                this::onBleTimeout
        );
    }

    private static BleCliqKey applyStatus(ReadStatusParser readStatusParser, BleCliqKey cliqKey) {
        return mergeStatus(cliqKey, readStatusParser);
    }

    /**
     * Builds a new key. Battery level, firmware version and key status come from the parser, and
     * the identity also comes from the parser unless it is null. The marking and the three BLE
     * fields are kept from the existing key.
     */
    private static BleCliqKey mergeStatus(BleCliqKey cliqKey, ReadStatusParser readStatusParser) {
        return new BleCliqKey(
                firstNonNull(readStatusParser.getCliqIdentity(), cliqKey.getCliqIdentity()),
                cliqKey.getMarking(),
                readStatusParser.getBatteryLevel(),
                readStatusParser.getFirmwareVersion(),
                cliqKey.getBleStackVersion(),
                cliqKey.getBleFirmwareVersion(),
                cliqKey.getBleFirmwareBuild(),
                readStatusParser.getKeyStatus()
        );
    }

    private void onBleTimeout() {
        log.warning("BLE timeout!");
        fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.BLE_TIMEOUT));
    }

    /**
     * Returns a unless it is null; if both are null the result is null.
     */
    private static <T> T firstNonNull(T a, T b) {
        return a == null ? b : a;
    }

}
