/*
 * Runs a key update as a chain of steps: license check, server reachability check, opening a BLE
 * session on the key, exchanging programming commands between server and key, reading the
 * refreshed key status, and closing the session. innerStart creates the UpdateHelper that every
 * step shares. It carries the package name, the remote-programming connection, the optional
 * override URL and the recorded error, so getError and the URL getters only work after start. The
 * chain's outcome drives notifySuccess or notifyFailure, which post the result to the listener and
 * then send a tracking event.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnection;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnectionFactory;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class BleCliqKeyUpdateOperation
        extends BleCliqKeyOperation {

    public interface Listener {
        void onUpdateSuccess(BleCliqKeyConnection peripheral);
        void onUpdateFailure(BleCliqKeyConnection peripheral, BleCliqKeyUpdateError error);
    }

    private final Context context;
    /**
     * Override URL for the programming server. It is null when the three-argument constructor is
     * used, and then the connection's own URL applies.
     */
    private final String updateUrl;
    private final Listener listener;
    private final Logger logger = new Logger(this, "BleCliqKeyUpdateOperati");

    private UpdateHelper helper;

    public BleCliqKeyUpdateOperation(Context context,
                                     BleCliqKeyConnection connection,
                                     Listener listener) {
        super(context, connection);
        this.context = context;
        this.updateUrl = null;
        this.listener = listener;
    }

    public BleCliqKeyUpdateOperation(Context context,
                                     BleCliqKeyConnection connection,
                                     String updateUrl,
                                     Listener listener) {
        super(context, connection);
        this.context = context;
        this.updateUrl = updateUrl;
        this.listener = listener;
    }

    /**
     * Example: firstNonNull(null, unknownError) returns unknownError, while a recorded error is
     * returned unchanged.
     */
    private static <T> T firstNonNull(T value, T replacement) {
        if (value != null) {
            return value;
        }
        return replacement;
    }

    private Step createCloseBleSessionStep() {
        return new CloseBleSessionStep(getHelper());
    }

    private String getUpdateUrl() {
        return getHelper().getRpConnection().getUrl();
    }

    private Step createOpenBleSessionStep() {
        return new OpenBleSessionStep(getHelper());
    }

    private Step createReadKeyStatusStep() {
        return new ReadKeyStatusStep(new TimeUtil(), getHelper());
    }

    private Step createRemoteProgrammingStep() {
        return new RemoteProgrammingStep(getHelper());
    }

    /**
     * Throws until innerStart has run, so the step factories, getError and getUpdateUrl must not
     * be called before the operation starts.
     */
    private UpdateHelper getHelper() {
        if (helper == null) {
            throw new IllegalStateException("Trying to get operation helper before operation started.");
        }
        return helper;
    }

    private Step createTestUrlStep() {
        return new TestUrlStep(getHelper());
    }

    private Step createValidateLicenseStep() {
        return new ValidateLicenseStep(getHelper());
    }

    public BleCliqKeyUpdateError getError() {
        return getHelper().getError();
    }

    @Override
    protected void innerStart() {
        logger.info("Starting update...");
        // A fresh helper and connection are built on each start, replacing any helper from an
        // earlier start. In the chain below, each step is attached to the success of the one
        // before. The failure branches of programming and status reading close the session before
        // calling fail.
        helper = new UpdateHelper(context.getApplicationContext().getPackageName(),
                RpConnectionFactory.create(context));
        // Once the session is open, it is closed again whether programming succeeds or fails
        createValidateLicenseStep()
                .onSuccess(createTestUrlStep()
                        .onSuccess(createOpenBleSessionStep()
                                .onSuccess(createRemoteProgrammingStep()
                                        .onSuccess(createReadKeyStatusStep()
                                                .onSuccess(createCloseBleSessionStep())
                                                .onFailure(createCloseBleSessionStep()
                                                        .onSuccess(this::fail)))
                                        .onFailure(createCloseBleSessionStep()
                                                .onSuccess(this::fail)))))
                .runAll(this::succeed, this::fail);
    }

    @Override
    protected void notifyFailure(BleCliqKeyConnection peripheral) {
        // helper is null when the operation fails before innerStart ran. In that case, or when no
        // step recorded an error, the shared unknownError is reported.
        BleCliqKeyUpdateError error = firstNonNull(helper == null ? null : getError(), BleCliqKeyUpdateError.unknownError);
        // The listener is notified before tracking, so it still gets the result when the device is
        // null and tracking is skipped.
        postToListenerHandler(() -> dispatchFailure(peripheral, error));

        BleCliqKey key = peripheral.getDevice();
        if (key == null) {
            logger.warning("Could not track event as device is null.");
            return;
        }

        // Tracking reports whether an override URL was used and which URL applied. Without a
        // helper, a fresh connection from the factory supplies the default URL.
        boolean overrideUrl = updateUrl != null;
        Tracker.trackBleKeyUpdateFailure(key,
                key.getBleFirmwareVersion(),
                peripheral.getPairingMode().getDisplayName(),
                overrideUrl,
                overrideUrl ? updateUrl : (helper == null ? RpConnectionFactory.create(context).getUrl() : getUpdateUrl()),
                error,
                getDurationMs());
    }

    @Override
    protected void notifySuccess(BleCliqKeyConnection peripheral) {
        postToListenerHandler(() -> dispatchSuccess(peripheral));
        BleCliqKey key = peripheral.getDevice();
        if (key == null) {
            logger.warning("Could not track event as device is null.");
            return;
        }
        boolean overrideUrl = updateUrl != null;
        // getUpdateUrl here needs the helper created in innerStart.
        Tracker.trackBleKeyUpdateSuccess(key,
                key.getBleFirmwareVersion(),
                peripheral.getPairingMode().getDisplayName(),
                overrideUrl,
                overrideUrl ? updateUrl : getUpdateUrl(),
                getDurationMs());
    }

    @Override
    protected void setErrorDisconnected() {
        // Records the disconnect on the helper, so a later getError returns BLE_DISCONNECTED.
        getHelper().setError(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.BLE_DISCONNECTED));
    }

    private void dispatchSuccess(BleCliqKeyConnection peripheral) {
        listener.onUpdateSuccess(peripheral);
    }

    private void dispatchFailure(BleCliqKeyConnection peripheral, BleCliqKeyUpdateError error) {
        listener.onUpdateFailure(peripheral, error);
    }

    /**
     * State shared by all steps of one run. The steps also rely on the inherited members for key
     * access, command queueing, keep-alive and error recording.
     */
    class UpdateHelper
            extends BaseHelper<BleCliqKeyUpdateError> {

        private final String packageName;
        private final RpConnection rpConnection;

        UpdateHelper(String packageName, RpConnection rpConnection) {
            super();
            this.rpConnection = rpConnection;
            this.packageName = packageName;
        }

        /**
         * Used by ValidateLicenseStep to check the app's license against the key's MKS id.
         */
        String getPackageName() {
            return packageName;
        }

        // Explicitly given update URL, or null to use the connection's own
        String getUpdateUrl() {
            return updateUrl;
        }

        RpConnection getRpConnection() {
            return rpConnection;
        }

    }

}
