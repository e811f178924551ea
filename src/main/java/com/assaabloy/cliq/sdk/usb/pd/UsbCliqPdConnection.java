package com.assaabloy.cliq.sdk.usb.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.usb.communication.UsbCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnection;

/**
 * A USB connection to a USB CLIQ Programming Device (PD).
 *
 * <p>
 *     This interface provides information that can be read from a USB CLIQ connection, currently
 *     connection status, serial number and firmware version.
 * </p>
 *
 * <p>
 * The connection is used as a container for associated resources, such as the handler and
 * communication queue.
 * </p><p>
 * Communication is performed by a {@link UsbCliqPdOperation}, which uses
 * {@link #setOperationIsRunning} - {@link #setOperationIsDone}.
 * </p>
 *
 */
public abstract class UsbCliqPdConnection implements UsbCliqConnection<UsbCliqPd>
{

    /**
     * Opens communication with the physical device.
     * @return {@code true} if the connection was successful, or already connected.
     * @see #disconnect()
     */
    public abstract boolean connect();

    /**
     * Closes communication with the physical device.
     * @return {@code true} if disconnected, or if it was already disconnected
     * @see #connect()
     */
    public abstract boolean disconnect();

    /**
     * Returns {@code true} if this connection is currently executing an operation.
     * <p>
     *     An <i>operation</i> is the logical unit of work, such as a PD update (not an individual
     *     communication task), that utilizes this connection for communication with a USB host.
     * </p>
     * @return {@code true} if an operation is running, otherwise {@code false}
     */
    public abstract boolean isOperationRunning();

    /**
     * Registers a listener notified on the UI thread.
     *
     * @param listener called in response to connection state changes.
     */
    public abstract void registerUiListener(Listener listener);
    /**
     * Registers a listener notified on a background thread.
     *
     * @param listener called in response to connection state changes.
     */
    public abstract void registerBackgroundListener(Listener listener);

    /**
     * Removes a listener registered for callbacks.
     * @param listener the listener to unregister from UI listening.
     */
    public abstract void unregisterUiListener(Listener listener);

    /**
     * Removes a listener registered for callbacks.
     * @param listener the listener to unregister from background listening.
     */
    public abstract void unregisterBackgroundListener(Listener listener);

    /**
     * UsbCliqPdOperation registers one while it runs, to fail the operation when the connection
     * reaches DISCONNECTED.
     */
    protected abstract void registerBlockingListener(Listener listener);

    /**
     * Claims the connection for one operation. A false result means one is already running;
     * execute then returns false and starts nothing.
     */
    protected abstract boolean setOperationIsRunning();
    /**
     * Releases the claim taken by setOperationIsRunning. Called after the operation has reached
     * SUCCEEDED or FAILED.
     */
    protected abstract void setOperationIsDone();

    protected abstract void unregisterBlockingListener(Listener listener);

    /**
     * Lets operation steps replace the detected PD through BaseHelper.setPd.
     */
    protected abstract void setDevice(UsbCliqPd uiDevice);
    /**
     * Operations post innerStart to this handler, and it is their default listener handler too.
     */
    protected abstract Handler getHandler();
    protected abstract CliqAsicCommandFactory getAsicCommandFactory();
    protected abstract UsbCliqCommunicationQueue getCommunicationQueue();

    /**
     * Both callbacks default to no-ops, so a listener overrides only the events it needs.
     */
    public interface Listener
    {
        default void onConnectionError(UsbCliqPdConnection uiDevice, UsbCliqPdConnectionError error)
        {
            // Empty default method.
        }

        default void onChanged(UsbCliqPdConnection uiDevice)
        {
            // Empty default method.
        }
    }
}
