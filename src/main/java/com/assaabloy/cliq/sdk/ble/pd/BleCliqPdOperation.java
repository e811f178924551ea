/*
 * Base for one-shot work run over a PD connection. execute claims the connection, marks the
 * operation STARTED, and watches for Bluetooth being turned off and for disconnection. It then
 * posts innerStart to the connection's handler. Subclasses end with succeed or fail; the first of
 * these to run records the end time and final state, releases the connection and notifies, and
 * later calls only unregister the connection listener again. State and the listener handler go
 * through a ReadWriteSynchronizer.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.BleStateReceiver;
import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public abstract class BleCliqPdOperation {

    private final Logger logger = new Logger(this, "BleCliqPdOperation");
    /** Fails the operation when the connection is lost */
    private final BleCliqPdConnection.Listener connectionListener = new BleCliqPdConnection.Listener() {
        @Override
        public void onChanged(BleCliqPdConnection connection) {
            if (connection.getState() == BleCliqConnectionState.DISCONNECTED) {
                // Records the subclass-specific disconnect error before failing, so notifyFailure
                // can report it.
                setErrorDisconnected();
                fail();
            }
        }
    };
    /** Is used for executing BLE and ASIC read/write commands */
    private final BleCliqPdConnection connection;
    /** Is the handler of the connection, on which the operation runs */
    private final Handler mainHandler;
    /**
     * Queue and factories are fetched once at construction and shared with every BaseHelper.
     */
    private final BleCliqCommunicationQueue communicationQueue;
    private final CliqAsicCommandFactory asicCommandFactory;
    private final CliqBleCommandFactory bleCommandFactory;
    /** Fails the operation when Bluetooth is turned off */
    private final BluetoothStateWatcher stateReceiver;
    private final Context context;
    /** Timestamps used for the duration of the operation */
    private long startTimeMs = 0;
    private long endTimeMs = 0;

    /**
     * Written only under the synchronizer's write lock and read under its read lock.
     */
    private State state = State.PENDING;
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    /**
     * Defaults to the connection handler; setListenerHandler can redirect postToListenerHandler to
     * another handler.
     */
    private Handler listenerHandler;

    protected BleCliqPdOperation(Context context, BleCliqPdConnection connection) {
        this.connection = connection;
        mainHandler = this.connection.getHandler();
        listenerHandler = this.connection.getHandler();
        communicationQueue = this.connection.getCommunicationQueue();
        asicCommandFactory = this.connection.getAsicCommandFactory();
        bleCommandFactory = this.connection.getBleCommandFactory();

        stateReceiver = new BluetoothStateWatcher(this);
        this.context = context;

    }

    /**
     * Initiates the running of the operation.
     *
     * @return true on running, false if the connection does not allow the operation to run
     */
    public boolean execute() {
        // A refused claim leaves the operation PENDING, so execute can be tried again later.
        if (!connection.setOperationIsRunning()) {
            return false;
        }

        // markStarted throws if the operation already ran; the claim made above is released before
        // rethrowing, so the connection is not left busy.
        try {
            synchronizer.performWrite(this::markStarted);
        } catch (IllegalStateException e) {
            connection.setOperationIsDone();
            throw e;
        }
        // The watcher and connection listener are set up before the state check below, so a
        // disconnect is caught either there or by the listener.
        stateReceiver.register(context);

        connection.registerBlockingListener(connectionListener);

        // An already closed link fails at once without posting innerStart, and fail still
        // unregisters the watchers just set up.
        if (connection.getState() == BleCliqConnectionState.DISCONNECTED) {
            // the connection is already closed
            setErrorDisconnected();
            fail();
        } else {
            // innerStart runs later on the connection's handler, not on the caller's thread.
            mainHandler.post(this::innerStart);
        }

        return true;
    }

    /**
     * Runs on the connection handler and has to end in succeed or fail, or the connection stays
     * claimed.
     */
    protected abstract void innerStart();

    protected void fail() {
        // Unregistering comes first, so even a repeated call removes the connection listener.
        connection.unregisterBlockingListener(connectionListener);
        synchronizer.beginWrite();
        try {
            // Only the first succeed or fail counts; for example, a disconnect after success
            // leaves the state SUCCEEDED and skips the notification below.
            if (isFinished()) {
                return;
            }
            endTimeMs = System.currentTimeMillis();
            state = State.FAILED;
        } finally {
            synchronizer.endWrite();
        }

        // Cleanup and notification run after the write lock is released, so listener code never
        // runs under it.
        stateReceiver.unregister();
        connection.setOperationIsDone();
        notifyFailure(connection);
    }

    public abstract class BaseHelper<E> {

        /**
         * Set through setError; BleCliqPdOperationStep keeps only the first error reported.
         */
        private E error;

        protected BaseHelper() {}

        public void enqueueAsicCommand(CliqAsicCommand cmd, Consumer<CliqAsicResponse> onResponse, Runnable onError) {
            communicationQueue.enqueueAsicCommand(cmd, onResponse, onError);
        }

        public void enqueueBleCommand(CliqBleCommand cmd, Consumer<CliqBleResponse> onResponse, Runnable onError) {
            communicationQueue.enqueueBleCommand(cmd, onResponse, onError);
        }

        public CliqAsicCommandFactory getAsicCommandFactory() {
            return asicCommandFactory;
        }

        public CliqBleCommandFactory getBleCommandFactory() {
            return bleCommandFactory;
        }

        public E getError() {
            return error;
        }

        public Handler getHandler() {
            return mainHandler;
        }

        /**
         * Returns null when the connection has no device yet, instead of throwing.
         */
        public CliqKey getKey() {
            CliqPd pd = getPd();
            return pd == null ? null : pd.getKey();
        }

        public BleCliqPd getPd() {
            return connection.getDevice();
        }

        /**
         * Steps use this to stop running once the operation has succeeded or failed.
         */
        public boolean isDone() {
            return BleCliqPdOperation.this.isFinished();
        }

        public void setError(E error) {
            this.error = error;
        }

        public void setPd(BleCliqPd pd) {
            connection.setDevice(pd);
        }
    }

    /**
     * Meaningful only once the operation is finished; for example, a start at 1000 ms and an end
     * at 1450 ms give 450.
     */
    protected long getDurationMs() {
        return endTimeMs - startTimeMs;
    }

    protected abstract void notifyFailure(BleCliqPdConnection conn);

    protected abstract void notifySuccess(BleCliqPdConnection conn);

    protected void postToListenerHandler(Runnable action) {
        getListenerHandler().post(action);
    }

    public State getState() {
        return synchronizer.performRead(this::readState);
    }

    public void setListenerHandler(Handler handler) {
        synchronizer.performWrite(() -> storeListenerHandler(handler));
    }

    protected abstract void setErrorDisconnected();

    /**
     * Mirrors fail with the same first-wins guard and cleanup order, but records SUCCEEDED and
     * calls notifySuccess.
     */
    protected void succeed() {
        connection.unregisterBlockingListener(connectionListener);
        synchronizer.beginWrite();
        try {
            if (isFinished()) {
                return;
            }
            endTimeMs = System.currentTimeMillis();
            state = State.SUCCEEDED;
        } finally {
            synchronizer.endWrite();
        }

        stateReceiver.unregister();
        connection.setOperationIsDone();
        notifySuccess(connection);
    }

    private Handler getListenerHandler() {
        return synchronizer.performRead(this::readListenerHandler);
    }

    private boolean isFinished() {
        State state = getState();
        return state == State.SUCCEEDED || state == State.FAILED;
    }

    private void markStarted() {
        // Guards against double execution: only a PENDING operation may start.
        if (state != State.PENDING) {
            throw new IllegalStateException("Trying to start same operation twice.");
        }

        startTimeMs = System.currentTimeMillis();
        state = State.STARTED;
    }

    private Handler readListenerHandler() {
        return listenerHandler;
    }

    private State readState() {
        return state;
    }

    private Handler storeListenerHandler(Handler handler) {
        return this.listenerHandler = handler;
    }

    private class BluetoothStateWatcher extends BleStateReceiver {
        private final BleCliqPdOperation operation;

        BluetoothStateWatcher(BleCliqPdOperation operation) {
            this.operation = operation;
        }

        @Override
        protected void onBleDisabled() {
            logger.warning("Bluetooth turned off. Failing operation...");
            operation.fail();
        }

        /**
         * Does nothing, so turning Bluetooth back on does not restart a failed operation.
         */
        @Override
        protected void onBleEnabled() {
        }
    }

    /**
     * PENDING until execute, STARTED while running, then exactly one of SUCCEEDED or FAILED.
     */
    public enum State {
        PENDING,
        STARTED,
        SUCCEEDED,
        FAILED
    }
}
