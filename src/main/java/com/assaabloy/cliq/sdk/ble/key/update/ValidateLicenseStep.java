/*
 * Checks that the app's package name is licensed for the key's MKS id, without contacting the key
 * or the server. The step finishes within run, failing with NO_KEY when there is no key and with
 * UNLICENSED_MKS when the check is rejected.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.util.LicenseValidator;

class ValidateLicenseStep
        extends BleCliqKeyOperationStep<BleCliqKeyUpdateError,
            BleCliqKeyUpdateOperation.UpdateHelper> {

    ValidateLicenseStep(BleCliqKeyUpdateOperation.UpdateHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        CliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.NO_KEY));
            return;
        }
        if (LicenseValidator.isValid(helper.getPackageName(), key.getMksId())) {
            succeed();
        } else {
            fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.UNLICENSED_MKS));
        }
    }

}
