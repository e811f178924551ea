/*
 * Asks the remote programming backend for its supported versions and succeeds as soon as a
 * discovery reply arrives, without examining it. A missing key fails with NO_KEY, and a backend
 * error fails the step with that error wrapped. The request goes to the helper's remote URL when
 * one is set; otherwise it is made with the key's MKS id.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.remote.RpDiscoveryResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class SupportedVersionsStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger log = new Logger(this, "TestUrlStep");

    SupportedVersionsStep(BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
    }

    /**
     * Reaching this callback is enough for the step to succeed; the discovery response is not
     * read.
     */
    private void onVersionsResponse(RpDiscoveryResponse rpDiscoveryResponse) {
        succeed();
    }

    @Override
    protected void run() {
        CliqKey cliqKey = helper.getKey();
        if (cliqKey == null) {
            fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.NO_KEY));
            return;
        }
        requestSupportedVersions(
                cliqKey.getMksId(),
                this::onVersionsResponse,
                this::onBackendError
        );
    }

    private void requestSupportedVersions(
            MksId mksId,
            Consumer<RpDiscoveryResponse> successConsumer,
            Consumer<BackendError> errorConsumer
    ) {
        // With no remote URL the request carries the MKS id. With a URL, only the URL is passed
        // and the MKS id is not sent.
        String remoteUrl = helper.getRemoteUrl();
        if (remoteUrl == null) {
            helper.getRpConnection().getSupportedVersions(
                    helper.getHandler(),
                    mksId,
                    successConsumer,
                    errorConsumer
            );
        } else {
            helper.getRpConnection().getSupportedVersions(
                    helper.getHandler(),
                    remoteUrl,
                    successConsumer,
                    errorConsumer
            );
        }
    }

    /**
     * Wraps the BackendError in the step's own error type, so the operation reports the backend
     * cause.
     */
    private void onBackendError(BackendError backendError) {
        log.warning("Backend error! " + backendError);
        fail(new BleCliqKeyOnlineOpenError(backendError));
    }

}
