/*
 * Runs one unit of work on a PD connection as a one-shot state machine, moving from PENDING to
 * STARTED and then to SUCCEEDED or FAILED. execute claims the connection through
 * setOperationIsRunning, marks the start, watches for disconnection with a blocking listener and
 * posts innerStart to the connection handler. Subclasses finish with succeed or fail, which record
 * the end time, release the connection and call the notify hook. BaseHelper gives steps the
 * connection's queue, command factory, handler and device, plus an error slot of its own. State
 * and the listener handler are read and written under one read/write lock.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqPd;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.cliq.sdk.usb.communication.UsbCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionState;
import com.assaabloy.stg.android.util.function.Consumer;

/**
 * An operation to be performed on the Cliq Key connected via a Cliq Programming Device (PD).
 *
 * <p>
 * This class implements a state machine with four states; {@link State#SUCCEEDED},
 * {@link State#FAILED} and the intermediate states {@link State#STARTED} &
 * {@link State#PENDING}.
 */
public abstract class UsbCliqPdOperation
{
    public enum State
    {
        PENDING,
        STARTED,
        SUCCEEDED,
        FAILED
    }

    /**
     * As an inner class, each helper is tied to its enclosing operation and forwards calls to that
     * operation's connection resources.
     */
    public abstract class BaseHelper<E>
    {
        private E error;

        protected BaseHelper()
        {
        }

        public void enqueueAsicCommand(CliqAsicCommand command,
                                       Consumer<CliqAsicResponse> successCallback,
                                       Runnable failureCallback)
        {
            UsbCliqPdOperation.this.communicationQueue.enqueueAsicCommand(command, successCallback, failureCallback);
        }

        public CliqAsicCommandFactory getAsicCommandFactory()
        {
            return UsbCliqPdOperation.this.asicCommandFactory;
        }

        public E getError()
        {
            return this.error;
        }

        public Handler getHandler()
        {
            return UsbCliqPdOperation.this.startHandler;
        }

        public CliqKey getKey()
        {
            CliqPd pd = this.getPd();
            return pd == null ? null : pd.getKey();
        }

        /**
         * Reads the device from the connection on every call, so it is null while no device is
         * set, and getKey then returns null too.
         */
        public UsbCliqPd getPd()
        {
            return UsbCliqPdOperation.this.uiDevice.getDevice();
        }

        public boolean isDone()
        {
            return UsbCliqPdOperation.this.isDone();
        }

        public void setError(E error)
        {
            this.error = error;
        }

        /**
         * Writes to the shared connection, so anyone else reading that connection's device sees
         * the change.
         */
        public void setPd(UsbCliqPd pd)
        {
            UsbCliqPdOperation.this.uiDevice.setDevice(pd);
        }
    }

    private final UsbCliqPdConnection uiDevice;
    private final Handler startHandler;
    /**
     * Starts as the connection handler and can be replaced through setListenerHandler; only
     * postToListenerHandler uses it.
     */
    private Handler listenerHandler;

    private State state = State.PENDING;
    private long startTimeMs = 0L;
    private long endTimeMs = 0L;
    private final UsbCliqCommunicationQueue communicationQueue;
    private final CliqAsicCommandFactory asicCommandFactory;

    private final ReadWriteSynchronizer lock = new ReadWriteSynchronizer();

    private final UsbCliqPdConnection.Listener disconnectListener =
            new UsbCliqPdConnection.Listener()
            {
                @Override
                public void onChanged(UsbCliqPdConnection uiDevice)
                {
                    // Only the DISCONNECTED state ends the operation; other state changes are
                    // ignored.
                    if (uiDevice.getState() == UsbCliqConnectionState.DISCONNECTED)
                    {
                        UsbCliqPdOperation.this.setErrorDisconnected();
                        UsbCliqPdOperation.this.fail();
                    }
                }
            };

    /**
     * The handler, queue and command factory are read from the connection once, here, and kept for
     * the operation's lifetime.
     */
    protected UsbCliqPdOperation(UsbCliqPdConnection uiDevice)
    {
        this.uiDevice = uiDevice;
        this.startHandler = uiDevice.getHandler();
        this.listenerHandler = this.uiDevice.getHandler();
        this.communicationQueue = this.uiDevice.getCommunicationQueue();
        this.asicCommandFactory = this.uiDevice.getAsicCommandFactory();
    }

