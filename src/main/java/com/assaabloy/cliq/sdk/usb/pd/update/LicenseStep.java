/*
 * Gates the update on a local licence check before any backend call is made: the key's MKS id must
 * be valid for the app package name held by the shared helper, or the step fails with
 * UNLICENSED_MKS, and with no key it fails with NO_KEY.
 */
package com.assaabloy.cliq.sdk.usb.pd.update;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.util.LicenseValidator;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdOperationStep;

class LicenseStep extends UsbCliqPdOperationStep<UsbCliqPdUpdateError, UsbCliqPdUpdateOperation.OperationHelper> {

    LicenseStep(UsbCliqPdUpdateOperation.OperationHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        CliqKey key = helper.getKey();
        if (key == null) {
            fail(new UsbCliqPdUpdateError(UsbCliqPdUpdateError.Type.NO_KEY));
        } else {
            if (LicenseValidator.isValid(helper.getPackageName(), key.getMksId())) {
                succeed();
            } else {
                fail(new UsbCliqPdUpdateError(UsbCliqPdUpdateError.Type.UNLICENSED_MKS));
            }
        }
    }
}
