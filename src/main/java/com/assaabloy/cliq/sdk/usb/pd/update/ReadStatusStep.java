/*
 * Refreshes the stored key details after programming by sending a read-status command to the key
 * through the helper's ASIC queue. The response is parsed, and when both a parse result and a
 * current PD key exist, the helper's PD is replaced by one with a merged key. The step succeeds
 * even when parsing yields nothing or no PD is known; only a USB timeout makes it fail.
 */
package com.assaabloy.cliq.sdk.usb.pd.update;

import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPd;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdOperationStep;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class ReadStatusStep extends UsbCliqPdOperationStep<UsbCliqPdUpdateError, UsbCliqPdUpdateOperation.OperationHelper> {
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");
    private final TimeUtil timeUtil;

    ReadStatusStep(TimeUtil timeUtil, UsbCliqPdUpdateOperation.OperationHelper helper) {
        super(helper);
        this.timeUtil = timeUtil;
    }

    @Override
    protected void run() {
        logger.debug("Reading key status...");
        helper.enqueueAsicCommand(helper.getAsicCommandFactory().createReadStatus(),
                this::handleStatusResponse,
                this::handleTimeout);
    }

    private void handleTimeout() {
        logger.warning("USB timeout!");
        fail(new UsbCliqPdUpdateError(UsbCliqPdUpdateError.Type.USB_TIMEOUT));
    }

    private void handleStatusResponse(CliqAsicResponse response) {
        ReadStatusParser parser = ReadStatusParser.create(timeUtil, response);

        UsbCliqPd currentPd = helper.getPd();
        CliqKey currentKey = currentPd == null ? null : currentPd.getKey();

        if (parser != null && currentKey != null) {
            CliqKey mergedKey = mergeKey(parser, currentKey);
            // The PD keeps its own firmware version; the key's firmware version inside mergedKey
            // comes from the parser instead.
            UsbCliqPd pd = new UsbCliqPd(mergedKey, currentPd.getFirmwareVersion());
            logger.debug("Identified PD: " + pd);
            helper.setPd(pd);
        }

        succeed();
    }

    /**
     * Identity comes from the parser unless it returned null, and marking always comes from the
     * old key. Battery level, firmware version and key status are taken from the parser as they
     * are.
     */
    private CliqKey mergeKey(ReadStatusParser parser, CliqKey currentKey) {
        CliqIdentity currentIdentity = parser.getCliqIdentity();
        return new CliqKey(currentIdentity == null ? currentKey.getCliqIdentity() : currentIdentity,
                currentKey.getMarking(),
                parser.getBatteryLevel(),
                parser.getFirmwareVersion(),
                parser.getKeyStatus());
    }
}
