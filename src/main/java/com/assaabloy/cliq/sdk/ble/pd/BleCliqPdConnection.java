/*
 * Abstract connection to a BLE PD. Public members serve callers. The protected hooks give package
 * code such as BleCliqPdOperation the handler, command queue, command factories, device setter,
 * busy flag and blocking listeners that it runs on.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnection;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;

public abstract class BleCliqPdConnection implements BleCliqConnection<BleCliqPd> {

    abstract protected CliqAsicCommandFactory getAsicCommandFactory();
    abstract protected CliqBleCommandFactory getBleCommandFactory();
    abstract protected BleCliqCommunicationQueue getCommunicationQueue();
    abstract protected Handler getHandler();

    abstract protected void setDevice(BleCliqPd blePd);

    /**
     * Claims the connection for one operation; false means it cannot run now, and each successful
     * claim is released through setOperationIsDone.
     */
    abstract protected boolean setOperationIsRunning();
    abstract protected void setOperationIsDone();

    public abstract boolean connect();
    public abstract boolean disconnect();
    public abstract void disconnectAndForget();
    public abstract boolean isOperationRunning();

    public abstract void registerBackgroundListener(Listener l);
    abstract protected void registerBlockingListener(Listener l);
    public abstract void registerUiListener(Listener l);

    public abstract void unregisterBackgroundListener(Listener l);
    abstract protected void unregisterBlockingListener(Listener l);
    public abstract void unregisterUiListener(Listener l);

    public interface Listener {
        /**
         * Both callbacks default to no-ops, so listeners override only what they need.
         */
        default void onChanged(BleCliqPdConnection connection){};
        default void onConnectionError(BleCliqPdConnection connection, BleCliqPdConnectionError connectionError){};
    }
}
