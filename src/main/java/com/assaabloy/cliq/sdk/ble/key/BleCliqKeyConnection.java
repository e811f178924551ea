package com.assaabloy.cliq.sdk.ble.key;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqGattHandler;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;

/**
 * Public methods serve applications. The protected ones are used by operations running on this
 * connection.
 */
public abstract class BleCliqKeyConnection implements BleCliqConnection<BleCliqKey> {

    /**
     * Attempt to connect to the CLIQ key.
     */
    public abstract boolean connect();

    /**
     * Disconnects from the CLIQ key.
     */
    public abstract boolean disconnect();

    /**
     * Tries to disconnect and forget the key.
     *
     * @param forgetListener      the listener to notify about forget success or failure.
     */
    public abstract boolean disconnectAndForget(boolean allowBlockingThread, ForgetListener forgetListener);

    public abstract BleCliqGattHandler getGattHandler();

    /**
     * @return whether the key is known to be in OAD mode.
     */
    public abstract boolean isInOadMode();

    /**
     * @return whether an operation currently is running on this connection.
     */
    public abstract boolean isOperationRunning();

    /**
     * Add a non-blocking listener.
     */
    public abstract void registerBackgroundListener(Listener listener);

    /**
     * Add a non-blocking listener.
     *
     * @see #registerBackgroundListener(Listener)
     */
    public abstract void registerUiListener(Listener listener);

    public abstract void setFwUpgradeGattHelper(FwUpgradeGattHelper fwUpgradeGattHelper);

    /**
     * Sets OAD enabled/disabled for this connection.
     */
    public abstract void setOad(boolean enabled);

    /**
     * Remove a non-blocking listener.
     *
     * @see #registerBackgroundListener(Listener)
     */
    public abstract void unregisterBackgroundListener(Listener listener);

    /**
     * Remove a non-blocking listener.
     *
     * @see #registerBackgroundListener(Listener)
     */
    public abstract void unregisterUiListener(Listener listener);

    /**
     * Blocking listeners can only be registered from this package or from subclasses, unlike the
     * public non-blocking ones.
     */
    protected abstract void registerBlockingListener(Listener listener);

    protected abstract BleCliqCommunicationQueue getCommunicationQueue();

    protected abstract Handler getHandler();

    protected abstract void setDevice(BleCliqKey device);

    protected abstract void setOperationIsDone();

    protected abstract boolean setOperationIsRunning();

    protected abstract void unregisterBlockingListener(Listener listener);

    protected abstract CliqAsicCommandFactory getAsicCommandFactory();

    public interface Listener {
        /**
         * Default no-op bodies let listeners override only the events they need.
         */
        default void onCylinderOpenResultReceived(BleCliqKeyConnection connection, BleCliqCylinderOpenResult result) {}

        default void onChanged(BleCliqKeyConnection connection) {}

        default void onConnectionError(BleCliqKeyConnection connection, BleCliqKeyConnectionError error) {}
    }

    public interface ForgetListener {
        void onForgetSuccess(BleCliqKeyConnection connection);

        void onForgetFailure(BleCliqKeyConnection connection, BleCliqKeyForgetError error);
    }
}
