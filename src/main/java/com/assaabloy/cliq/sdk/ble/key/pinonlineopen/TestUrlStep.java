/*
 * Checks that the remote programming backend answers by asking it for its supported versions. Any
 * reply ends the step in succeed, whatever its content, and a backend error ends it in fail. A
 * missing key fails with NO_KEY before any request is made.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.remote.RpDiscoveryResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class TestUrlStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger logger = new Logger(this, "TestUrlStep");

    TestUrlStep(BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
    }

    /**
     * The response content is ignored; getting a reply is enough to pass.
     */
    private void onDiscoveryResponse(RpDiscoveryResponse response) {
        succeed();
    }

    @Override
    protected void run() {
        final CliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_KEY));
            return;
        }

        requestSupportedVersions(key.getMksId(), response -> onDiscoveryResponse(response), backendError -> handleBackendError(backendError));
    }

    private void requestSupportedVersions(MksId mksId, Consumer<RpDiscoveryResponse> onResponse, Consumer<BackendError> onError) {
        final String userHandle = helper.getUserHandle();
        // Without a user handle the request is made with the key's MKS id; with one, the user
        // handle replaces the MKS id and the MKS id is not sent.
        if (userHandle == null) {
            helper.getRemoteProgrammingClient().getSupportedVersions(helper.getHandler(), mksId, onResponse, onError);
        }
        else {
            helper.getRemoteProgrammingClient().getSupportedVersions(helper.getHandler(), userHandle, onResponse, onError);
        }
    }

    /**
     * The backend error is kept inside the step error, so the caller sees the backend's cause.
     */
    private void handleBackendError(BackendError error) {
        logger.warning("Backend error! " + error);
        fail(new BleCliqKeyActivateOnlineOpenError(error));
    }
}
