/*
 * Runs an Online Open for one key connection as a chain of steps sharing an OnlineOpenHelper: a
 * license check, a supported-versions step, opening a BLE session, remote programming, reading the
 * key status and closing the session. Separately, the key's own ONLINE_OPEN response arrives
 * through onResponse. The operation succeeds only once the chain has finished and that response is
 * EXECUTED, in either order. A failing step, a non-executed response or a disconnect fails it.
 * Results are posted to the Listener through the listener handler and also reported to the
 * Tracker.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnection;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnectionFactory;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * The operation performing Online Opening of a CLIQ Connect Key that requested it. It is created by
 * {@link BleCliqKeyOnlineOpen.Request#proceed()} or {@link BleCliqKeyOnlineOpen.Request#proceed(String)}.
 * <p>
 * The operation succeeds when its step chain has finished and the key has answered the Online Open
 * request as executed.
 */
public class BleCliqKeyOnlineOpenOperation extends BleCliqKeyOperation {
    public interface Listener {
        /**
         * Called when an Online Open operation succeeded.
         *
         * @param connection A {@link BleCliqKeyConnection} to the key or CCK that was Online Opened.
         */
        void onOnlineOpenSuccess(BleCliqKeyConnection connection);

        /**
         * Called when an Online Open operation failed.
         *
         * @param connection A {@link BleCliqKeyConnection} to the key or CCK that was the subject of the
         *                   Online Open operation.
         * @param error The reason for the failure.
         */
        void onOnlineOpenFailure(BleCliqKeyConnection connection, BleCliqKeyOnlineOpenError error);
    }

    /**
     * Per-run state handed to every step. It gives the steps the package name, the
     * remote-programming connection and the remote URL passed to proceed(String), which is null
     * after proceed().
     */
    class OnlineOpenHelper extends BaseHelper<BleCliqKeyOnlineOpenError> {
        private final RpConnection rpConnection;
        private final String packageName;

        OnlineOpenHelper(String packageName, RpConnection rpConnection) {
            this.rpConnection = rpConnection;
            this.packageName = packageName;
        }

        String getPackageName() {
            return this.packageName;
        }

        private String getConnectionUrl() {
            return getRpConnection().getUrl();
        }

        RpConnection getRpConnection() {
            return rpConnection;
        }

        String getRemoteUrl() {
            return BleCliqKeyOnlineOpenOperation.this.remoteUrl;
        }
    }
    private final Logger logger = new Logger(this, "BleCliqKeyOnlineOpenOpe");
    private final Context context;
    private final Listener listener;
    private final String remoteUrl;
    /**
     * Null until innerStart, so any call to getHelper before start throws.
     */
    private OnlineOpenHelper helper;
    private boolean chainDone = false;
    private boolean responseExecuted = false;

    BleCliqKeyOnlineOpenOperation(Context context, BleCliqKeyConnection keyConnection, String remoteUrl, Listener listener) {
        super(context, keyConnection);
        this.context = context;
        this.remoteUrl = remoteUrl;
        this.listener = listener;
    }

    BleCliqKeyOnlineOpenOperation(Context context, BleCliqKeyConnection keyConnection, Listener listener) {
        super(context, keyConnection);
        this.context = context;
        this.remoteUrl = null;
        this.listener = listener;
    }

    private Step createProcessStep() {
        return new CloseBleSessionStep(getHelper());
    }

    /**
     * Called from both completion paths. Whichever of the chain end and the EXECUTED response
     * comes last triggers success; the first one only sets its flag.
     */
    private void succeedIfReady() {
        if(this.chainDone && this.responseExecuted) {
            this.succeed();
        }
    }

    // Closes the session and then fails the operation
    private Step createRetryStep() {
        return this.createProcessStep().onSuccess(this::fail);
    }

    private void markChainDone() {
        this.chainDone = true;
        this.succeedIfReady();
    }

    /**
     * Runs the base failure handling that setOperationDoneAndNotifyFailure deferred.
     */
    private void finishAfterDelay() {
        super.setOperationDoneAndNotifyFailure();
    }

    /**
     * The nesting gives the order: license check, supported versions, open session, remote
     * programming, key status, close session. Only the remote-programming and key-status steps get
     * a failure branch (createRetryStep), so a failure after the session is open still closes it
     * before failing. Each create call builds fresh step objects, so the two branches don't share
     * one.
     */
    private Step createPipeline() {
        return this.createLoadStep().onSuccess(
                this.createRequestStep().onSuccess(
                        this.createOpenSessionStep().onSuccess(
                                this.createValidateStep().onSuccess(
                                        this.createTimeStep()
                                        .onSuccess(this.createProcessStep())
                                        .onFailure(this.createRetryStep()))
                                .onFailure(this.createRetryStep()))
                ));
    }

