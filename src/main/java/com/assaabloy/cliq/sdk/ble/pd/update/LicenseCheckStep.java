/*
 * Gates the update on licensing: it fails with NO_KEY when the shared helper holds no key,
 * otherwise succeeds only if the validator accepts the helper's package name with the key's MKS
 * id, and fails with UNLICENSED_MKS otherwise.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError.Type;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateOperation.UpdateHelper;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.util.LicenseValidator;

class LicenseCheckStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

    LicenseCheckStep(UpdateHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        CliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqPdUpdateError(Type.NO_KEY));
            return;
        }

        // Check license
        if (LicenseValidator.isValid(helper.getPackageName(), key.getMksId())) {
            succeed();
        } else {
            fail(new BleCliqPdUpdateError(Type.UNLICENSED_MKS));
        }
    }

}
