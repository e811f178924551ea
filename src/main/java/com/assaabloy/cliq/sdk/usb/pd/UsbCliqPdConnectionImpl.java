/*
 * Presents one USB-attached PD as a connection identified by its serial number. A NotifyingValue
 * holds the serial number as its name and the current USB device name as its value, with onPoll as
 * its callback. A UsbCliqPdCoordinator owns the session: connection state, the identified PD, the
 * busy flag, the command factory and the communication queue. It also receives this object as its
 * ConnectionCallback. Public operations delegate to the coordinator, and its state-change, poll
 * and error callbacks are passed on to the registered listeners. The registry calls update when a
 * known serial number reappears on a new USB device, and detach when the device goes away.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.cliq.sdk.usb.communication.UsbCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionState;
import com.assaabloy.stg.android.util.SimpleListenerHandler;

class UsbCliqPdConnectionImpl extends UsbCliqPdConnection implements ConnectionCallback {

    private final Handler handler;
    private final NotifyingValue deviceHandle;
    private final UsbCliqPdCoordinator session;
    private final SimpleListenerHandler<Listener> listeners = new SimpleListenerHandler<>();

    UsbCliqPdConnectionImpl(Handler handler, String serialNumber, WrappedUsbDevice wrappedUsbDevice) {
        this.handler = handler;
        // The serial number is stored as the handle's name and the USB device name as its value,
        // so getSerialNumber reads getName and getUsbName reads getValue.
        deviceHandle = new NotifyingValue(serialNumber, wrappedUsbDevice.getDeviceName(), this::onPoll);
        session = new UsbCliqPdCoordinator(handler, wrappedUsbDevice, this);
    }

    /**
     * Rebinds the existing coordinator to the newly attached USB device and records its device
     * name, keeping the same serial number and listeners.
     */
    void update(WrappedUsbDevice wrappedUsbDevice) {
        session.setDevice(wrappedUsbDevice);
        deviceHandle.setValue(wrappedUsbDevice.getDeviceName());
    }

    @Override
    public UsbCliqPd getDevice() {
        return session.getPd();
    }

    /**
     * A missing permission is reported through onError, so listeners get PERMISSION_DENIED and any
     * identified PD is replaced as onError does.
     */
    void checkPermission() {
        if (!session.hasUsbPermission()) {
            onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.PERMISSION_DENIED));
        }
    }

    @Override
    public boolean connect() {
        // The Tracker initialization is checked before the coordinator is asked to connect.
        Tracker.verifyInitialized();
        return session.connect();
    }

    @Override
    public UsbCliqPd requireDevice() {
        UsbCliqPd device = getDevice();
        if (device == null)
            throw new IllegalStateException("The device was not identified.");

        return device;
    }

    @Override
    public boolean disconnect() {
        // A connection that is already DISCONNECTED also counts as success, so calling this on an
        // idle connection returns true even if the coordinator's disconnect returns false.
        return session.disconnect()
                || session.getConnectionState() == UsbCliqConnectionState.DISCONNECTED;
    }

    /**
     * Used by the registry on detach and teardown; the disconnect result is ignored and the handle
     * is flushed afterwards.
     */
    void detach() {
        session.disconnect();
        deviceHandle.flush();
    }

    @Override
    protected CliqAsicCommandFactory getAsicCommandFactory() {
        return session.getCommandFactory();
    }

    @Override
    protected UsbCliqCommunicationQueue getCommunicationQueue() {
        return session.getCommQueue();
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    public String getSerialNumber() {
        return deviceHandle.getName();
    }

    @Override
    public UsbCliqConnectionState getState() {
        return session.getConnectionState();
    }

    @Override
    public String getUsbName() {
        return deviceHandle.getValue();
    }

    @Override
    public boolean hasDevice() {
        return session.hasPd();
    }

    @Override
    public boolean isAttached() {
        // Attachment is read from the handle's dirty flag, not from the coordinator's connection
        // state.
        return deviceHandle.isDirty();
    }

    @Override
    public boolean isOperationRunning() {
        return session.isBusyLocked();
    }

    @Override
    public void registerBackgroundListener(Listener listener) {
        listeners.registerBackgroundListener(listener);
    }

    @Override
    protected void registerBlockingListener(Listener listener) {
        // Protected; the registry uses it to subscribe itself to every connection it creates.
        listeners.registerBlockingListener(listener);
    }

    @Override
    public void registerUiListener(Listener listener) {
        listeners.registerUiListener(listener);
    }

    @Override
    protected void setDevice(UsbCliqPd usbCliqPd) {
        session.onPdIdentified(usbCliqPd);
    }

    @Override
    protected void setOperationIsDone() {
        // Paired with setOperationIsRunning: it clears the coordinator's busy flag and schedules
        // the next poll.
        session.resetBusyAndSchedulePoll();
    }

    @Override
    protected boolean setOperationIsRunning() {
        // Returns the coordinator's tryBeginBusy result; isOperationRunning reads the same busy
        // flag.
        return session.tryBeginBusy();
    }

    @Override
    public String toString() {
        return "UsbCliqPdConnection{" +
                "serialNumber='" + getSerialNumber() + '\'' +
                ", usbName='" + getUsbName() + '\'' +
                ", attached='" + isAttached() + '\'' +
                ", connectionState=" + getState() +
                ", device=" + getDevice() +
                '}';
    }

    @Override
    public void unregisterBackgroundListener(Listener listener) {
        listeners.unregisterBackgroundListener(listener);
    }

    @Override
    protected void unregisterBlockingListener(Listener listener) {
        listeners.unregisterBlockingListener(listener);
    }

    @Override
    public void unregisterUiListener(Listener listener) {
        listeners.unregisterUiListener(listener);
    }


    private void fireStateChanged(Listener listener) {
        listener.onChanged(this);
    }

    @Override
    public void onStateChanged(UsbCliqConnectionState oldState, UsbCliqConnectionState newState) {
        // The old and new states are not forwarded; listeners get the same onChanged call as for a
        // poll and must query getState themselves.
        listeners.notifyListeners(this::fireStateChanged);
    }

    private void fireChanged(Listener listener) {
        listener.onChanged(this);
    }

    @Override
    public void onPoll() {
        listeners.notifyListeners(this::fireChanged);
    }

    @Override
    public void onError(UsbCliqPdConnectionError error) {
        // If a PD was already identified, it is replaced by one built with null as its first
        // argument and the same firmware version, through setDevice and the coordinator's
        // onPdIdentified, before listeners hear of the error.
        UsbCliqPd tempDevice = getDevice();
        if (tempDevice != null) {
            setDevice(new UsbCliqPd(null, tempDevice.getFirmwareVersion()));
        }

        listeners.notifyListeners(listener -> this.fireConnectionError(error, listener));
    }

    private void fireConnectionError(UsbCliqPdConnectionError error, Listener listener) {
        listener.onConnectionError(this, error);
    }

}
