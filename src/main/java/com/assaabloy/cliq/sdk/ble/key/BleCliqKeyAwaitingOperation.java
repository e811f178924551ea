/*
 * Runs the helper's keep-alive for a key while waiting for a follow-up operation, for at most 30
 * seconds. innerStart starts the keep-alive and schedules a timeout that stops it. handOverTo and
 * abort both cancel the timeout and the keep-alive before passing control on or failing. The
 * success and failure notifications are no-ops, so this operation reports no outcome on its own.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpenOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class BleCliqKeyAwaitingOperation extends BleCliqKeyOperation {

    private final Logger logger = new Logger(this, "BleCliqKeyAwaitingOpera");
    private final BaseHelper<?> helper;
    private final Handler handler;

    /**
     * Held in a field so that removeCallbacks receives the same instance postDelayed scheduled; a
     * fresh method reference would not match it.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    public BleCliqKeyAwaitingOperation(Context context, BleCliqKeyConnection connection) {
        super(context, connection);
        this.helper = new BaseHelper<>();
        this.handler = helper.getHandler();
    }

    /**
     * Stops the timer and the keep-alive and fails this operation. It then sends an abort for the
     * awaited operation only when that class is one of the three listed and the firmware version
     * passes the support check; otherwise nothing is sent.
     */
    public void abort(Class<? extends BleCliqKeyOperation> operationClass,
                      Version firmwareVersion) {
        logger.debug("abort()");
        cancelTimeout();
        stopKeepAlive();
        fail();
        if (operationClass.equals(BleCliqKeyActivateOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger.info("Sending abort response for Activate.");
            // Posted to the handler, so the enqueue runs on the handler's thread after fail has
            // returned.
            handler.post(communicationQueue::enqueueAbortActivate);
        } else if (operationClass.equals(BleCliqKeyActivateOnlineOpenOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger.info("Sending abort response for Activate + Online Open.");
            handler.post(communicationQueue::enqueueAbortActivateOnlineOpen);
        } else if (operationClass.equals(BleCliqKeyOnlineOpenOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger.info("Sending abort response for Online Open.");
            handler.post(communicationQueue::enqueueAbortOnlineOpen);
        }
    }

    public void handOverTo(BleCliqKeyOperation nextOperation) {
        logger.debug("handOverTo(" + nextOperation + ")");
        cancelTimeout();
        stopKeepAlive();
        // Ends this operation as SUCCEEDED while control passes to nextOperation.
        super.handOverTo(nextOperation, State.SUCCEEDED);
    }

    @Override
    protected void innerStart() {
        final BleCliqKey key = helper.getKey();
        // With no key there is nothing to keep alive, so the operation fails at once.
        if (key == null) {
            fail();
        } else {
            startKeepAlive(key);
            scheduleTimeout();
        }
    }

    @Override
    protected void notifyFailure(BleCliqKeyConnection connection) {
        // no-op
    }

    @Override
    protected void notifySuccess(BleCliqKeyConnection connection) {
        // no-op
    }

    @Override
    protected void setErrorDisconnected() {
        // no-op
    }

    private void startKeepAlive(BleCliqKey key) {
        helper.startKeepAlive(key);
    }

    private void onTimeout() {
        // On expiry only the keep-alive stops; the operation is neither failed nor completed here.
        stopKeepAlive();
    }

    private void scheduleTimeout() {
        // In milliseconds, so the wait lasts 30 seconds.
        final long duration = 30_000;
        handler.postDelayed(timeoutRunnable, duration);
    }

    private void stopKeepAlive() {
        helper.stopKeepAlive();
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }
}
