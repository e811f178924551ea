/*
 * Checks that the backend answers a supported-versions query before the update goes on. It fails
 * with NO_KEY when the helper holds no key, otherwise sends the query and succeeds on any
 * discovery response without examining it. A backend error is logged and turned into a failed
 * step.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError.Type;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateOperation.UpdateHelper;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.remote.RpDiscoveryResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class SupportedVersionsStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

    private final Logger	logger	= new Logger(this, "RemoteProgrammingStep");

    SupportedVersionsStep(UpdateHelper helper) {
        super(helper);
    }

    private void onDiscoveryResponse(RpDiscoveryResponse response) {
        succeed();
    }

    @Override
    protected void run() {

        // Make sure key is present
        CliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqPdUpdateError(Type.NO_KEY));
            return;
        }

        // Send request & if success: then handle response, otherwise: fail it
        requestSupportedVersions( //
                key.getMksId(), //
                response -> onDiscoveryResponse(response), //
                error -> failWithBackendError(error));
    }

    /**
     * With no update source the query is made for the key's MKS id; when a source is set, the
     * source is sent instead and the MKS id is not used.
     */
    private void requestSupportedVersions(MksId mksId, Consumer<RpDiscoveryResponse> responseCallback, Consumer<BackendError> errorCallback) {
        String updateSource = helper.getUpdateSource();
        if (updateSource == null) {
            helper.getRpConnection().getSupportedVersions(helper.getHandler(), mksId, responseCallback, errorCallback);
        } else {
            helper.getRpConnection().getSupportedVersions(helper.getHandler(), updateSource, responseCallback, errorCallback);
        }
    }

    /**
     * Wraps the backend error itself in the update error, so its details travel with the failure.
     */
    private void failWithBackendError(BackendError error) {
        logger.warning("Backend error! " + error);
        fail(new BleCliqPdUpdateError(error));
    }

}
