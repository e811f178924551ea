/*
 * Concrete PD connection that keeps scan and cache data in ConnectionData and hands link work to a
 * BleCliqGattCoordinator built on the same handler. The coordinator reports back through the
 * PdConnectionListener callbacks. This class fans those out to the registered UI, background and
 * blocking listeners as onChanged or onConnectionError. Instances come either from fresh scan
 * results or, through create, from data already stored in the cache.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.SimpleListenerHandler;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class BleCliqPdConnectionImpl extends BleCliqPdConnection implements PdConnectionListener {

    private final Context context;
    private final Handler handler;
    private final ConnectionData connectionData;
    private final BleCliqGattCoordinator gattCoordinator;
    /**
     * One handler serves UI, background and blocking listeners; every coordinator callback is
     * broadcast through it.
     */
    private final SimpleListenerHandler<Listener> listeners = new SimpleListenerHandler<>();

    BleCliqPdConnectionImpl(Context context, CliqCache cache, MacAddress address, Handler handler, BluetoothDevice device,
            String bleName, int rssi) {
        this.context = context;
        this.handler = handler;
        // Built from live scan values; onAlreadyIdentified is handed over so ConnectionData can
        // call back into the listener broadcast.
        this.connectionData = new ConnectionData(cache, address, bleName, rssi, this::onAlreadyIdentified);
        // Passing this registers the instance as the coordinator's PdConnectionListener.
        this.gattCoordinator = new BleCliqGattCoordinator(handler, device, connectionData, this);
    }

    /**
     * Returns null instead of throwing when no cached data exists for the address; any
     * IllegalStateException raised during construction is logged and mapped to null.
     */
    static BleCliqPdConnectionImpl create(Context context, CliqCache cache, MacAddress address, Handler handler, BluetoothDevice device) {
        try {
            return new BleCliqPdConnectionImpl(context, cache, address, handler, device);
        } catch (IllegalStateException e) {
            Logger.verbose("BleCliqPdConnectionImpl", "Could not retrieve connection data from cache.", e);
            return null;
        }
    }

    @Override
    public BleCliqPd getDevice() {
        return gattCoordinator.getPd();
    }

    void markDisconnected() {
        gattCoordinator.markDisconnected();
    }

    @Override
    public boolean connect() {
        // Checks Tracker initialization before any link work starts.
        Tracker.verifyInitialized();

        boolean connecting = gattCoordinator.connect(context);
        // Data is written to the cache only after the coordinator accepts the connection attempt,
        // so later create calls for this address can load it.
        if (connecting) {
            connectionData.saveToCache();
        }
        return connecting;
    }

    @Override
    public BleCliqPd requireDevice() {
        // Unlike getDevice, turns a missing identification into an IllegalStateException for
        // callers that need a device.
        BleCliqPd device = getDevice();
        if (device == null) {
            throw new IllegalStateException("The device was not identified.");
        }
        return device;
    }

    @Override
    public boolean disconnect() {
        // Counts an already closed link as success: if the coordinator returns false while the
        // state is DISCONNECTED, the result is still true.
        return gattCoordinator.disconnect() || gattCoordinator.getConnectionState() == BleCliqConnectionState.DISCONNECTED;
    }

    @Override
    public void disconnectAndForget() {
        // The disconnect result is ignored, so the cache entry is removed even if the link could
        // not be closed.
        disconnect();
        connectionData.removeFromCache();
    }

    void markInRange() {
        connectionData.markInRange();
    }

    void markOutOfRange() {
        connectionData.markOutOfRange();
    }

    @Override
    protected CliqAsicCommandFactory getAsicCommandFactory() {
        return gattCoordinator.getAsicCommandFactory();
    }

    @Override
    protected CliqBleCommandFactory getBleCommandFactory() {
        return gattCoordinator.getBleCommandFactory();
    }

    @Override
    public String getBleName() {
        return connectionData.getBleName();
    }

    @Override
    protected BleCliqCommunicationQueue getCommunicationQueue() {
        return gattCoordinator.getCommandQueue();
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    public boolean isBonded() {
        // Bluetooth LE PDs are not bonded
        return false;
    }

    @Override
    public MacAddress getMacAddress() {
        return connectionData.getAddress();
    }

    @Override
    public BleCliqPairingMode getPairingMode() {
        // Bluetooth LE PDs are not bonded
        return BleCliqPairingMode.NO_PAIRING;
    }

    @Override
    public int getRssi() {
        return connectionData.getRssi();
    }

    @Override
    public BleCliqConnectionState getState() {
        return gattCoordinator.getConnectionState();
    }

    @Override
    public boolean hasDevice() {
        return gattCoordinator.isIdentified();
    }

    @Override
    public boolean isInRange() {
        return connectionData.isInRange();
    }

    @Override
    public boolean isOperationRunning() {
        return gattCoordinator.isOperationRunning();
    }

    @Override
    public boolean refreshRssi() {
        return gattCoordinator.requestRssi();
    }

    @Override
    public void registerBackgroundListener(Listener l) {
        listeners.registerBackgroundListener(l);
    }

    @Override
    protected void registerBlockingListener(Listener l) {
        listeners.registerBlockingListener(l);
    }

    @Override
    public void registerUiListener(Listener l) {
        listeners.registerUiListener(l);
    }

    @Override
    protected void setDevice(BleCliqPd blePd) {
        // Reached by operations through BaseHelper.setPd; the PD is stored in the coordinator,
        // which getDevice also queries.
        gattCoordinator.setIdentifiedPd(blePd);
    }

    @Override
    protected void setOperationIsDone() {
        // Operation claim and release both go through the coordinator, which also answers
        // isOperationRunning.
        gattCoordinator.resetBusy();
    }

    @Override
    protected boolean setOperationIsRunning() {
        return gattCoordinator.requestOperation();
    }

    @Override
    public String toString() {
        return "BleCliqPdConnection{" +
                "macAddress='" + getMacAddress() + '\'' +
                ", bleName='" + getBleName() + '\'' +
                ", rssi=" + getRssi() +
                ", connectionState=" + getState() +
                ", device=" + getDevice() +
                '}';
    }

    @Override
    public void unregisterBackgroundListener(Listener l) {
        listeners.unregisterBackgroundListener(l);
    }

    @Override
    protected void unregisterBlockingListener(Listener l) {
        listeners.unregisterBlockingListener(l);
    }

    @Override
    public void unregisterUiListener(Listener l) {
        listeners.unregisterUiListener(l);
    }

    void updateScanData(String bleName, int rssi) {
        // Only ConnectionData is updated with the newer name and RSSI; the coordinator is not
        // involved.
        connectionData.updateScanData(bleName, rssi);
    }

    @Override
    public void onStateChanged(BleCliqConnectionState oldState, BleCliqConnectionState newState) {
        // Old and new states are not forwarded; listeners get onChanged and read getState
        // themselves.
        listeners.notifyListeners(this::notifyStateChanged);
    }

    @Override
    public void onAlreadyIdentified() {
        // Identification is reported through the same onChanged callback as a state change, so a
        // listener cannot tell the two apart from the call alone.
        listeners.notifyListeners(this::notifyIdentified);
    }

    @Override
    public void onConnectionError(BleCliqPdConnectionError error) {
        // The lambda captures error, so every listener receives the same value.
        listeners.notifyListeners(l -> notifyConnectionError(error, l));
    }

    /**
     * Loads data from the cache instead of scan results, and throws IllegalStateException when
     * nothing is stored; create turns that into null.
     */
    private BleCliqPdConnectionImpl(Context context, CliqCache cache, MacAddress address, Handler handler, BluetoothDevice device) {
        this.context = context;
        this.handler = handler;
        ConnectionData connectionData = ConnectionData.load(cache, address, this::onAlreadyIdentified);
        if (connectionData == null) {
            throw new IllegalStateException("Could not retrieve connection data from cache.");
        }
        this.connectionData = connectionData;
        this.gattCoordinator = new BleCliqGattCoordinator(handler, device, connectionData, this);
    }

    private void notifyConnectionError(BleCliqPdConnectionError connectionError, Listener l) {
        l.onConnectionError(this, connectionError);
    }

    private void notifyIdentified(Listener l) {
        l.onChanged(this);
    }

    private void notifyStateChanged(Listener l) {
        l.onChanged(this);
    }

}
