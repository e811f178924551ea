/*
 * Represents one BLE key, known by its MAC address. Scan-derived facts live in ConnectionData,
 * which is either loaded from the cache or built from scan results. GattCoordinator owns the GATT
 * link, the identified key, the command queue and a single operation lock. The coordinator reports
 * back through the KeyEventListener callbacks: connection events fan out to the registered
 * listeners, and BLE commands and responses go through the AsyncMessageSender. At construction an
 * async receiver is registered that filters those messages by address, aborts activate and
 * online-open requests that nothing is initialized to serve, and turns OPEN_LOCK responses into
 * cylinder-open results for listeners. Forgetting either posts the cleanup directly or first sends
 * an unbond command while holding the operation lock.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqGattHandler;
import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpen;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpen;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.SimpleListenerHandler;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class BleCliqKeyConnectionImp extends BleCliqKeyConnection implements KeyEventListener {
    private final Logger logger = new Logger(this, "BleCliqKeyConnectionImp");
    private final Context context;
    /**
     * Owns link state, the identified key, the command queue and the operation lock; most getters
     * and every protocol entry point delegate here.
     */
    private final GattCoordinator controller;
    /**
     * Holds address, name, RSSI, pairing mode, range, OAD and bonding flags, and does the cache
     * reads and writes for this connection.
     */
    private final ConnectionData data;
    private final AsyncMessageSender dispatcher;
    private final Handler handler;
    private final SimpleListenerHandler<Listener> listeners = new SimpleListenerHandler<>();
    private final KConnectStorage storage;
    /**
     * Kept so unregisterAsyncReceiver can detach the receiver that initAsyncReceiver registered.
     */
    private BleCliqKeyAsyncMessageReceiver asyncReceiver;

    /**
     * Restores a known key from the cache; throws IllegalStateException when the cache has no
     * entry for the address.
     */
    private BleCliqKeyConnectionImp(
            Context context,
            CliqCache cache,
            MacAddress address,
            Handler handler,
            AsyncMessageSender dispatcher,
            BluetoothDevice bluetoothDevice
    ) {
        this.context = context;
        this.handler = handler;
        this.storage = new KConnectStorage(cache);
        this.dispatcher = dispatcher;

        // onAlreadyIdentified is handed over so the data object can trigger an onChanged broadcast
        // to this connection's listeners.
        ConnectionData data = ConnectionData.load(cache, address, this::onAlreadyIdentified);
        if (data == null) {
            throw new IllegalStateException("Could not retrieve connection data from cache.");
        }

        this.data = data;
        this.controller = new GattCoordinator(
                handler,
                bluetoothDevice,
                this.data,
                this
        );

        // Runs last, after data and controller are assigned, because the receiver's callbacks read
        // data.getAddress() and the command queue as soon as it is registered.
        initAsyncReceiver(context);
    }

    /**
     * Returns null instead of throwing when the cache has no entry for the address, so callers
     * must check for null.
     */
    static BleCliqKeyConnectionImp create(
            Context context,
            CliqCache cache,
            MacAddress address,
            Handler handler,
            AsyncMessageSender dispatcher,
            BluetoothDevice bluetoothDevice) {
        try {
            return new BleCliqKeyConnectionImp(
                    context,
                    cache,
                    address,
                    handler,
                    dispatcher,
                    bluetoothDevice
            );
        } catch (IllegalStateException e) {
            Logger.verbose(
                    "BleCliqKeyConnectionImp",
                    "Could not retrieve connection data from cache.",
                    e
            );
            return null;
        }
    }

    /**
     * Builds a connection straight from scan results; nothing is read from the cache, and the data
     * is written only after a successful connect().
     */
    BleCliqKeyConnectionImp(
            Context context,
            CliqCache cache,
            MacAddress address,
            Handler handler,
            AsyncMessageSender dispatcher,
            BluetoothDevice bluetoothDevice,
            String bleName,
            int rssi,
            BleCliqPairingMode pairingMode,
            boolean isInRange,
            boolean isInOadMode
    ) {
        this.context = context;
        this.handler = handler;
        this.dispatcher = dispatcher;
        this.storage = new KConnectStorage(cache);

        this.data = new ConnectionData(
                cache,
                address,
                bleName,
                rssi,
                pairingMode,
                isInRange,
                isInOadMode,
                this::onAlreadyIdentified
        );
        this.controller = new GattCoordinator(
                handler,
                bluetoothDevice,
                this.data,
                this
        );

        initAsyncReceiver(context);
    }

    /**
     * Refreshes scan-derived fields on an existing connection without touching the GATT state or
     * the listeners.
     */
    void configure(
            String bleName,
            int rssi,
            BleCliqPairingMode pairingMode,
            boolean isInRange,
            boolean isInOadMode
    ) {
        this.data.updateScanData(
                bleName,
                rssi,
                pairingMode,
                isInRange,
                isInOadMode
        );
    }

    @Override
    public String toString() {
        return "BleCliqKeyConnection{" +
                "macAddress='" + this.getMacAddress() + '\'' +
                ", bleName='" + this.getBleName() + '\'' +
                ", rssi=" + this.getRssi() +
                ", pairingMode=" + this.getPairingMode() +
                ", bonded=" + this.isBonded() +
                ", inOadMode=" + this.isInOadMode() +
                ", connectionState=" + this.getState() +
                ", device=" + this.getDevice() +
                '}';
    }

    /* Control */
    @Override
    public boolean connect() {
        Tracker.verifyInitialized();

        // The cache is written only on success, so a key that never connected is not persisted by
        // this call.
        final boolean connected = this.controller.connect(this.context);
        if (connected) {
            this.data.saveToCache();
        }
        return connected;
    }

    void stop() {
        this.controller.markDisconnected();
    }

    @Override
    public boolean disconnect() {
        // Also reports true when the link is already DISCONNECTED, so disconnecting an idle
        // connection counts as success even if the coordinator had nothing to do.
        return this.controller.disconnect()
                || this.controller.getConnectionState() == BleCliqConnectionState.DISCONNECTED;
    }

    /**
     * Example: skipUnbond false, pairing mode not NO_PAIRING, state CONNECTING gives false and
     * nothing happens. With skipUnbond true the cleanup is posted and true is returned. The
     * listener hears the outcome later either way.
     */
    @Override
    public boolean disconnectAndForget(boolean skipUnbond, final ForgetListener listener) {
        final Runnable handler = this.createHandleForgetRunnable(listener);

        // No unbond is sent when skipped or when the key never paired; the cleanup still runs on
        // the handler thread.
        if (skipUnbond || this.getPairingMode() == BleCliqPairingMode.NO_PAIRING) {
            this.handler.post(handler);
        } else {
            // Unbonding needs a live link, so forgetting a paired key is refused while it is not
            // CONNECTED.
            if (this.getState() != BleCliqConnectionState.CONNECTED) {
                return false;
            }

            final Consumer<BleCliqKeyForgetError> failureHandler =
                    error -> this.notifyForgetFailure(listener, error);
            // May also return false when another operation already holds the lock; in that case
            // the listener is never called.
            return this.unbond(handler, failureHandler);
        }

        return true;
    }

    /* Listener(s) */
    @Override
    public void registerUiListener(Listener listener) {
        this.listeners.registerUiListener(listener);
    }

    @Override
    public void registerBackgroundListener(Listener listener) {
        this.listeners.registerBackgroundListener(listener);
    }

    @Override
    protected void registerBlockingListener(Listener listener) {
        this.listeners.registerBlockingListener(listener);
    }

    @Override
    public void unregisterUiListener(Listener listener) {
        this.listeners.unregisterUiListener(listener);
    }

    @Override
    public void unregisterBackgroundListener(Listener listener) {
        this.listeners.unregisterBackgroundListener(listener);
    }

    @Override
    protected void unregisterBlockingListener(Listener listener) {
        this.listeners.unregisterBlockingListener(listener);
    }

    /* Getters */
    @Override
    public BleCliqKey getDevice() {
        return this.controller.getKey();
    }

    @Override
    public BleCliqKey requireDevice() {
        // Throws instead of returning null, for callers that cannot go on without an identified
        // key.
        final BleCliqKey device = this.getDevice();

        if (device == null) {
            throw new IllegalStateException("The device was not identified.");
        } else {
            return device;
        }
    }

    @Override
    public String getBleName() {
        return this.data.getBleName();
    }

    @Override
    public MacAddress getMacAddress() {
        return this.data.getAddress();
    }

    @Override
    public BleCliqPairingMode getPairingMode() {
        return this.data.getPairingMode();
    }

    @Override
    public int getRssi() {
        return this.data.getRssi();
    }

    @Override
    public BleCliqConnectionState getState() {
        return this.controller.getConnectionState();
    }

    @Override
    public boolean hasDevice() {
        return this.controller.isKeyIdentified();
    }

    @Override
    public boolean isBonded() {
        return this.data.isBonded();
    }

    @Override
    public boolean isInOadMode() {
        return this.data.isInOadMode();
    }

    @Override
    public boolean isInRange() {
        return this.data.isInRange();
    }

    @Override
    public boolean isOperationRunning() {
        // An operation counts as running exactly while the coordinator's identify lock is held,
        // which is the same lock that setOperationIsRunning takes.
        return this.controller.isIdentifyLockedSync();
    }

    @Override
    public boolean refreshRssi() {
        return this.controller.readRemoteRssi();
    }

    /**
     * Marks the key as in range.
     */
    void stopMonitoring() {
        this.data.markInRange();
    }

    /**
     * Marks the key as out of range.
     */
    void restartMonitoring() {
        this.data.markOutOfRange();
    }

    @Override
    protected Handler getHandler() {
        return this.handler;
    }

    @Override
    public BleCliqGattHandler getGattHandler() {
        return this.controller.getGattHandler();
    }

    @Override
    public void setFwUpgradeGattHelper(FwUpgradeGattHelper fwUpgradeGattHelper) {
        this.controller.setFwUpgradeHelper(fwUpgradeGattHelper);
    }

    /* Setters */
    @Override
    protected void setDevice(BleCliqKey device) {
        this.controller.setIdentifiedKey(device);
    }

    @Override
    public void setOad(boolean oadMode) {
        this.data.setInOadMode(oadMode);
    }

    @Override
    protected CliqAsicCommandFactory getAsicCommandFactory() {
        return this.controller.getAsicCommandFactory();
    }

    private CliqBleCommandFactory getBleCommandFactory() {
        return this.controller.getBleCommandFactory();
    }

    @Override
    protected BleCliqCommunicationQueue getCommunicationQueue() {
        return this.controller.getCommandQueue();
    }

    /* Prevent simultaneous protocol(s) */
    @Override
    protected boolean setOperationIsRunning() {
        // False means the lock is already held; unbond uses this to refuse a second simultaneous
        // operation.
        return this.controller.acquireIdentifyLock();
    }

    @Override
    protected void setOperationIsDone() {
        // Must follow every successful setOperationIsRunning; the unbond path does this in both
        // its response and its timeout handler.
        this.controller.releaseIdentifyLock();
    }

    /**
     * The anonymous receiver captures this connection and reaches its fields through
     * BleCliqKeyConnectionImp.this.
     */
    private void initAsyncReceiver(Context context) {
        final BleCliqKeyAsyncMessageReceiver asyncReceiver =
                new BleCliqKeyAsyncMessageReceiver(context) {
                    private void abortActivate() {
                        BleCliqKeyConnectionImp.this.getCommunicationQueue()
                                .enqueueAbortActivate();
                    }

                    private void abortActivateOnlineOpen() {
                        BleCliqKeyConnectionImp.this.getCommunicationQueue()
                                .enqueueAbortActivateOnlineOpen();
                    }

                    private void abortOnlineOpen() {
                        BleCliqKeyConnectionImp.this.getCommunicationQueue()
                                .enqueueAbortOnlineOpen();
                    }

                    // Posts the abort to the connection's handler instead of enqueuing it inline,
                    // so the abort happens on that handler's thread.
                    private void activateIfUnhandled(Version version) {
                        if (!this.isActivateUnhandled(version)) {
                            return;
                        }

                        BleCliqKeyConnectionImp.this.logger
                                .warning(String.format("No listener for %s. Aborting...", "Activate"));
                        BleCliqKeyConnectionImp.this.handler.post(this::abortActivate);
                    }

                    private void activateOnlineOpenIfUnhandled(Version version) {
                        if (!this.isActivateOnlineOpenUnhandled(version)) {
                            return;
                        }

                        BleCliqKeyConnectionImp.this.logger
                                .warning(String.format(
                                        "No listener for %s. Aborting...",
                                        "Activate + Online Open"
                                ));
                        BleCliqKeyConnectionImp.this.handler.post(this::abortActivateOnlineOpen);
                    }

                    // Unhandled means no Activate + Online Open component is initialized and the
                    // firmware version is supported; for unsupported firmware nothing is aborted.
                    private boolean isActivateOnlineOpenUnhandled(Version version) {
                        return !BleCliqKeyActivateOnlineOpen.isInitialized()
                                && FirmwareVersionChecks.isVersionSupported(version);
                    }

                    private boolean isActivateUnhandled(Version version) {
                        return !BleCliqKeyActivate.isInitialized()
                                && FirmwareVersionChecks.isVersionSupported(version);
                    }

                    private boolean isOnlineOpenUnhandled(Version version) {
                        return !BleCliqKeyOnlineOpen.isInitialized()
                                && FirmwareVersionChecks.isVersionSupported(version);
                    }

                    private void onlineOpenIfUnhandled(Version version) {
                        if (!this.isOnlineOpenUnhandled(version)) {
                            return;
                        }

                        BleCliqKeyConnectionImp.this.logger
                                .warning(String.format("No listener for %s. Aborting...", "Online Open"));
                        BleCliqKeyConnectionImp.this.handler.post(this::abortOnlineOpen);
                    }

                    @Override
                    public void onCommandReceived(MacAddress macAddress, CliqBleCommand command) {
                        // The receiver gets messages for any address, so messages for other keys
                        // are dropped here.
                        if (!macAddress.equals(BleCliqKeyConnectionImp.this.data.getAddress())) {
                            return;
                        }

                        // requireDevice throws if the key is not identified yet; the version is
                        // read before the code is checked, so this holds for every command code.
                        final Version version =
                                BleCliqKeyConnectionImp.this.requireDevice().getBleFirmwareVersion();
                        // Codes other than these three fall through without action.
                        switch (command.getCommandCode()) {
                            case ACTIVATE:
                                this.activateIfUnhandled(version);
                                break;
                            case ONLINE_OPEN:
                                this.onlineOpenIfUnhandled(version);
                                break;
                            case ACTIVATE_AND_ONLINE_OPEN:
                                this.activateOnlineOpenIfUnhandled(version);
                                break;
                        }
                    }

                    @Override
                    public void onResponseReceived(
                            MacAddress macAddress,
                            CliqBleResponse response
                    ) {
                        if (!macAddress.equals(BleCliqKeyConnectionImp.this.data.getAddress())) {
                            return;
                        }

                        // Only OPEN_LOCK responses reach listeners; the acknowledgement code is
                        // mapped to a cylinder-open result.
                        if (response.getCommandCode() == CliqBleCommandCode.OPEN_LOCK) {
                            BleCliqKeyConnectionImp.this.onCylinderOpenResult(
                                    BleCliqCylinderOpenResult.fromAcknowledgementCode(
                                            response.getResponseCode()
                                    )
                            );
                        }
                    }
                };

        this.asyncReceiver = asyncReceiver;
        // Registered at construction, so messages start arriving before the caller gets the
        // connection back.
        asyncReceiver.register();
    }

    /**
     * Called at shutdown, so a connection left behind no longer takes the messages of the
     * connection that a later init builds for the same key.
     */
    void unregisterAsyncReceiver() {
        this.asyncReceiver.unregister();
    }

    /**
     * The runnable disconnects, drops the cached connection data, removes the stored entry by
     * identity when a key was identified, and then reports success. No step here reports failure.
     */
    private Runnable createHandleForgetRunnable(final ForgetListener listener) {
        return () -> {
            disconnect();
            this.data.removeFromCache();
            final CliqKey device = this.getDevice();
            // An unidentified connection has no identity to remove, so only the cache entry goes.
            if (device != null) {
                this.storage.remove(device.getCliqIdentity());
            }
            listener.onForgetSuccess(BleCliqKeyConnectionImp.this);
        };
    }

    private void notifyCylinderOpenResult(BleCliqCylinderOpenResult result, Listener listener) {
        listener.onCylinderOpenResultReceived(this, result);
    }

    private void notifyConnectionError(BleCliqKeyConnectionError error, Listener listener) {
        listener.onConnectionError(this, error);
    }

    private void notifyChanged(Listener listener) {
        listener.onChanged(this);
    }

    private void notifyForgetFailure(
            ForgetListener listener,
            BleCliqKeyForgetError error
    ) {
        listener.onForgetFailure(this, error);
    }

    /**
     * Used for the already-identified event; it sends the same onChanged callback as a state
     * change.
     */
    private void notifyListener(Listener listener) {
        listener.onChanged(this);
    }

    /**
     * Takes the lock synchronously and builds the command now; the send is posted. The lock is
     * released by handleUnbondResponse or handleUnbondTimeout.
     */
    private boolean unbond(Runnable handler, Consumer<BleCliqKeyForgetError> errorHandler) {
        if (!this.setOperationIsRunning()) {
            return false;
        }

        this.logger.debug("Unbonding in key...");
        final CliqBleCommand unbond = this.getBleCommandFactory().createUnbond();
        this.handler.post(() -> this.sendUnbondCommand(unbond, handler, errorHandler));
        return true;
    }

    /* Forget pairing */
    private void sendUnbondCommand(
            CliqBleCommand unbond,
            Runnable handler,
            Consumer<BleCliqKeyForgetError> errorHandler
    ) {
        final Consumer<CliqBleResponse> responseConsumer =
                response -> this.handleUnbondResponse(handler, errorHandler, response);
        // Exactly one of the response consumer or the timeout callback is expected to run, and
        // each one releases the lock.
        this.getCommunicationQueue().enqueueBleCommand(
                unbond,
                responseConsumer,
                () -> this.handleUnbondTimeout(errorHandler)
        );
    }

    /**
     * Example: an EXECUTED response runs the forget cleanup; any other code, such as a rejection,
     * reports a forget failure carrying that code and leaves the cache untouched.
     */
    private void handleUnbondResponse(
            Runnable handler,
            Consumer<BleCliqKeyForgetError> errorHandler,
            CliqBleResponse response
    ) {
        // The lock is freed before either outcome runs, so the cleanup or a listener reacting to a
        // failure can start a new operation.
        this.setOperationIsDone();
        if (response.getResponseCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            handler.run();
        } else {
            errorHandler.accept(new BleCliqKeyForgetError(response.getResponseCode()));
        }
    }

    private void handleUnbondTimeout(Consumer<BleCliqKeyForgetError> errorHandler) {
        this.setOperationIsDone();
        this.logger.warning("BLE timeout!");
        // Unlike a rejected response, a timeout carries no acknowledgement code, only the
        // BLE_TIMEOUT type.
        errorHandler.accept(new BleCliqKeyForgetError(BleCliqKeyForgetError.Type.BLE_TIMEOUT));
    }

    @Override
    public void onBleCommand(CliqBleCommand command) {
        this.logger.debug(String.format("notifyAsyncMessageReceived(%s)", command));
        // Tagged with this connection's address so the async receivers can tell which key the
        // message belongs to.
        this.dispatcher.sendCommand(this.getMacAddress(), command);
    }

    @Override
    public void onBleResponse(CliqBleResponse response) {
        this.logger.debug(String.format("notifyAsyncMessageReceived(%s)", response));
        this.dispatcher.sendResponse(this.getMacAddress(), response);
    }

    private void onCylinderOpenResult(BleCliqCylinderOpenResult result) {
        this.listeners.notifyListeners(listener -> this.notifyCylinderOpenResult(result, listener));
    }

    @Override
    public void onConnectionStateChanged(
            BleCliqConnectionState previous,
            BleCliqConnectionState current
    ) {
        // Both states are ignored; listeners get only onChanged and read the new state through
        // getState().
        this.listeners.notifyListeners(this::notifyChanged);
    }

    @Override
    public void onAlreadyIdentified() {
        this.listeners.notifyListeners(this::notifyListener);
    }

    @Override
    public void onConnectionError(BleCliqKeyConnectionError error) {
        // The error is passed on unchanged to every registered listener.
        this.listeners.notifyListeners(listener -> this.notifyConnectionError(error, listener));
    }
}
