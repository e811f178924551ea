/*
 * Checks with the remote-programming backend that the connected key can be served, as the second
 * step of the update chain. run reads the key from the shared helper, and requestSupportedVersions
 * asks the connection for supported versions. The lookup is keyed by the helper's source id when
 * one was given and by the key's MKS id otherwise. A missing key fails with NO_KEY, and a backend
 * error fails with a SERVER error that carries the backend details.
 */
package com.assaabloy.cliq.sdk.usb.pd.update;

import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.remote.RpDiscoveryResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdOperationStep;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class DiscoveryStep extends UsbCliqPdOperationStep<UsbCliqPdUpdateError, UsbCliqPdUpdateOperation.OperationHelper> {
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");

    DiscoveryStep(UsbCliqPdUpdateOperation.OperationHelper helper) {
        super(helper);
    }

    @Override
    protected void run() {
        CliqKey key = helper.getKey();
        if (key != null) {
            requestSupportedVersions(key.getMksId(),
                    this::handleDiscoveryResponse,
                    this::failWithBackendError);
        } else {
            fail(new UsbCliqPdUpdateError(UsbCliqPdUpdateError.Type.NO_KEY));
        }
    }

    /**
     * The response body is never read; reaching this callback at all is what lets the chain go on
     * to programming.
     */
    private void handleDiscoveryResponse(RpDiscoveryResponse response) {
        succeed();
    }

    private void failWithBackendError(BackendError e) {
        logger.warning("Backend error! " + e);
        fail(new UsbCliqPdUpdateError(e));
    }

    private void requestSupportedVersions(MksId mksId,
                                          Consumer<RpDiscoveryResponse> callback,
                                          Consumer<BackendError> errorCallback) {
        String sourceId = helper.getSourceId();
        // A null source id means the operation was built without one, so the request falls back to
        // the MKS id.
        if (sourceId == null) {
            helper.getConnection().getSupportedVersions(helper.getHandler(), mksId, callback, errorCallback);
        } else {
            helper.getConnection().getSupportedVersions(helper.getHandler(), sourceId, callback, errorCallback);
        }
    }
}