    public boolean execute()
    {
        // Returns false without changing state when the connection refuses the claim, so the
        // operation stays PENDING and can be executed later.
        if (!this.uiDevice.setOperationIsRunning())
        {
            return false;
        }

        // markStarted throws IllegalStateException if this operation was executed before; the
        // connection just claimed is released first.
        try
        {
            this.lock.performWrite(this::markStarted);
        }
        catch (IllegalStateException e)
        {
            this.uiDevice.setOperationIsDone();
            throw e;
        }

        // The listener is registered before the state check, so a disconnect after the check still
        // reaches fail, and one before it is caught by the check.
        this.uiDevice.registerBlockingListener(this.disconnectListener);

        if (this.uiDevice.getState() == UsbCliqConnectionState.DISCONNECTED)
        {
            this.setErrorDisconnected();
            this.fail();
        }
        else
        {
            // innerStart runs later on the handler thread, so execute returns true before any work
            // is done.
            this.startHandler.post(this::innerStart);
        }

        return true;
    }

    public State getState()
    {
        return this.lock.performRead(this::readState);
    }

    public void setListenerHandler(Handler listenerHandler)
    {
        this.lock.performWrite(() -> this.assignListenerHandler(listenerHandler));
    }

    protected void fail()
    {
        this.uiDevice.unregisterBlockingListener(this.disconnectListener);

        this.lock.beginWrite();
        try
        {
            // Whichever of fail or succeed comes first wins; any later call returns here without
            // releasing the connection or notifying again, though the listener is still
            // unregistered.
            if (this.isDone())
            {
                return;
            }

            this.endTimeMs = System.currentTimeMillis();
            this.state = State.FAILED;
        }
        finally
        {
            this.lock.endWrite();
        }

        // The connection is released before notifyFailure is called.
        this.uiDevice.setOperationIsDone();

        this.notifyFailure(this.uiDevice);
    }

    protected long getDurationMs()
    {
        // Meaningful once done: a start of 1000 and an end of 1250 give 250. While STARTED,
        // endTimeMs is still 0, so the result is negative.
        return this.endTimeMs - this.startTimeMs;
    }

    protected void postToListenerHandler(Runnable action)
    {
        this.getListenerHandler().post(action);
    }

    protected void succeed()
    {
        this.uiDevice.unregisterBlockingListener(this.disconnectListener);

        this.lock.beginWrite();
        try
        {
            if (this.isDone())
            {
                return;
            }

            this.endTimeMs = System.currentTimeMillis();
            this.state = State.SUCCEEDED;
        }
        finally
        {
            this.lock.endWrite();
        }

        this.uiDevice.setOperationIsDone();

        this.notifySuccess(this.uiDevice);
    }

    private Handler assignListenerHandler(Handler listenerHandler)
    {
        return this.listenerHandler = listenerHandler;
    }

    private Handler getListenerHandler()
    {
        return this.lock.performRead(this::readListenerHandler);
    }

    private boolean isDone()
    {
        State state = this.getState();
        return state == State.SUCCEEDED || state == State.FAILED;
    }

    private void markStarted()
    {
        // The start time is recorded only on the PENDING to STARTED change, so getDurationMs
        // measures from the first successful execute.
        if (this.state != State.PENDING)
        {
            throw new IllegalStateException("Trying to start same operation twice.");
        }

        this.startTimeMs = System.currentTimeMillis();
        this.state = State.STARTED;
    }

    private Handler readListenerHandler()
    {
        return this.listenerHandler;
    }

    private State readState()
    {
        return this.state;
    }

    /**
     * Starts the operation-specific work; posted to the connection handler by {@link #execute()}.
     */
    protected abstract void innerStart();

    /**
     * Each hook runs at most once, after the state and end time are set and the connection is
     * released, on the thread that called fail or succeed.
     */
    protected abstract void notifyFailure(UsbCliqPdConnection uiDevice);
    protected abstract void notifySuccess(UsbCliqPdConnection uiDevice);
    /**
     * Called just before fail on both disconnect paths, in execute and in the disconnect listener.
     */
    protected abstract void setErrorDisconnected();
}
