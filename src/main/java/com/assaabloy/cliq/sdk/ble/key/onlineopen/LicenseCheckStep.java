/*
 * Checks that the helper's current key is licensed before online open continues. The check passes
 * the app's package name and the key's MKS id to LicenseValidator. A missing key fails with
 * NO_KEY, a rejected pair fails with UNLICENSED_MKS, and otherwise the step succeeds.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.util.LicenseValidator;

class LicenseCheckStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {

    LicenseCheckStep(BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        CliqKey cliqKey = helper.getKey();
        // A missing key ends the step here, because the license check needs the key's MKS id.
        if (cliqKey == null) {
            fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.NO_KEY));
            return;
        }
        boolean licensed = LicenseValidator.isValid(helper.getPackageName(), cliqKey.getMksId());
        if (licensed) {
            succeed();
        } else {
            fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.UNLICENSED_MKS));
        }
    }

}
