/*
 * Deactivates a BLE key by chaining steps: open a session, request presence, authenticate,
 * deactivate, then close the session. A failure in any step after the session opens routes to a
 * close step that then fails the operation. runAll receives succeed and fail as the chain's final
 * outcomes. Success and failure are posted to the listener handler and tracked with the key, its
 * BLE firmware version, pairing mode and duration. Errors are rebuilt as deactivate errors from
 * the helper's pin error.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Represents an operation deactivating a BLE CLIQ key.
 */
public class BleCliqKeyDeactivateOperation extends BleCliqKeyPinOperation<BleCliqKeyDeactivateError> {

    private final Logger logger = new Logger(this, "BleCliqKeyDeactivateOpe");

    private final Listener listener;

    public BleCliqKeyDeactivateOperation(
            Context context, BleCliqKeyConnection connection, Listener listener) {
        super(context, connection);
        this.listener = listener;
    }

    @Override
    protected void innerStart() {
        logger.info("Starting deactivation...");
        // super.innerStart() creates the helper and session that every create...Step call below
        // reads, so it must run first.
        super.innerStart();
        createSessionStartStep()
                .onSuccess(
                        createInitializeStep()
                                .onSuccess(
                                        createAuthenticateStep()
                                                .onSuccess(createDeactivateStep().onSuccess(createCloseStep()).onFailure(createCloseThenFailStep()))
                                                .onFailure(createCloseThenFailStep())
                                )
                                .onFailure(createCloseThenFailStep())
                ).runAll(this::succeed, this::fail);
    }

    @Override
    protected void notifyFailure(BleCliqKeyConnection connection) {
        // With no helper, getError() is skipped because requireHelper would throw. With a helper
        // but no recorded error, getError() returns null. Both cases report
        // BleCliqKeyDeactivateError.unknown.
        BleCliqKeyDeactivateError error = firstNonNull(getHelper() == null ? null : getError(), BleCliqKeyDeactivateError.unknown);
        postToListenerHandler(() -> notifyListenerFailure(connection, error));
        // Tracking needs the device; without one only a warning is logged, while the listener
        // still receives the outcome.
        BleCliqKey bleCliqKey = connection.getDevice();
        if (bleCliqKey == null) {
            logger.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyDeactivationFailure(bleCliqKey, bleCliqKey.getBleFirmwareVersion(), connection.getPairingMode().getDisplayName(), error, getDurationMs());
        }
    }

    @Override
    protected void notifySuccess(BleCliqKeyConnection connection) {
        postToListenerHandler(() -> notifyListenerSuccess(connection));
        BleCliqKey bleCliqKey = connection.getDevice();
        if (bleCliqKey == null) {
            logger.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyDeactivationSuccess(bleCliqKey, bleCliqKey.getBleFirmwareVersion(), connection.getPairingMode().getDisplayName(), getDurationMs());
        }
    }

    @Override
    public BleCliqKeyDeactivateError getError() {
        BleCliqKeyPinError error = requireHelper().getError();
        // Null when no step recorded an error, which notifyFailure maps to unknown.
        return error == null ? null : new BleCliqKeyDeactivateError(error);
    }

    private void notifyListenerSuccess(BleCliqKeyConnection connection) {
        listener.onDeactivationSuccess(connection);
    }

    private void notifyListenerFailure(BleCliqKeyConnection connection, BleCliqKeyDeactivateError error) {
        listener.onDeactivationFailure(connection, error);
    }

    private static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    public interface Listener {
        void onDeactivationSuccess(BleCliqKeyConnection connection);

        void onDeactivationFailure(BleCliqKeyConnection connection, BleCliqKeyDeactivateError error);
    }
}
