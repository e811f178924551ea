/*
 * Checks that the programming server answers before the key session is opened, by requesting the
 * supported versions. Without an override URL the request is addressed by the key's MKS id; with
 * one, the override URL is queried directly. Any successful discovery reply passes the step
 * without its content being inspected. A backend error fails the step as a SERVER error.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.remote.RpDiscoveryResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class TestUrlStep extends BleCliqKeyOperationStep<BleCliqKeyUpdateError,
        BleCliqKeyUpdateOperation.UpdateHelper> {

    private final Logger logger = new Logger(this, "TestUrlStep");

    TestUrlStep(BleCliqKeyUpdateOperation.UpdateHelper helper) {
        super(helper);
    }

    private void handleDiscovery(RpDiscoveryResponse response) {
        succeed();
    }

    @Override
    protected void run() {
        CliqKey key = helper.getKey();
        // Without a key there is no MKS id to query, so the step fails with NO_KEY before any
        // request is made.
        if (key == null) {
            fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.NO_KEY));
            return;
        }
        requestVersions(key.getMksId(),
                this::handleDiscovery,
                this::handleBackendError);
    }

    private void requestVersions(MksId mksId,
                            Consumer<RpDiscoveryResponse> successCallback,
                            Consumer<BackendError> errorCallback) {
        String updateUrl = helper.getUpdateUrl();
        if (updateUrl == null) {
            helper.getRpConnection().getSupportedVersions(helper.getHandler(),
                    mksId,
                    successCallback,
                    errorCallback);
        } else {
            helper.getRpConnection().getSupportedVersions(helper.getHandler(),
                    updateUrl,
                    successCallback,
                    errorCallback);
        }
    }

    /**
     * The original BackendError is kept in the update error, so the listener can see the cause.
     */
    private void handleBackendError(BackendError backendError) {
        logger.warning("Backend error! " + backendError);
        fail(new BleCliqKeyUpdateError(backendError));
    }

}
