/*
 * Connects the app to the selected BLE PDs and keeps their status in step with the CLIQ SDK. It
 * reacts to event-bus requests (Bluetooth on or off, start or stop scanning, connect,
 * disconnect-and-forget, start update) and to SDK connection callbacks. onChanged sends each state
 * change to a per-state handler, which updates the selected BlePd's status and posts
 * CliqKeyStatusUpdated or BlePdStatusUpdated. Every connect attempt passes through
 * tryConnectToBleDevice, which refuses while Bluetooth is off, the scanner is scanning, or another
 * selected PD is not idle. A successful connect registers this service as the connection's
 * listener and records the connection in connectionMap. Once a PD is identified, an update is
 * requested, the next ready PD is tried, and scanning is requested if no connection starts.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPd;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionError;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionList;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateOperation;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.InternalRequestStartScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestDisconnectAndForget;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.settings.GeneralSettings;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.NotPredicate;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlePdService implements BleCliqPdConnection.Listener {

    private static final String TAG = "BlePdService";
    private final com.assaabloy.stg.cliq.android.common.util.log.Logger logger = new Logger(this, TAG);

    private final BleCliqPdConnectionManager bleCliqPdConnectionManager;
    private final com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionList.Listener listListener;
    /**
     * Connections the manager already knows, filtered by the detectability predicate. This is
     * captured once at construction, and the scanning and Bluetooth handlers attach and detach
     * listListener on it.
     */
    private final com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionList list;
    private final com.assaabloy.cliq.sdk.ble.BleCliqScanner bleCliqScanner;

    /**
     * Holds only the connections this service started; connectToBleDeviceNoValidateState adds
     * entries and the disconnect-and-forget handler reads them. Nothing in this class removes
     * entries.
     */
    private final Map<MacAddress, BleCliqPdConnection> connectionMap;

    private final UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository;
    private final GeneralSettings generalSettings;

    /**
     * The format arguments are the MAC address first, then the reason text.
     */
    private static final String ERROR_MESSAGE_TEMPLATE_CONNECT = "Will not connect to pd with mac address: %s. Reason: %s";

    public BlePdService() {
        this.bleCliqPdConnectionManager = BleCliqPdConnectionManager.getInstance();
        this.listListener = new BleCliqPdConnectionListListener();
        list = this.bleCliqPdConnectionManager.getKnown(new BlePdConnectionIsDetectablePredicate());
        this.bleCliqScanner = BleCliqScanner.getInstance();
        this.connectionMap = new ConcurrentHashMap<>();
        this.selectionRepository = BlePdRepositoryFactory.getSelectionRepository();
        this.generalSettings = new GeneralSettings();
        // Registering on the event bus is the last step, so every field is assigned before any
        // subscriber method can run.
        start();
    }

    private BlePdService(GeneralSettings generalSettings,
                         BleCliqPdConnectionManager bleCliqPdConnectionManager,
                         BleCliqScanner bleCliqScanner,
                         com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionList.Listener listListener,
                         Map<MacAddress, BleCliqPdConnection> connectionMap,
                         UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository) {
        this.generalSettings = generalSettings;
        this.bleCliqPdConnectionManager = bleCliqPdConnectionManager;
        this.listListener = listListener;
        list = this.bleCliqPdConnectionManager.getKnown(new BlePdConnectionIsDetectablePredicate());
        this.bleCliqScanner = bleCliqScanner;
        // The supplied map is copied into a new ConcurrentHashMap, so later puts never change the
        // caller's map.
        this.connectionMap = new ConcurrentHashMap<>(connectionMap);
        this.selectionRepository = selectionRepository;
        start();
    }

    private void start() {
        logger.debug("start()");
        EventBusProvider.register(this);
    }

    @Override
    public void onChanged(BleCliqPdConnection connection) {
        logger.debug(String.format("onChanged(connection=[%s])", connection));

        MacAddress macAddress = connection.getMacAddress();
        BlePd blePd = selectionRepository.getSelected(macAddress);

        // Only PDs present in the selection repository are tracked. For any other PD the listener
        // is removed, so that connection sends no further callbacks here.
        if (blePd == null) {
            logger.warning("Event for unknown PD. Unregistering listener + ignoring...");
            connection.unregisterBackgroundListener(this);
            return;
        }

        BleCliqConnectionState state = connection.getState();
        AbstractKeyContainer.State status = blePd.getStatus();

        switch (state) {
            case DISCONNECTED:
                onChangedDisconnected(connection, macAddress, blePd, status);
                break;
            case CONNECTED:
                onChangedConnected(connection, macAddress, blePd);
                break;
            case CONNECTING:
                onChangedConnecting(connection, macAddress, blePd, status);
                break;
            case IDENTIFYING:
                onChangedIdentifying(connection, macAddress, blePd, status);
                break;
            // DISCONNECTING is ignored on purpose; any state not listed here throws on the
            // callback thread.
            case DISCONNECTING:
                break;
            default:
                throw new UnsupportedOperationException("Unsupported state: " + state);
        }
    }

    @Override
    public void onConnectionError(BleCliqPdConnection connection, BleCliqPdConnectionError connectionError) {
        logger.warning(String.format("onConnectionError(connection=[%s],error=[%s])", connection, connectionError));

        MacAddress macAddress = connection.getMacAddress();
        String simpleError = CliqErrorFormatter.simpleFormat(connectionError);

        // Only BROKEN_KEY and BLE_TIMEOUT produce an error dialog; every other error type throws.
        switch (connectionError.getType()) {
            case BROKEN_KEY:
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                        .withText(ContextProvider.getString(R.string.error_key_broken))
                        .withSubText("(" + simpleError + ")")
                        .buildError());
                break;
            case BLE_TIMEOUT:
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                        .withText(getString(R.string.error_key_timeout))
                        .withSubText("(" + simpleError + ")")
                        .buildError());
                break;
            default:
                throw new UnsupportedOperationException("Unknown error!");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothEnabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // The listener is registered before the replay, so connections already in the list are
        // reported through onAdded as well as any added later.
        list.registerBackgroundListener(listListener);
        for (BleCliqPdConnection connection : list.getAll()) {
            listListener.onAdded(connection);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        list.unregisterBackgroundListener(listListener);
        // Only PDs whose status is AVAILABLE are switched to DISCONNECTED and announced; other
        // statuses stay as they are.
        for (BlePd blePd : selectionRepository.listSelected()) {
            boolean isAvailable = AbstractKeyContainer.State.AVAILABLE == blePd.getStatus();
            if (isAvailable) {
                blePd.setStatus(AbstractKeyContainer.State.DISCONNECTED);
                EventBusProvider.post(new CliqKeyStatusUpdated(blePd));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternalRequestStartScanning event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // Replay the already known connections to the list listener
        list.registerBackgroundListener(listListener);
        for (BleCliqPdConnection connection : list.getAll()) {
            listListener.onAdded(connection);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStopScanning event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        list.unregisterBackgroundListener(listListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlePdRequestConnect event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        logger.info("Will now disable scanning.");
        // tryConnectToBleDevice refuses while the scanner reports scanning, so scanning is
        // disabled before the attempt.
        bleCliqScanner.disableScanning();

        MacAddress macAddress = event.getMacAddress();
        // The manager may return null for an unknown MAC. connectToBleDeviceNoValidateState
        // handles that case by requesting scanning instead of connecting.
        BleCliqPdConnection connection = bleCliqPdConnectionManager.get(macAddress);
        tryConnectToBleDevice(macAddress, connection);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlePdRequestDisconnectAndForget event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress macAddress = event.getMacAddress();
        logger.info("About to disconnect and forget PD with mac address: " + macAddress);

        // The connection is looked up in connectionMap, not in the manager, so only connections
        // this service connected can be forgotten.
        BleCliqPdConnection connection = connectionMap.get(macAddress);
        if (connection == null) {
            logger.warning("Request to disconnect and forget with missing connection. Ignoring...");
            return;
        }

        connection.disconnectAndForget();
        connection.unregisterBackgroundListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlePdRequestStartUpdate event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress macAddress = event.getMacAddress();
        BleCliqPdConnection connection = bleCliqPdConnectionManager.get(macAddress);

        if (connection == null) {
            // Unlike the connect path, a missing connection here is treated as a programming error
            // and throws.
            throw new IllegalStateException("Request to update with a missing connection");
        }

        Context context = ContextProvider.getApplicationContext();
        // requireNonNull throws if the PD is not selected or has no AA code or MKS name. The MksId
        // built from those values selects the remote URL, which may be null.
        BlePd blePd = Objects.requireNonNull(selectionRepository.getSelected(macAddress));

        MksId mksId = new MksId(Objects.requireNonNull(blePd.getAaCode()).intValue(), MksName.fromString(Objects.requireNonNull(blePd.getMksName())));
        String remoteUrl = generalSettings.getRemoteUrl(mksId);

        BleCliqPdUpdateOperationListener updateOperationListener = new BleCliqPdUpdateOperationListener();
        BleCliqPdUpdateOperation updateOperation = getNewUpdateOperation(context, connection, updateOperationListener, remoteUrl);

        // When execute returns false, the user sees an error dialog and the PD status is left
        // unchanged.
        boolean started = updateOperation.execute();

        if (started) {
            // For UPDATING, onBlePdStatusChanged only posts a progress dialog; the BlePd status
            // itself is not changed.
            onBlePdStatusChanged(macAddress, blePd, BlePdStatus.UPDATING);
        } else {
            logger.warning("Operation cannot be started. Busy?");
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                    .withText(getString(R.string.error_operation_cannot_be_started))
                    .buildError());
        }
    }

    /**
     * The first IDENTIFYING callback records the status and announces it. Repeated callbacks while
     * already IDENTIFYING only post the current RSSI.
     */
    private void onChangedIdentifying(BleCliqPdConnection connection, MacAddress macAddress, BlePd blePd, AbstractKeyContainer.State status) {
        if (status != AbstractKeyContainer.State.IDENTIFYING) {
            onBlePdStatusChanged(macAddress, blePd, BlePdStatus.IDENTIFYING);
        } else {
            EventBusProvider.post(new BlePdStatusUpdated(macAddress, connection.getRssi()));
        }
    }
    /**
     * A CONNECTING callback that arrives when the status is already CONNECTING is treated as
     * stuck. The reconnect still passes through the Bluetooth, scanning and busy checks.
     */
    private void onChangedConnecting(BleCliqPdConnection connection, MacAddress macAddress, BlePd blePd, AbstractKeyContainer.State status) {
        if (status != AbstractKeyContainer.State.CONNECTING) {
            onBlePdStatusChanged(macAddress, blePd, BlePdStatus.CONNECTING);
        } else {
            logger.warning("Possibly stuck in connecting. Will now try to reconnect.");
            tryConnectToBleDevice(macAddress, connection);
        }
    }

    /**
     * Maps a BlePdStatus to a BlePd status change plus a CliqKeyStatusUpdated post. UPDATING only
     * shows a progress dialog, and IDLE and unlisted values change nothing.
     */
    private void onBlePdStatusChanged(MacAddress macAddress, BlePd blePd, BlePdStatus blePdStatus) {
        switch (blePdStatus) {
            case DISCONNECTED:
                blePd.setStatus(AbstractKeyContainer.State.DISCONNECTED);
                EventBusProvider.post(new CliqKeyStatusUpdated(blePd));
                break;

            case CONNECTING:
                blePd.setStatus(AbstractKeyContainer.State.CONNECTING);
                EventBusProvider.post(new CliqKeyStatusUpdated(blePd));
                break;

            case IDENTIFYING:
                blePd.setStatus(AbstractKeyContainer.State.IDENTIFYING);
                EventBusProvider.post(new CliqKeyStatusUpdated(blePd));
                break;

            case UPDATING:

                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                        .withText(getString(R.string.generic_updating))
                        .buildProgress());
                break;

            case IDLE:
                return;
            default:
                break;
        }
    }

    /**
     * If the PD is already IDENTIFIED, the key is refreshed and the RSSI posted, with no new
     * update request. This means the update is requested once, on the transition into IDENTIFIED.
     * A running operation makes the callback a no-op.
     */
    private void onChangedConnected(BleCliqPdConnection connection, MacAddress macAddress, BlePd blePd) {
        AbstractKeyContainer.State status = blePd.getStatus();
        BleCliqPd bleCliqPd = connection.requireDevice();

        if (status == AbstractKeyContainer.State.IDENTIFIED) {
            blePd.setCliqKey(bleCliqPd.getKey());
            EventBusProvider.post(new BlePdStatusUpdated(macAddress, connection.getRssi()));
            return;
        }

        boolean isUpdatingPd = connection.isOperationRunning();
        if (isUpdatingPd) {
            logger.debug("PD is being updated. Ignoring...");
            return;
        }

        blePd.setBleFirmwareVersion(bleCliqPd.getBleFirmwareVersion());
        blePd.setCliqKey(bleCliqPd.getKey());

        blePd.setStatus(AbstractKeyContainer.State.IDENTIFIED);
        EventBusProvider.post(new CliqKeyIdentified());
        // This request is delivered over the event bus to this service's own
        // BlePdRequestStartUpdate handler.
        EventBusProvider.post(new BlePdRequestStartUpdate(macAddress));

        // After this PD is handed off for update, another ready PD is tried. Scanning is requested
        // only when no connection could be started.
        boolean started = tryConnectToAnyBleDevice();
        if (started) {
            return;
        }

        EventBusProvider.post(new RequestStartScanningIfNotBusy());
    }

    /**
     * Only a change from some other status into DISCONNECTED updates the status and tries to
     * reconnect. Repeated DISCONNECTED callbacks are ignored.
     */
    private void onChangedDisconnected(BleCliqPdConnection connection, MacAddress macAddress, BlePd blePd, AbstractKeyContainer.State status) {
        if (status != AbstractKeyContainer.State.DISCONNECTED) {
            onBlePdStatusChanged(macAddress, blePd, BlePdStatus.DISCONNECTED);
            tryConnectToBleDevice(macAddress, connection);
        }
    }

    /**
     * Takes the first selected PD that passes IsReadyForConnecting and connects to it. It returns
     * false if no PD qualifies or if tryConnectToBleDevice refuses.
     */
    public boolean tryConnectToAnyBleDevice() {
        List<BlePd> list = selectionRepository.listSelected();
        BlePd next = IterableUtils.find(list, new IsReadyForConnecting(list));

        if (next == null) {
            logger.warning("No pd found that is OK to connect to.");
            return false;
        }

        MacAddress macAddress = next.getMacAddress();
        BleCliqPdConnection connection = bleCliqPdConnectionManager.get(macAddress);
        return tryConnectToBleDevice(macAddress, connection);
    }

    /**
     * The checks run in order: scanning, then another PD busy, then connect, with Bluetooth off
     * rejected in every branch. For example, with Bluetooth on and the scanner scanning,
     * RequestStopScanning is posted and false is returned without any connect call.
     */
    private boolean tryConnectToBleDevice(MacAddress macAddress, BleCliqPdConnection connection) {
        boolean isEnabled = getBluetoothAdapter().isEnabled();
        boolean result;
        if (isEnabled && bleCliqScanner.isScanning()) {
            connectToBleDeviceFailureDueToScanning(macAddress);
            result = false;
        } else if (isEnabled && isAnyPdNotIdleExcept(macAddress)) {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Another PD is busy."));
            result = false;
        } else if (isEnabled) {
            result = connectToBleDeviceNoValidateState(macAddress, connection);
        } else {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Bluetooth is not enabled."));
            result = false;
        }
        return result;
    }

    /**
     * A null connection, an out-of-range connection, or a failed SDK connect() each post
     * RequestStartScanningIfNotBusy and return false.
     */
    private boolean connectToBleDeviceNoValidateState(MacAddress macAddress, BleCliqPdConnection connection) {
        boolean result;
        if (connection == null) {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Connection is not known."));
            EventBusProvider.post(new RequestStartScanningIfNotBusy());
            result = false;
        } else if (connection.isInRange()) {
            if (connection.connect()) {
                // Registering here lets onChanged and onConnectionError receive this connection's
                // callbacks. The map entry is what allows a later disconnect-and-forget.
                connection.registerBackgroundListener(this);
                connectionMap.put(macAddress, connection);
                logger.debug(String.format("Successfully mapped MAC address %s to connection instance: %s", macAddress, connection));
                result = true;
            } else {
                logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Failed to initiate connection (CLIQ Connect SDK)."));
                result = false;
                EventBusProvider.post(new RequestStartScanningIfNotBusy());
            }
        } else {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Connection is not in range."));
            result = false;
            EventBusProvider.post(new RequestStartScanningIfNotBusy());
        }
        return result;
    }

    private void connectToBleDeviceFailureDueToScanning(MacAddress macAddress) {
        logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Busy scanning."));

        logger.info("Will now request scanning to be stopped to try to connect to this PD.");
        EventBusProvider.post(new RequestStopScanning());
    }

    /**
     * True when any selected PD other than the given MAC fails IsPdIdle, so the PD being connected
     * never blocks itself.
     */
    private boolean isAnyPdNotIdleExcept(MacAddress macAddress) {
        Iterable<BlePd> all = allExcept(selectionRepository.listSelected(), macAddress);
        return IterableUtils.matchesAny(all, new NotPredicate<>(new IsPdIdle()));
    }

    /**
     * Returns a lazy filtered view of the list, so it reflects the list's contents at the time it
     * is iterated.
     */
    private Iterable<BlePd> allExcept(Iterable<BlePd> list, MacAddress macAddress) {
        return IterableUtils.filteredIterable(list, new NotPredicate<>(new BlePdHasMacAddressPredicate(macAddress)));
    }

    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    /**
     * The Bluetooth adapter is fetched fresh on every connect attempt, so the enabled check sees
     * the current system state.
     */
    BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A null remoteUrl selects the SDK constructor without a URL; otherwise the URL is passed
     * through.
     */
    BleCliqPdUpdateOperation getNewUpdateOperation(Context context, BleCliqPdConnection connection, BleCliqPdUpdateOperationListener updateOperationListener, String remoteUrl) {
        return (remoteUrl == null) ?
                new BleCliqPdUpdateOperation(context, connection, updateOperationListener) :
                new BleCliqPdUpdateOperation(context, connection, remoteUrl, updateOperationListener);
    }

    /**
     * True only when exactly one known connection matches the PD's MAC, that connection has no
     * running operation, and the PD's status is not ready for connecting. Null gives false.
     */
    private class IsPdOkToConnectTo implements Predicate<BlePd> {
        @Override
        public boolean evaluate(BlePd blePd) {
            if (blePd == null) {
                return false;
            }
            BlePdConnectionHasMacAddressPredicate predicate = new BlePdConnectionHasMacAddressPredicate(blePd.getMacAddress());
            BleCliqPdConnectionList connectionList = bleCliqPdConnectionManager.getKnown(predicate);
            Collection<BleCliqPdConnection> connections = connectionList.getAll();

            return connections.size() == 1
                    && !connections.iterator().next().isOperationRunning()
                    && !blePd.getStatus().isReadyForConnecting();
        }
    }

    /**
     * A PD qualifies only if its status is ready for connecting and no other PD in the same list
     * passes IsPdOkToConnectTo. Example: A is ready, and B is not ready but has one idle known
     * connection; then A is rejected because B matches.
     */
    private class IsReadyForConnecting implements Predicate<BlePd> {
        private final Iterable<BlePd> list;
        private final Predicate<BlePd> isOkPredicate;

        IsReadyForConnecting(Iterable<BlePd> list) {
            this.list = list;
            this.isOkPredicate = new IsPdOkToConnectTo();
        }

        @Override
        public boolean evaluate(final BlePd blePd) {
            return blePd != null && blePd.getStatus().isReadyForConnecting()
                    && !IterableUtils.matchesAny(allExcept(list, blePd.getMacAddress()), isOkPredicate);
        }
    }

    /**
     * A null PD counts as not idle, and a PD with no known connection counts as idle. Otherwise
     * the PD is idle only when no operation is running and its status is notBusy.
     */
    private class IsPdIdle implements Predicate<BlePd> {
        @Override
        public boolean evaluate(final BlePd blePd) {
            if (blePd == null) {
                return false;
            }

            BleCliqPdConnection connection = bleCliqPdConnectionManager.get(blePd.getMacAddress());
            if (connection == null) {
                return true;
            }

            return !connection.isOperationRunning()
                    && blePd.getStatus().notBusy();
        }
    }

    /**
     * Exposes the private constructor for injecting dependencies. An instance built this way also
     * registers on the event bus.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static BlePdService newInstance(GeneralSettings generalSettings,
                                        BleCliqPdConnectionManager bleCliqPdConnectionManager,
                                        BleCliqScanner bleCliqScanner,
                                        BleCliqPdConnectionList.Listener listListener,
                                        Map<MacAddress, BleCliqPdConnection> connectionMap,
                                        UnmodifiableSelectionRepository<MacAddress, BlePd> selectionRepository) {
            return new BlePdService(generalSettings,
                    bleCliqPdConnectionManager,
                    bleCliqScanner,
                    listListener,
                    connectionMap,
                    selectionRepository);
        }
    }
}
