/*
 * Runs PIN activation of a connected key as a chain of steps: session start, initialize,
 * authenticate, PIN entry, activation and close, each started only when the previous one succeeds.
 * A key whose status marks its PIN as temporary is refused at once with PIN_CHANGE_NEEDED.
 * Failures after the session starts run a close step before failing. A wrong PIN can instead go to
 * an optional handler, which receives this operation and its error. Results reach the Listener
 * through the listener handler, and each outcome is also reported to Tracker with firmware
 * version, pairing mode and duration.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.function.BiConsumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * BLE Pin activation operation.
 */
public class BleCliqKeyActivateOperation extends BleCliqKeyPinOperation<BleCliqKeyActivateError> {

    private final Logger log = new Logger(this, "BleCliqKeyActivateOpera");

    private final Listener listener;

    /**
     * Null when the public constructor is used; in that case a wrong PIN closes the session and
     * fails like any other error.
     */
    private final BiConsumer<BleCliqKeyActivateOperation, BleCliqKeyActivateError> wrongPinHandler;

    private final PinCode pin;

    public BleCliqKeyActivateOperation(
            Context context,
            BleCliqKeyConnection connection,
            PinCode pin,
            Listener listener
    ) {
        super(context, connection);
        this.pin = pin;
        this.listener = listener;
        this.wrongPinHandler = null;
    }

    BleCliqKeyActivateOperation(
            Context context,
            BleCliqKeyConnection connection,
            PinCode pin,
            Listener listener,
            BiConsumer<BleCliqKeyActivateOperation, BleCliqKeyActivateError> wrongPinHandler
    ) {
        super(context, connection);
        this.pin = pin;
        this.listener = listener;
        this.wrongPinHandler = wrongPinHandler;
    }

    /**
     * A null key or a null status counts as not temporary, so activation goes ahead.
     */
    private static boolean isTemporaryPin(BleCliqKey key) {
        if (key != null) {
            KeyStatus keyStatus = key.getKeyStatus();
            if (keyStatus != null) {
                return keyStatus.isPinTemporary();
            }
        }
        return false;
    }

    /**
     * Only a PIN_WRONG error with a handler set is handed over, and the handler then decides what
     * happens next; this method neither closes the session nor fails. Any other error, or a
     * missing handler, runs the close step and then fails whichever way the close ends.
     */
    private void handleWrongPin() {
        BleCliqKeyActivateError error = getError();
        if (error != null && error.getType() == BleCliqKeyPinError.Type.PIN_WRONG) {
            if (wrongPinHandler != null) {
                wrongPinHandler.accept(this, error);
                return;
            }
        }
        createCloseStep().runAll(this::fail, this::fail);
    }

    /**
     * Stops the helper's keep-alive before passing control to the given operation with
     * State.FAILED.
     */
    void handOverTo(BleCliqKeyOperation operation) {
        log.debug("handOverTo(" + operation + ")");
        requireHelper().stopKeepAlive();
        super.handOverTo(operation, BleCliqKeyOperation.State.FAILED);
    }

    @Override
    protected void innerStart() {
        log.info("Starting activation...");
        super.innerStart();
        BaseHelper helper = requireHelper();
        // This check runs before any step, so a key with a temporary PIN never opens a session.
        if (isTemporaryPin(helper.getKey())) {
            // The error is set before fail, so getError, and through it the listener, reports
            // PIN_CHANGE_NEEDED.
            helper.setError(
                    new BleCliqKeyPinError(BleCliqKeyPinError.Type.PIN_CHANGE_NEEDED)
            );
            fail();
            return;
        }
        // Each onSuccess nests the next step, so a failure at any level skips the steps below it.
        // runAll routes the overall end to succeed or fail.
        createSessionStartStep()
                .onSuccess(
                        createInitializeStep()
                                .onSuccess(
                                        createAuthenticateStep()
                                                .onSuccess(
                                                        createPinStep(pin)
                                                                .onSuccess(
                                                                        createActivateStep()
                                                                                .onSuccess(createCloseStep())
                                                                                .onFailure(createCloseThenFailStep())
                                                                )
                                                                .onFailure(this::handleWrongPin)
                                                )
                                                .onFailure(createCloseThenFailStep())
                                )
                                .onFailure(createCloseThenFailStep())
                )
                .runAll(this::succeed, this::fail);
    }

    @Override
    public BleCliqKeyActivateError getError() {
        // Copies the helper's stored error into a new activation error, or returns null when none
        // is set. requireHelper is used here, so callers that may have no helper check getHelper
        // first, as notifyFailure does.
        BleCliqKeyPinError bleCliqKeyPinError = (BleCliqKeyPinError) requireHelper().getError();
        return bleCliqKeyPinError == null ? null : new BleCliqKeyActivateError(bleCliqKeyPinError);
    }

    @Override
    protected void notifySuccess(final BleCliqKeyConnection connection) {
        // The listener call is posted through postToListenerHandler, while tracking runs right
        // away; a null device skips only the tracking.
        postToListenerHandler(() -> notifyActivated(connection));
        BleCliqKey device = connection.getDevice();
        if (device == null) {
            log.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyActivationSuccess(
                    device,
                    device.getBleFirmwareVersion(),
                    connection.getPairingMode().getDisplayName(),
                    getDurationMs()
            );
        }
    }

    @Override
    protected void notifyFailure(final BleCliqKeyConnection connection) {
        // With no helper or no stored error, the shared unknown error is used, so
        // onActivationFailure is never given null.
        final BleCliqKeyActivateError bleCliqKeyActivateError = firstNonNull(
                getHelper() == null ? null : this.getError(),
                BleCliqKeyActivateError.unknown);
        postToListenerHandler(() -> notifyActivationFailed(connection, bleCliqKeyActivateError));
        BleCliqKey device = connection.getDevice();
        if (device == null) {
            log.warning("Could not track event as device is null.");
        } else {
            Tracker.trackBleKeyActivationFailure(
                    device,
                    device.getBleFirmwareVersion(),
                    connection.getPairingMode().getDisplayName(),
                    bleCliqKeyActivateError,
                    getDurationMs()
            );
        }
    }

    private void notifyActivated(BleCliqKeyConnection connection) {
        listener.onActivationSuccess(connection);
    }

    private void notifyActivationFailed(
            final BleCliqKeyConnection connection,
            final BleCliqKeyActivateError error
    ) {
        listener.onActivationFailure(connection, error);
    }

    private static <T> T firstNonNull(T a, T b) {
        return a != null ? a : b;
    }

    public interface Listener {

        /**
         * This callback is triggered if an activation succeeds.
         */
        void onActivationSuccess(BleCliqKeyConnection connection);

        /**
         * This callback is triggered if an activation fails.
         */
        void onActivationFailure(
                BleCliqKeyConnection connection,
                BleCliqKeyActivateError activateError
        );

    }
}
