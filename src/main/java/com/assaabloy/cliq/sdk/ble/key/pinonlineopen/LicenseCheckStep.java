/*
 * Checks that the helper has a key and that LicenseValidator accepts the package name with the
 * key's MKS id. It fails with NO_KEY or UNLICENSED_MKS, or otherwise succeeds.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.util.LicenseValidator;

class LicenseCheckStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper> {

    LicenseCheckStep(BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        final CliqKey key = helper.getKey();
        // A missing key is reported before the licence check, because reading the MKS id needs a
        // non-null key.
        if (key == null) {
            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_KEY));
            return;
        }

        if (LicenseValidator.isValid(helper.getPackageName(), key.getMksId()) == false) {
            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.UNLICENSED_MKS));
            return;
        }

        succeed();
    }
}
