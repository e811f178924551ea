/*
 * Base class for one operation run against a CLIQ key over BLE. execute() claims the connection,
 * moves the state from PENDING to STARTED and posts the subclass's innerStart() to the connection
 * handler. The subclass then ends the operation with succeed() or fail(), or passes the running
 * connection to another operation with handOverTo(). State changes happen under a read-write lock.
 * Each ending unregisters the disconnect listener and the Bluetooth-off receiver and releases the
 * connection before notifying. The inner BaseHelper gives steps the queue, handler, key and one
 * recorded error, and runs a periodic keep-alive.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.BleStateReceiver;
import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.android.util.function.Function;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public abstract class BleCliqKeyOperation {

    /**
     * Non-static, so it reads the enclosing operation's connection, handler and queue directly;
     * its error slot holds one value of type E.
     */
    public class BaseHelper<E> {

        private E error;
        /**
         * Kept in a field so removeCallbacks matches the exact Runnable that postDelayed queued; a
         * new method reference would not be removed.
         */
        private final Runnable keepAliveRunnable = this::sendKeepAlive;

        protected BaseHelper() {
        }

        private void setKey(final BleCliqKey newKey) {
            logger.debug("Key set to " + newKey);
            connection.setDevice(newKey);
        }

        private boolean isKeepAliveRequired(final BleCliqKey key) {
            // True only when the key's BLE firmware is strictly newer than 2.0.4464; a key at
            // exactly 2.0.4464 gets no keep-alive.
            return KEEP_ALIVE_MIN_VERSION.compareTo(key.getBleFirmwareVersion()) < 0;
        }

        public void enqueueAsicCommand(final CliqAsicCommand command, final Consumer<CliqAsicResponse> onSuccess,
                                       final Runnable onFailure) {
            communicationQueue.enqueueAsicCommand(command, onSuccess, onFailure);
        }

        public CliqAsicCommandFactory getAsicCommandFactory() {
            return asicCommandFactory;
        }

        public E getError() {
            return error;
        }

        public Handler getHandler() {
            return handler;
        }

        public BleCliqKey getKey() {
            // Casts whatever device the connection holds; it may be null, which updateKey checks
            // for.
            return (BleCliqKey) connection.getDevice();
        }

        public MacAddress getMacAddress() {
            return connection.getMacAddress();
        }

        public boolean isDone() {
            return BleCliqKeyOperation.this.isFinished();
        }

        public void setError(final E error) {
            this.error = error;
        }

        public void startKeepAlive(final BleCliqKey key) {
            if (isKeepAliveRequired(key)) {
                // The first keep-alive goes out 4000 ms later; sendKeepAlive schedules each one
                // after that.
                handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS);
            }
        }

        public void stopKeepAlive() {
            handler.removeCallbacks(keepAliveRunnable);
        }

        /**
         * Applies the function to the current key and stores the result back on the connection;
         * with no key, the function is never called.
         */
        public void updateKey(final Function<BleCliqKey, BleCliqKey> updateFunction) {
            final BleCliqKey key = getKey();
            if (key == null) {
                logger.warning("Update key failed as key was null.");
            } else {
                setKey(updateFunction.apply(key));
            }
        }

        private void sendKeepAlive() {
            // Removing first leaves at most one pending callback, even if startKeepAlive ran
            // twice. Reposting only while the operation is unfinished stops the loop after success
            // or failure, even without stopKeepAlive().
            handler.removeCallbacks(keepAliveRunnable);
            if (!isDone()) {
                communicationQueue.enqueueKeepAlive();
                handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS);
            }
        }
    }

    /**
     * Fails its operation when Bluetooth is switched off; switching it on is ignored.
     */
    private class OperationBleStateReceiver extends BleStateReceiver {

        private final BleCliqKeyOperation operation;

        OperationBleStateReceiver(final BleCliqKeyOperation operation) {
            this.operation = operation;
        }

        @Override
        protected void onBleDisabled() {
            logger.warning("Bluetooth turned off. Failing operation...");
            // fail() leaves an already finished operation's state and notifications untouched.
            operation.fail();
        }

        @Override
        protected void onBleEnabled() {
            // Nothing to do.
        }
    }

    public enum State {
        PENDING,
        STARTED,
        SUCCEEDED,
        FAILED
    }

    private static final Version KEEP_ALIVE_MIN_VERSION = new Version(2, 0, 4464);
    private static final long KEEP_ALIVE_INTERVAL_MS = 4000L;

    private final Logger logger = new Logger(this, "BleCliqKeyOperation");
    private long startTimeMs = 0;
    private long endTimeMs = 0;
    private State state = State.PENDING;
    private final ReadWriteSynchronizer stateLock = new ReadWriteSynchronizer();
    /**
     * Registered while the operation runs, so a disconnect records the subclass's own error before
     * failing.
     */
    private final BleCliqKeyConnection.Listener disconnectListener = new BleCliqKeyConnection.Listener() {
        @Override
        public void onChanged(final BleCliqKeyConnection connection) {
            if (connection.getState() == BleCliqConnectionState.DISCONNECTED) {
                setErrorDisconnected();
                fail();
            }
        }
    };
    private final BleCliqKeyConnection connection;
    private final Handler handler;
    /**
     * Starts as the connection handler; setListenerHandler can replace it, and reads and writes go
     * through the lock.
     */
    private Handler listenerHandler;
    private final BleStateReceiver bleStateReceiver;
    protected final BleCliqCommunicationQueue communicationQueue;
    private final CliqAsicCommandFactory asicCommandFactory;

    protected BleCliqKeyOperation(final Context context, final BleCliqKeyConnection connection) {
        this.connection = connection;
        this.handler = connection.getHandler();
        this.listenerHandler = connection.getHandler();
        this.communicationQueue = connection.getCommunicationQueue();
        this.asicCommandFactory = connection.getAsicCommandFactory();
        this.bleStateReceiver = new OperationBleStateReceiver(this);
        // The receiver stays registered until the operation succeeds, fails, hands over or is
        // refused by execute().
        this.bleStateReceiver.register(context);
    }

    private void markStarted() {
        // execute() has just marked the connection running, so a finished operation releases it
        // again before throwing.
        if (state != State.PENDING) {
            if (isFinished()) {
                connection.setOperationIsDone();
            }
            throw new IllegalStateException("Trying to start same operation twice.");
        }
        startTimeMs = System.currentTimeMillis();
        state = State.STARTED;
    }

    private void startOperation() {
        stateLock.performWrite(this::markStarted);
        // The listener is registered before the state check, so a disconnect after the check still
        // fails the operation; an already disconnected connection fails at once without running
        // innerStart().
        connection.registerBlockingListener(disconnectListener);
        if (connection.getState() == BleCliqConnectionState.DISCONNECTED) {
            setErrorDisconnected();
            fail();
        } else {
            // innerStart() runs on the connection's handler thread, not on the caller's.
            handler.post(this::innerStart);
        }
    }

    public boolean execute() {
        // When the connection refuses the claim, the receiver registered in the constructor is
        // released, nothing starts and the state stays PENDING.
        if (!connection.setOperationIsRunning()) {
            bleStateReceiver.unregister();
            return false;
        }
        startOperation();
        return true;
    }

    protected void fail() {
        // Only the first transition to a finished state proceeds; later fail() or succeed() calls
        // return early. Notifying happens after the lock is released, so listener code does not
        // run while holding it.
        connection.unregisterBlockingListener(disconnectListener);
        stateLock.beginWrite();
        try {
            if (isFinished()) {
                return;
            }
            endTimeMs = System.currentTimeMillis();
            state = State.FAILED;
        } finally {
            stateLock.endWrite();
        }
        setOperationDoneAndNotifyFailure();
    }

    protected abstract void innerStart();

    protected abstract void notifyFailure(final BleCliqKeyConnection connection);

    protected abstract void notifySuccess(final BleCliqKeyConnection connection);

    protected abstract void setErrorDisconnected();

    /**
     * endTimeMs is set only by succeed() or fail(), so the value is meaningful only after one of
     * them has run.
     */
    protected long getDurationMs() {
        return endTimeMs - startTimeMs;
    }

    public State getState() {
        return stateLock.performRead(this::getStateUnlocked);
    }

    /**
     * This operation takes targetState and the target starts under this lock, without calling
     * execute(), so the connection stays claimed throughout. No success or failure is reported for
     * this operation.
     */
    protected void handOverTo(final BleCliqKeyOperation target, final State targetState) {
        connection.unregisterBlockingListener(disconnectListener);
        stateLock.performWrite(() -> handOver(targetState, target));
        bleStateReceiver.unregister();
    }

    protected void postToListenerHandler(final Runnable runnable) {
        // Reads the handler under the read lock so a concurrent setListenerHandler is seen
        // complete.
        getListenerHandlerSafely().post(runnable);
    }

    public void setListenerHandler(final Handler listenerHandler) {
        stateLock.performWrite(() -> setListenerHandlerUnlocked(listenerHandler));
    }

    protected void setOperationDoneAndNotifyFailure() {
        // Order matters: the receiver is released and the connection freed before notifyFailure,
        // so listeners see a free connection.
        bleStateReceiver.unregister();
        connection.setOperationIsDone();
        notifyFailure(connection);
    }

    protected void succeed() {
        connection.unregisterBlockingListener(disconnectListener);
        stateLock.beginWrite();
        try {
            if (isFinished()) {
                return;
            }
            endTimeMs = System.currentTimeMillis();
            state = State.SUCCEEDED;
        } finally {
            stateLock.endWrite();
        }
        bleStateReceiver.unregister();
        connection.setOperationIsDone();
        notifySuccess(connection);
    }

    private Handler getListenerHandlerSafely() {
        return stateLock.performRead(this::getListenerHandler);
    }

    private boolean isFinished() {
        // Goes through the read lock via getState().
        final State state = getState();
        return state == State.SUCCEEDED || state == State.FAILED;
    }

    private Handler getListenerHandler() {
        return listenerHandler;
    }

    private State getStateUnlocked() {
        return state;
    }

    private Handler setListenerHandlerUnlocked(final Handler listenerHandler) {
        this.listenerHandler = listenerHandler;
        return listenerHandler;
    }

    private void handOver(final State targetState, final BleCliqKeyOperation target) {
        // Only a running operation can hand over; for example, after fail() the state is FAILED
        // and this throws.
        if (state != State.STARTED) {
            throw new IllegalStateException(
                    String.format("Trying to hand over operation which is not running (state=%s).", state));
        }
        state = targetState;
        target.startOperation();
    }
}
