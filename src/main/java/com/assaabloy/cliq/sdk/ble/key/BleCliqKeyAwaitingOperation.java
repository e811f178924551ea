package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpenOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpenOperation;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Keeps the key alive after the key is found, for up to 30 s, until the next operation takes over
 * or abort is called.
 */
public class BleCliqKeyAwaitingOperation extends BleCliqKeyOperation {

    private final Logger logger2 = new Logger(this, "BleCliqKeyAwaitingOpera");
    private final BaseHelper<?> helper;
    private final Handler handler2;

    /**
     * One Runnable instance is held so that removeCallbacks can find the exact callback that was
     * posted.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    public BleCliqKeyAwaitingOperation(Context context, BleCliqKeyConnection connection) {
        super(context, connection);
        this.helper = new BaseHelper<>();
        this.handler2 = helper.getHandler();
    }

    public void abort(Class<? extends BleCliqKeyOperation> operationClass,
                      Version firmwareVersion) {
        logger2.debug("abort()");
        // The timer and keep-alive stop before fail(). An abort response is sent only for the
        // three listed operation classes and only when the firmware version supports it.
        // operationClass must be non-null.
        cancelTimeout();
        stopKeepAlive2();
        fail();
        if (operationClass.equals(BleCliqKeyActivateOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger2.info("Sending abort response for Activate.");
            // Posted to the helper's handler, so the enqueue runs on that handler's thread and not
            // the caller's.
            handler2.post(communicationQueue::enqueueAbortActivate);
        } else if (operationClass.equals(BleCliqKeyActivateOnlineOpenOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger2.info("Sending abort response for Activate + Online Open.");
            handler2.post(communicationQueue::enqueueAbortActivateOnlineOpen);
        } else if (operationClass.equals(BleCliqKeyOnlineOpenOperation.class)
                && FirmwareVersionChecks.isVersionSupported(firmwareVersion)) {
            logger2.info("Sending abort response for Online Open.");
            handler2.post(communicationQueue::enqueueAbortOnlineOpen);
        }
    }

    public void handOverTo(BleCliqKeyOperation nextOperation) {
        logger2.debug("handOverTo(" + nextOperation + ")");
        cancelTimeout();
        stopKeepAlive2();
        // Handing over counts as success for this waiting step.
        super.handOverTo(nextOperation, State.SUCCEEDED);
    }

    @Override
    protected void innerStart() {
        final BleCliqKey key = helper.getKey();
        // With no key there is nothing to keep alive, so the operation fails at once and no
        // timeout is scheduled.
        if (key == null) {
            fail();
        } else {
            startKeepAlive2(key);
            scheduleTimeout();
        }
    }

    /**
     * Empty so this waiting step reports neither success nor failure to listeners.
     */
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

    private void startKeepAlive2(BleCliqKey key) {
        helper.startKeepAlive(key);
    }

    /**
     * Only stops the keep-alive. The operation does not fail or end here.
     */
    private void onTimeout() {
        stopKeepAlive2();
    }

    private void scheduleTimeout() {
        // 30_000 ms is 30 s.
        final long duration = 30_000;
        handler2.postDelayed(timeoutRunnable, duration);
    }

    private void stopKeepAlive2() {
        helper.stopKeepAlive();
    }

    private void cancelTimeout() {
        handler2.removeCallbacks(timeoutRunnable);
    }
}
