/*
 * Changes a key's PIN by running session start, initialize, authenticate, a check of the current
 * PIN and the change to the new PIN, each step starting only after the previous one succeeds. Any
 * failure after the session starts, including a wrong current PIN, closes the session and then
 * fails. There is no temporary-PIN check and no wrong-PIN handler. The outcome goes to the
 * Listener through the listener handler and to Tracker with firmware version, pairing mode and
 * duration.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * BLE Change PIN operation.
 */
public class BleCliqKeyChangePinOperation extends BleCliqKeyPinOperation<BleCliqKeyChangePinError> {

    private final Logger log = new Logger(this, "BleCliqKeyChangePinOper");

    private final Listener listener;
    private final PinCode currentPin;
    private final PinCode newPin;

    public BleCliqKeyChangePinOperation(
            Context context,
            BleCliqKeyConnection connection,
            PinCode currentPin,
            PinCode newPin,
            Listener listener
    ) {
        super(context, connection);
        this.currentPin = currentPin;
        this.newPin = newPin;
        this.listener = listener;
    }

    @Override
    protected void innerStart() {
        log.info("Starting PIN change...");
        super.innerStart();
        // The current PIN is verified by createPinStep before createPinChangeStep sends the new
        // one, so the change runs only on an authenticated session whose PIN has been accepted.
        createSessionStartStep()
                .onSuccess(
                        createInitializeStep()
                                .onSuccess(
                                        createAuthenticateStep()
                                                .onSuccess(
                                                        createPinStep(currentPin)
                                                                .onSuccess(
                                                                        createPinChangeStep(newPin)
                                                                                .onSuccess(createCloseStep())
                                                                                .onFailure(createCloseThenFailStep())
                                                                )
                                                                .onFailure(createCloseThenFailStep())
                                                )
                                                .onFailure(createCloseThenFailStep())
                                )
                                .onFailure(createCloseThenFailStep())
                )
                .runAll(this::succeed, this::fail);
    }

    @Override
    protected void notifySuccess(final BleCliqKeyConnection connection) {
        // The success callback is posted to the listener handler; if the connection has no device,
        // tracking is skipped and a warning is logged.
        postToListenerHandler(() -> notifyChanged(connection));
        BleCliqKey device = connection.getDevice();
        if (device == null) {
            log.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyPinChangeSuccess(
                    device,
                    device.getBleFirmwareVersion(),
                    connection.getPairingMode().getDisplayName(),
                    getDurationMs()
            );
        }
    }

    @Override
    protected void notifyFailure(final BleCliqKeyConnection connection) {
        // Falls back to the shared unknown error when there is no helper or no stored error, so
        // onChangePinFailure is never given null.
        final BleCliqKeyChangePinError bleCliqKeyChangePinError = firstNonNull(
                getHelper() == null ? null : this.getError(),
                BleCliqKeyChangePinError.unknown);
        postToListenerHandler(() -> notifyChangeFailed(connection, bleCliqKeyChangePinError));
        BleCliqKey device = connection.getDevice();
        if (device == null) {
            log.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyPinChangeFailure(
                    device,
                    device.getBleFirmwareVersion(),
                    connection.getPairingMode().getDisplayName(),
                    bleCliqKeyChangePinError,
                    getDurationMs()
            );
        }
    }

    private void notifyChanged(BleCliqKeyConnection connection) {
        listener.onChangePinSuccess(connection);
    }

    private void notifyChangeFailed(
            final BleCliqKeyConnection connection,
            final BleCliqKeyChangePinError error
    ) {
        listener.onChangePinFailure(connection, error);
    }


    @Override
    public BleCliqKeyChangePinError getError() {
        // Copies the helper's pin error into a new change-PIN error, or returns null when none is
        // set. A helper must exist, because requireHelper is used.
        BleCliqKeyPinError bleCliqKeyPinError = (BleCliqKeyPinError) requireHelper().getError();
        return bleCliqKeyPinError == null ? null : new BleCliqKeyChangePinError(bleCliqKeyPinError);
    }

    private static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    public interface Listener {

        /**
         * This callback is triggered if an PIN change succeeds.
         */
        void onChangePinSuccess(BleCliqKeyConnection connection);

        /**
         * This callback is triggered if an PIN change fails.
         */
        void onChangePinFailure(
                BleCliqKeyConnection connection,
                BleCliqKeyChangePinError changeError
        );

    }
}
