/*
 * Reads the key's status after programming and writes the refreshed values into the helper's key.
 * The response is parsed with ReadStatusParser, and a parsed status is merged into the current
 * key, keeping the fields the status does not report.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ReadKeyStatusStep
        extends BleCliqKeyOperationStep<BleCliqKeyUpdateError, BleCliqKeyUpdateOperation.UpdateHelper> {

    private final Logger logger = new Logger(this, "ReadKeyStatusStep");
    private final TimeUtil timeUtil;

    ReadKeyStatusStep(TimeUtil timeUtil,
                      BleCliqKeyUpdateOperation.UpdateHelper helper) {
        super(helper);
        this.timeUtil = timeUtil;
    }

    private static <T> T firstNonNull(T value, T replacement) {
        if (value != null) {
            return value;
        }
        return replacement;
    }

    private void handleStatus(CliqAsicResponse response) {
        ReadStatusParser parser = ReadStatusParser.create(timeUtil, response);
        // When no parser can be created, the key is left unchanged but the step still succeeds, so
        // an unreadable status does not fail the update.
        if (parser != null) {
            helper.updateKey((key) -> updateKey(parser, key));
        }
        succeed();
    }

    @Override
    protected void run() {
        logger.debug("Reading key status...");
        helper.enqueueAsicCommand(helper.getAsicCommandFactory().createReadStatus(),
                this::handleStatus,
                this::onTimeout);
    }

    private static BleCliqKey updateKey(ReadStatusParser parser, BleCliqKey key) {
        BleCliqKey newKey = mergeStatus(key, parser);
        return newKey;
    }

    /**
     * The identity falls back to the old key's when the status lacks one. Battery level, firmware
     * version and key status are taken from the status as given. Marking and the three BLE fields
     * always come from the old key.
     */
    private static BleCliqKey mergeStatus(BleCliqKey key,
                                          ReadStatusParser parser) {
        return new BleCliqKey(
                firstNonNull(parser.getCliqIdentity(), key.getCliqIdentity()),
                key.getMarking(),
                parser.getBatteryLevel(),
                parser.getFirmwareVersion(),
                key.getBleStackVersion(),
                key.getBleFirmwareVersion(),
                key.getBleFirmwareBuild(),
                parser.getKeyStatus());
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        // A missing status reply, unlike an unparseable one, fails the step.
        fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.BLE_TIMEOUT));
    }

}