    private Step createOpenSessionStep() {
        return new OpenBleSessionStep(getHelper());
    }

    private Step createTimeStep() {
        return new ReadKeyStatusStep(new TimeUtil(), this.getHelper());
    }

    private Step createValidateStep() {
        return new RemoteProgrammingStep(getHelper());
    }

    private Step createRequestStep() {
        return new SupportedVersionsStep(getHelper());
    }

    private Step createLoadStep() {
        return new LicenseCheckStep(getHelper());
    }

    /**
     * Called by the message receiver for the key's ONLINE_OPEN response. Handling is posted to the
     * helper's handler, and getHelper throws if the operation has not started.
     */
    void onResponse(CliqBleResponse response) {
        this.getHelper().getHandler().post(() -> this.handleResponse(response));
    }

    /**
     * This will return a BleCliqKeyOnlineOpenError if the operation was stopped with an error. Otherwise,
     * it'll return null. Can be queried upon a failed operation.
     *
     * @return The {@link BleCliqKeyOnlineOpenError} explaining the error.
     */
    public BleCliqKeyOnlineOpenError getError() {
        return this.getHelper().getError();
    }

    @Override
    protected void innerStart() {
        this.logger.info("Starting Online Open...");

        // The helper is built here rather than in the constructor, so it exists only once the
        // operation runs.
        this.helper = new OnlineOpenHelper(this.context.getApplicationContext().getPackageName(), RpConnectionFactory.create(this.context));

        // Chain success only marks the chain done; the operation still waits for an EXECUTED
        // response before it succeeds.
        this.createPipeline().runAll(this::markChainDone, this::fail);
    }

    @Override
    protected void notifyFailure(BleCliqKeyConnection connection) {
        // A failure before start leaves helper null, which skips getError since that call would
        // throw. A failure with no recorded error is reported as UNKNOWN_ERROR.
        BleCliqKeyOnlineOpenError error = firstNonNull(this.helper == null ? null : getError(), BleCliqKeyOnlineOpenError.UNKNOWN_ERROR);

        this.postToListenerHandler(() -> this.notifyListenerFailure(connection, error));

        BleCliqKey device = connection.getDevice();

        if (device == null) {
            this.logger.warning("Could not track event as device is null.");
        } else {
            boolean isRemote = remoteUrl != null;
            // The tracked URL is the remote URL after proceed(String); otherwise it is the RP
            // connection URL, or null if no helper was ever created.
            Tracker.trackBleKeyOnlineOpenFailure(device, device.getBleFirmwareVersion(), connection.getPairingMode().getDisplayName(), isRemote, isRemote ? remoteUrl : (this.helper == null ? null : this.helper.getConnectionUrl()), error, this.getDurationMs());
        }
    }

    @Override
    protected void notifySuccess(BleCliqKeyConnection connection) {
        this.postToListenerHandler(() -> this.notifyListenerSuccess(connection));

        BleCliqKey device = connection.getDevice();

        if (device == null) {
            this.logger.warning("Could not track event as device is null.");
        } else {
            boolean isRemote = remoteUrl != null;
            // Helper needs no null check here, because both success flags can only be set after
            // innerStart has created it.
            Tracker.trackBleKeyOnlineOpenSuccess(device, device.getBleFirmwareVersion(), connection.getPairingMode().getDisplayName(), isRemote, isRemote ? remoteUrl : this.helper.getConnectionUrl(), this.getDurationMs());
        }
    }

    OnlineOpenHelper getHelper() {
        if(this.helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }

        return this.helper;
    }

    @Override
    protected void setErrorDisconnected() {
        this.getHelper().setError(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.BLE_DISCONNECTED));
    }

    @Override
    protected void setOperationDoneAndNotifyFailure() {
        // Base failure handling is deferred by 300 ms on the helper's handler; this call throws if
        // made before the helper exists.
        this.getHelper().getHandler().postDelayed(this::finishAfterDelay, 300);
    }

    private void handleResponse(CliqBleResponse response) {
        if (response.getResponseCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            this.responseExecuted = true;
            this.succeedIfReady();
        } else {
            // Keeps an error already set by a step or a disconnect; the response code is recorded
            // as COMMAND_FAILED only when no error exists yet.
            if (getError() == null) {
                this.getHelper().setError(new BleCliqKeyOnlineOpenError(response.getResponseCode()));
            }

            this.fail();
        }
    }

    private void notifyListenerSuccess(BleCliqKeyConnection connection) {
        this.listener.onOnlineOpenSuccess(connection);
    }

    private void notifyListenerFailure(BleCliqKeyConnection connection, BleCliqKeyOnlineOpenError error) {
        this.listener.onOnlineOpenFailure(connection, error);
    }

    static private <T> T firstNonNull(T first, T second) {
        return first == null ? second : first;
    }
}
