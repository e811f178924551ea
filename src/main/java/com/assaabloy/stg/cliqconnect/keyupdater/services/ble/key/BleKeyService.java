/*
 * Bridges the CLIQ SDK's BLE key connections to the app's selected-key containers and its event
 * bus. SDK callbacks (onChanged and its per-state helpers) rewrite each selected container's
 * status and post status events. The @Subscribe handlers, run on the main thread, turn bus
 * requests into SDK work: connect, activate, deactivate, PIN change, update, firmware upgrade and
 * unpair. connectionMap holds the connections this service itself connected, and the unpair,
 * force-removal and disconnect paths look keys up there. Connecting is gated so no attempt is made
 * while the scanner runs or while another selected key is busy; once a key is identified, the
 * service chains on to the next ready key or asks for scanning.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.cliq.sdk.CliqConnectSdk;
import com.assaabloy.cliq.sdk.ble.BleCliqScanner;
import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionError;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionList;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyBleFwUpgradeOperation;
import com.assaabloy.cliq.sdk.ble.key.firmwareupgrade.BleCliqKeyInitOadOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivate;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyActivateOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyChangePinOperation;
import com.assaabloy.cliq.sdk.ble.key.pin.BleCliqKeyDeactivateOperation;
import com.assaabloy.cliq.sdk.ble.key.pinonlineopen.BleCliqKeyActivateOnlineOpen;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateOperation;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestCancelActivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestForceRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartActivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartDeactivation;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestStartPinChange;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestCancelActivationAndOnlineOpen;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestProceedWithStartActivationAndOnlineOpen;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.InternalRequestStartScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.InternalRequestUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.OadKeyConnectedAndReady;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUnpair;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUnpairLocally;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.LockOpenResultNotifier;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.BluetoothPairingRemovalException;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.OadProgressDialogEvent;
import com.assaabloy.stg.cliqconnect.main.settings.GeneralSettings;
import com.assaabloy.stg.cliqconnect.main.util.NotificationUtil;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliqconnect.messages.SystemBluetoothEnabled;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.functors.NotPredicate;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The service registers itself as background listener on each connection it connects, so the SDK
 * delivers onChanged, onConnectionError and onCylinderOpenResultReceived for those keys. It
 * unregisters whenever a key is disconnected or forgotten through it, or when a callback arrives
 * for a key that is no longer selected.
 */
public class BleKeyService implements BleCliqKeyConnection.Listener {
    private static final String TAG = "BleKeyService";
    /**
     * The two placeholders are the MAC address and a short reason; every refused or failed connect
     * attempt logs through this template.
     */
    private static final String ERROR_MESSAGE_TEMPLATE_CONNECT = "Will not connect to key with mac address: %s. Reason: %s";
    /**
     * Thrown by validateConnectionIsKnown when the MAC has no entry in connectionMap, meaning this
     * service never connected that key.
     */
    private static final String ERROR_MESSAGE_GATT_NOT_SET = "Gatt must be set first!";
    /**
     * Thrown when an OadKeyConnectedAndReady event names a MAC that has no selected container.
     */
    private static final String ERROR_MESSAGE_KEY_BEING_UPDATED_NOT_SET = "Key being updated must be set first!";
    private final Logger logger = new Logger(this, TAG);

    private final GeneralSettings generalSettings;
    private final BleCliqKeyConnectionManager bleCliqKeyConnectionManager;
    /**
     * Receives additions to the detectable-connection list. It is attached when Bluetooth is
     * enabled or scanning starts, and detached when scanning stops or Bluetooth is disabled.
     */
    private final BleCliqKeyConnectionList.Listener listListener;
    /**
     * Known connections filtered by BleKeyConnectionIsDetectable; the list is obtained once, in
     * the constructor.
     */
    private final BleCliqKeyConnectionList list;
    private final BleCliqScanner bleCliqScanner;
    private final BleKeyServiceListener bleKeyServiceListener;
    /**
     * MAC to connection, for connections whose connect() succeeded through this service. Entries
     * are added only in connectToBleDeviceNoValidateState, and nothing in this class removes them.
     */
    private final Map<MacAddress, BleCliqKeyConnection> connectionMap;
    /**
     * The selected keys' containers; their status is what this service rewrites and announces with
     * CliqKeyStatusUpdated.
     */
    private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository;
    /**
     * Outlives single requests: its isRunning() decides whether a start-activation request feeds a
     * PIN to a pending activation or starts a fresh operation.
     */
    private final BleCliqKeyActivateGlobalListener bleCliqKeyActivateGlobalListener;
    private final BleCliqKeyActivateOnlineOpenGlobalListener bleCliqKeyActivateOnlineOpenGlobalListener;

    /**
     * Every final field is assigned before start(), which registers this instance on the event
     * bus. After that, the two SDK activation flows are bound to the application context together
     * with the global listeners created just above.
     */
    public BleKeyService(BleKeyServiceListener bleKeyServiceListener) {
        generalSettings = new GeneralSettings();
        bleCliqKeyConnectionManager = BleCliqKeyConnectionManager.getInstance();
        listListener = new BleCliqKeyConnectionListListener();
        list = bleCliqKeyConnectionManager.getKnown(new BleKeyConnectionIsDetectable());
        bleCliqScanner = BleCliqScanner.getInstance();
        this.bleKeyServiceListener = bleKeyServiceListener;
        connectionMap = new ConcurrentHashMap<>();
        selectionRepository = BleKeyContainerRepositoryFactory.getSelectionRepository();
        bleCliqKeyActivateGlobalListener = new BleCliqKeyActivateGlobalListener(bleKeyServiceListener);
        bleCliqKeyActivateOnlineOpenGlobalListener = new BleCliqKeyActivateOnlineOpenGlobalListener(bleKeyServiceListener);
        start();
        BleCliqKeyActivate.init(ContextProvider.getApplicationContext(), bleCliqKeyActivateGlobalListener);
        BleCliqKeyActivateOnlineOpen.init(ContextProvider.getApplicationContext(), bleCliqKeyActivateOnlineOpenGlobalListener);
    }

    /**
     * Test constructor with injected collaborators. The given map is copied into a new
     * ConcurrentHashMap, so later puts never reach the caller's map. list is still taken from the
     * injected manager's getKnown, and start() and both SDK inits run exactly as in the public
     * constructor.
     */
    private BleKeyService(GeneralSettings generalSettings,
                          BleCliqKeyConnectionManager bleCliqKeyConnectionManager,
                          BleCliqKeyConnectionList.Listener listListener,
                          BleCliqScanner bleCliqScanner,
                          BleKeyServiceListener bleKeyServiceListener,
                          Map<MacAddress, BleCliqKeyConnection> connectionMap,
                          UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository,
                          BleCliqKeyActivateGlobalListener bleCliqKeyActivateGlobalListener,
                          BleCliqKeyActivateOnlineOpenGlobalListener bleCliqKeyActivateOnlineOpenGlobalListener) {
        this.generalSettings = generalSettings;
        this.bleCliqKeyConnectionManager = bleCliqKeyConnectionManager;
        this.listListener = listListener;
        list = bleCliqKeyConnectionManager.getKnown(new BleKeyConnectionIsDetectable());
        this.bleCliqScanner = bleCliqScanner;
        this.bleKeyServiceListener = bleKeyServiceListener;
        this.connectionMap = new ConcurrentHashMap<>(connectionMap);
        this.selectionRepository = selectionRepository;
        this.bleCliqKeyActivateGlobalListener = bleCliqKeyActivateGlobalListener;
        this.bleCliqKeyActivateOnlineOpenGlobalListener = bleCliqKeyActivateOnlineOpenGlobalListener;
        start();
        BleCliqKeyActivate.init(ContextProvider.getApplicationContext(), bleCliqKeyActivateGlobalListener);
        BleCliqKeyActivateOnlineOpen.init(ContextProvider.getApplicationContext(), bleCliqKeyActivateOnlineOpenGlobalListener);
    }

    private void start() {
        logger.debug("start()");
        CliqConnectSdk.initOnlineOpen(ContextProvider.getApplicationContext(), new BleCliqKeyOnlineOpenListener(bleKeyServiceListener, generalSettings));
        EventBusProvider.register(this);
    }

    /**
     * Returns true only when a connect was actually initiated. Stale DISCONNECTED statuses are
     * repaired first so those keys can qualify. The first selected container that passes
     * IsReadyForConnecting is then tried; the predicate checks each key's status at the moment it
     * is evaluated.
     */
    public boolean tryConnectToAnyBleDevice() {
        boolean success = false;
        List<BleKeyContainer> list = selectionRepository.listSelected();
        updateKeyStatusFromCliqConnectSdkIfNeeded();
        // find returns the first match in list order, or null. An empty selection, or no match,
        // leads to the warning and a false result.
        BleKeyContainer bleKeyContainer = IterableUtils.find(list, new IsReadyForConnecting(list));
        if (bleKeyContainer == null) {
            logger.warning("No key found that is OK to connect to.");
        } else {
            MacAddress macAddress = bleKeyContainer.getMacAddress();
            // The manager may return null here; connectToBleDeviceNoValidateState handles that by
            // asking for scanning instead of connecting.
            success = tryConnectToBleDevice(macAddress, bleCliqKeyConnectionManager.get(macAddress));
        }
        return success;
    }

    /**
     * Only containers marked DISCONNECTED are examined. Each one whose SDK connection is
     * DISCONNECTED and in range gets AVAILABLE or OAD_AVAILABLE back, and a status event is posted
     * for each repaired key.
     */
    private void updateKeyStatusFromCliqConnectSdkIfNeeded() {
        // filteredIterable is a lazy view, so the status test runs while forEach walks the
        // selection, not at this line.
        Iterable<BleKeyContainer> disconnectedKeys = IterableUtils.filteredIterable(selectionRepository.listSelected(), bleKeyContainer -> bleKeyContainer.getStatus() == AbstractKeyContainer.State.DISCONNECTED);
        // Workaround for CPA-3479: keys marked as disconnected whose SDK connection is
        // disconnected but in range get their available status back.
        IterableUtils.forEach(disconnectedKeys, (bleKeyContainer -> {
            BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(bleKeyContainer.getMacAddress());
            if (bleCliqKeyConnection != null
                    && bleCliqKeyConnection.getState() == BleCliqConnectionState.DISCONNECTED
                    && bleCliqKeyConnection.isInRange()) {
                logger.info("Workaround applied for CPA-3479 to repair the key status.");
                // A key that advertises OAD mode becomes OAD_AVAILABLE rather than AVAILABLE,
                // keeping firmware-upgrade keys distinct in the status the UI and the readiness
                // checks see.
                bleKeyContainer.setStatus(bleCliqKeyConnection.isInOadMode()
                        ? AbstractKeyContainer.State.OAD_AVAILABLE
                        : AbstractKeyContainer.State.AVAILABLE);
                EventBusProvider.post(new CliqKeyStatusUpdated());
            }
        }));
    }

    /**
     * Dispatches on the SDK connection state, passing the container's status as read before any
     * change, so each helper can tell a first transition from a repeated callback. A state not
     * listed below throws UnsupportedOperationException inside the SDK callback.
     */
    @Override
    public void onChanged(final BleCliqKeyConnection connection) {
        logger.debug(String.format("onChanged(connection=[%s])", connection));
        final MacAddress macAddress = connection.getMacAddress();

        final BleKeyContainer container = selectionRepository.getSelected(macAddress);
        final AbstractKeyContainer.State status;

        if (container == null) {
            logger.warning("Event for unknown key. Unregistering listener + ignoring...");
            // Unregistering stops further callbacks for a key that is no longer selected, instead
            // of ignoring each one again.
            connection.unregisterBackgroundListener(this);
            return;
        }

        final BleCliqConnectionState state = connection.getState();
        status = container.getStatus();

        switch (state) {
            case CONNECTING:
                onChangedConnecting(connection, macAddress, container, status);
                break;
            case CONNECTED:
                onChangedConnected(connection, macAddress, container);
                break;
            // DISCONNECTING and DISCONNECTED share one path, so a key that has only begun to
            // disconnect is already marked DISCONNECTED and a reconnect is attempted.
            case DISCONNECTING:
            case DISCONNECTED:
                onChangedDisconnected(connection, macAddress, status);
                break;
            case IDENTIFYING:
                onChangedIdentifying(connection, macAddress, container, status);
                break;
            case PAIRING:
                onChangedPairing(connection, macAddress, container, status);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported state: " + state);
        }
    }

    /**
     * Maps the three known error types to string resources and posts an error dialog keyed by the
     * MAC string. Any other type throws UnsupportedOperationException.
     */
    @Override
    public void onConnectionError(BleCliqKeyConnection connection, BleCliqKeyConnectionError error) {
        logger.warning(String.format("onConnectionError(connection=[%s],error=[%s])", connection, error));
        String message;
        switch (error.getType()) {
            case BROKEN_KEY:
                message = getString(R.string.error_key_broken);
                break;
            case INVALID_BONDING:
                message = getString(R.string.device_key_connection_error_peripheral_reset_info);
                break;
            case BLE_TIMEOUT:
                message = getString(R.string.error_key_timeout);
                break;
            default:
                throw new UnsupportedOperationException("Unknown error!");
        }
        EventBusProvider.post(new DialogEventBuilder().withKeyId(connection.getMacAddress().toString()).withText(message).buildError());
    }

    /**
     * Open results that arrive while an SDK operation is running on the connection are dropped.
     * Otherwise the result is forwarded to LockOpenResultNotifier with null as its third argument.
     */
    @Override
    public void onCylinderOpenResultReceived(final BleCliqKeyConnection connection, final BleCliqCylinderOpenResult result) {
        logger.info(String.format("onCylinderOpenResultReceived(connection=[%s],result=[%s])", connection, result));
        if (connection.isOperationRunning()) {
            logger.info("Operation is running. Ignoring this error...");
            return;
        }
        LockOpenResultNotifier.notify(
                connection.getMacAddress(),
                result,
                null);
    }

    /**
     * Re-attaches the list listener and replays onAdded for every connection already in the list,
     * so keys present before attachment go through the same path as ones added later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothEnabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        list.registerBackgroundListener(listListener);
        for (BleCliqKeyConnection bleCliqKeyConnection : list.getAll()) {
            listListener.onAdded(bleCliqKeyConnection);
        }
    }

    /**
     * Detaches the list listener. Only containers that are AVAILABLE or OAD_AVAILABLE become
     * DISCONNECTED, with one status event per changed container; keys in any other state, such as
     * IDENTIFIED or CONNECTING, keep their status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SystemBluetoothDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        list.unregisterBackgroundListener(listListener);
        for (BleKeyContainer container : selectionRepository.listSelected()) {
            AbstractKeyContainer.State previousState = container.getStatus();
            if (previousState != AbstractKeyContainer.State.AVAILABLE && previousState != AbstractKeyContainer.State.OAD_AVAILABLE) {
                continue;
            }
            container.setStatus(AbstractKeyContainer.State.DISCONNECTED);
            EventBusProvider.post(new CliqKeyStatusUpdated(container));
        }
    }

    /**
     * Same steps as the Bluetooth-enabled handler: attach the list listener, then replay onAdded
     * for each known connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InternalRequestStartScanning event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        list.registerBackgroundListener(listListener);
        for (BleCliqKeyConnection bleCliqKeyConnection : list.getAll()) {
            listListener.onAdded(bleCliqKeyConnection);
        }
    }

    /**
     * Only list notifications stop here; connections already registered through
     * registerBackgroundListener keep delivering onChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestStopScanning event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        list.unregisterBackgroundListener(listListener);
    }

    /**
     * Feeds the PIN into the pending activation-with-online-open flow. The remote URL is added
     * when settings hold one for the key's MksId. A missing connection throws
     * IllegalStateException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProceedWithStartActivationAndOnlineOpen event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);

        if (bleCliqKeyConnection == null) {
            throw new IllegalStateException("Request to activate + OO with a missing connection");
        }

        MksId mksId = bleCliqKeyConnection.requireDevice().getMksId();
        String url = generalSettings.getRemoteUrl(mksId);
        // No configured remote URL for this MKS selects the single-argument proceed.
        if (url == null) {
            bleCliqKeyActivateOnlineOpenGlobalListener.proceed(event.getPin());
        } else {
            bleCliqKeyActivateOnlineOpenGlobalListener.proceed(event.getPin(), url);
        }
    }

    /**
     * Tells the pending activation-with-online-open flow to drop the current request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestCancelActivationAndOnlineOpen event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        bleCliqKeyActivateOnlineOpenGlobalListener.ignore();
    }

    /**
     * Tells the pending plain-activation flow to drop the current request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestCancelActivation event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        bleCliqKeyActivateGlobalListener.ignore();
    }

    /**
     * Starts the firmware upgrade by posting InternalRequestUpgradeBleFw, but only if the selected
     * container is flagged as being in OAD mode; otherwise the event is only logged as an error. A
     * missing container throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OadKeyConnectedAndReady event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        BleKeyContainer container = selectionRepository.getSelected(event.getMacAddress());

        if (container == null) {
            throw new IllegalStateException(ERROR_MESSAGE_KEY_BEING_UPDATED_NOT_SET);
        }
        // The flag read here is the one the BleKeyStatusUpdated handler copies from SDK status
        // events.
        if (container.isOadMode()) {
            logger.info("Connected in OAD mode");
            EventBusProvider.post(new InternalRequestUpgradeBleFw(container.getMacAddress()));
        } else {
            logger.error("Received incompatible event for OAD mode: " + event);
        }
    }

    /**
     * If the global activation listener is already running, the PIN goes to that pending flow.
     * Otherwise the important notification is cancelled and a new BleCliqKeyActivateOperation is
     * started. In both branches a missing connection throws IllegalStateException, and a refused
     * execute() posts the error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestStartActivation event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);

        if (bleCliqKeyActivateGlobalListener.isRunning()) {
            if (bleCliqKeyConnection == null) {
                throw new IllegalStateException("Request to activate with a missing connection");
            }
            bleCliqKeyActivateGlobalListener.proceed(ContextProvider.getApplicationContext(), bleCliqKeyConnection, event.getPin());
        } else {
            if (bleCliqKeyConnection == null) {
                throw new IllegalStateException("Request to activate with a missing connection");
            }
            NotificationUtil.cancelImportantNotification();
            BleCliqKeyActivateOperationListener listener = new BleCliqKeyActivateOperationListener(bleKeyServiceListener);
            if (!getNewActivateOperation(ContextProvider.getApplicationContext(), bleCliqKeyConnection, event.getPin(), listener).execute()) {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        }
    }

    /**
     * Cancels the important notification and starts a deactivate operation. A missing connection
     * throws, and an operation that will not start shows the generic error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestStartDeactivation event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);

        if (bleCliqKeyConnection == null) {
            throw new IllegalStateException("Request to deactivate with a missing connection");
        }
        NotificationUtil.cancelImportantNotification();
        BleCliqKeyDeactivateOperationListener listener = new BleCliqKeyDeactivateOperationListener();
        if (!getNewDeactivateOperation(ContextProvider.getApplicationContext(), bleCliqKeyConnection, listener).execute()) {
            logger.warning("Operation cannot be started. Busy?");
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
        }
    }

    /**
     * Unlike activation and deactivation, a missing connection here is only logged and the request
     * is dropped without an exception or a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestStartPinChange event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);

        if (bleCliqKeyConnection == null) {
            logger.warning("Request to change PIN for key with a missing connection. Ignoring...");
        } else {
            NotificationUtil.cancelImportantNotification();
            BleCliqKeyChangePinOperationListener listener = new BleCliqKeyChangePinOperationListener();
            if (!getNewChangePinOperation(ContextProvider.getApplicationContext(), bleCliqKeyConnection, event.getOldPin(), event.getNewPin(), listener).execute()) {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        }
    }

    /**
     * Scanning is disabled first because tryConnectToBleDevice refuses to connect while
     * bleCliqScanner.isScanning() is true. The boolean result of the attempt is not used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestConnect event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        logger.info("Will now disable scanning.");
        bleCliqScanner.disableScanning();
        MacAddress macAddress = event.getMacAddress();
        tryConnectToBleDevice(macAddress, bleCliqKeyConnectionManager.get(macAddress));
    }

    /**
     * Starts the SDK's init-OAD operation on the key's connection. A null connection logs an
     * assertion and returns, and a refused start posts the generic error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestBleUpgradeBleFw event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);
        if (bleCliqKeyConnection == null) {
            logger.assertion("Connection was null!");
            return;
        }
        BleCliqKeyInitOadOperation bleCliqKeyInitOadOperation = new BleCliqKeyInitOadOperation(ContextProvider.getApplicationContext(), bleCliqKeyConnection, new BleCliqKeyInitOadOperationListener());
        if (!bleCliqKeyInitOadOperation.execute()) {
            logger.warning("Operation cannot be started. Busy?");
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
        }
    }

    /**
     * Copies the OAD flag from the event into the container, looked up in the full repository
     * rather than only the selected keys. MACs unknown to the repository are ignored. The
     * onChanged helpers post this event, so their updates land here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        UnmodifiableRepository<MacAddress, BleKeyContainer> repository = BleKeyContainerRepositoryFactory.getRepository();
        final MacAddress macAddress = event.getMacAddress();
        if (repository.contains(macAddress)) {
            final BleKeyContainer bleKeyContainer = repository.nullSafeGet(macAddress);
            bleKeyContainer.setOadMode(event.isOadMode());
        }
    }

    /**
     * Needs a connection and a selected container carrying both an AA code and an MKS name; a
     * missing connection throws IllegalStateException, and the other missing values throw
     * NullPointerException from requireNonNull. Together they build the MksId used to look up a
     * remote update URL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestStartUpdate event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(macAddress);
        if (bleCliqKeyConnection == null) {
            throw new IllegalStateException("Request to update with a missing connection");
        }
        Context context = ContextProvider.getApplicationContext();

        final BleKeyContainer updateContainer = Objects.requireNonNull(selectionRepository.getSelected(macAddress));
        MksId mksId = new MksId(
                Objects.requireNonNull(updateContainer.getAaCode()),
                MksName.fromString(Objects.requireNonNull(updateContainer.getMksName()))
        );

        // A null URL makes getNewUpdateOperation build the operation without a URL.
        String url = new GeneralSettings().getRemoteUrl(mksId);

        // The progress dialog is posted only after execute() has accepted the operation; a refusal
        // posts the error dialog instead.
        if (getNewUpdateOperation(context, bleCliqKeyConnection, new BleCliqKeyUpdateOperationListener(), url).execute()) {
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.generic_updating)).buildProgress());
        } else {
            logger.warning("Operation cannot be started. Busy?");
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
        }
    }

    /**
     * Works only for keys in connectionMap; otherwise validateConnectionIsKnown throws before any
     * dialog is posted. A connected, non-OAD key with a pairing mode other than NO_PAIRING is
     * forgotten with false and the paired listener. Every other case uses true and the local
     * listener. On success this service stops listening to the connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestBleUnpair event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        validateConnectionIsKnown(macAddress);
        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString())
                .withText(getString(R.string.device_key_unpairing)).buildProgress());

        BleCliqKeyConnection bleCliqKeyConnection = Objects.requireNonNull(connectionMap.get(macAddress));
        // Example: a key in OAD mode, or one that is disconnected, fails this test and goes to the
        // local branch even when it was paired.
        if (bleCliqKeyConnection.getState() == BleCliqConnectionState.CONNECTED && !bleCliqKeyConnection.isInOadMode()
                && bleCliqKeyConnection.getPairingMode() != BleCliqPairingMode.NO_PAIRING) {
            boolean success = bleCliqKeyConnection.disconnectAndForget(false, new PairedBleCliqKeyConnectionForgetListener());
            if (success) {
                bleCliqKeyConnection.unregisterBackgroundListener(this);
            } else {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        } else {
            boolean success = bleCliqKeyConnection.disconnectAndForget(true, new LocalBleCliqKeyConnectionForgetListener());
            if (success) {
                bleCliqKeyConnection.unregisterBackgroundListener(this);
            } else {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        }
    }

    /**
     * Reads connectionMap directly. When there is no entry, the key is removed from the app only,
     * by posting BleKeyUnpairingSucceeded, and the SDK is not asked to forget it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BleKeyRequestForceRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        MacAddress macAddress = event.getMacAddress();
        BleCliqKeyConnection bleCliqKeyConnection = connectionMap.get(macAddress);
        if (bleCliqKeyConnection == null) {
            logger.warning("Connection was null. Removing from app only (not from SDK)...");
            EventBusProvider.post(new BleKeyUnpairingSucceeded(macAddress));
        } else {
            boolean success = bleCliqKeyConnection.disconnectAndForget(true, new LocalBleCliqKeyConnectionForgetListener());
            if (success) {
                bleCliqKeyConnection.unregisterBackgroundListener(this);
            } else {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        }
    }

    /**
     * Removes only the operating system's bond for this MAC. A failure is reported through
     * bleKeyServiceListener, while success produces no event here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestBleUnpairLocally bleUnpairLocally) {
        logger.debug(String.format("onEvent(event=[%s])", bleUnpairLocally));
        MacAddress macAddress = bleUnpairLocally.getMacAddress();
        removePairingWithReflection(macAddress);
    }

    /**
     * Does nothing for a MAC that has no entry in connectionMap. On a failed disconnect the
     * listener stays registered and only an error is logged.
     */
    void disconnect(MacAddress message) {
        logger.warning(String.format("disconnect(macAddress=[%s])", message));
        BleCliqKeyConnection bleCliqKeyConnection = connectionMap.get(message);
        if (bleCliqKeyConnection != null) {
            boolean success = bleCliqKeyConnection.disconnect();
            if (success) {
                bleCliqKeyConnection.unregisterBackgroundListener(this);
            } else {
                logger.error("Could not disconnect key: " + message);
            }
        }
    }

    /**
     * The gates run in a fixed order: Bluetooth off logs and refuses; an active scan posts
     * RequestStopScanning and refuses; a busy other key logs and refuses; otherwise a connect is
     * attempted. Returns true only if connect() was started. Example: with keys A and B selected
     * and an operation running on B, connecting A is refused, while connecting B itself passes
     * because allExcept drops B.
     */
    private boolean tryConnectToBleDevice(MacAddress macAddress, BleCliqKeyConnection bleCliqKeyConnection) {
        boolean isBluetoothEnabled = getBluetoothAdapter().isEnabled();
        boolean success = false;
        if (isBluetoothEnabled && bleCliqScanner.isScanning()) {
            connectToBleDeviceFailureDueToScanning(macAddress);
        } else if (isBluetoothEnabled && isAnyKeyBusyExcept(macAddress)) {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Another key is busy."));
        } else if (isBluetoothEnabled) {
            success = connectToBleDeviceNoValidateState(macAddress, bleCliqKeyConnection);
        } else {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Bluetooth is not enabled."));
        }
        return success;
    }

    /**
     * A null connection, an out-of-range key or a refused connect() all post
     * RequestStartScanningIfNotBusy, so discovery can find the key again. Only a successful
     * connect() registers this listener and records the MAC in connectionMap.
     */
    private boolean connectToBleDeviceNoValidateState(MacAddress macAddress, BleCliqKeyConnection bleCliqKeyConnection) {
        boolean success = false;
        if (bleCliqKeyConnection == null) {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Connection is not known."));
            EventBusProvider.post(new RequestStartScanningIfNotBusy());
        } else if (bleCliqKeyConnection.isInRange()) {
            success = bleCliqKeyConnection.connect();
            if (success) {
                // Registration makes onChanged run for this key, and the map entry is what unpair,
                // force removal and disconnect rely on.
                bleCliqKeyConnection.registerBackgroundListener(this);
                connectionMap.put(macAddress, bleCliqKeyConnection);
                logger.debug(String.format("Successfully mapped MAC address %s to connection instance: %s", macAddress, bleCliqKeyConnection));
            } else {
                logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Failed to initiate connection (CLIQ Connect SDK)."));
                EventBusProvider.post(new RequestStartScanningIfNotBusy());
            }
        } else {
            logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Connection is not in range."));
            EventBusProvider.post(new RequestStartScanningIfNotBusy());
        }
        return success;
    }

    /**
     * tryConnectToBleDevice returns false in this case; this method only logs and asks scanning to
     * stop.
     */
    private void connectToBleDeviceFailureDueToScanning(MacAddress macAddress) {
        // No connection attempt while scanning; scanning is asked to stop instead.
        logger.warning(String.format(ERROR_MESSAGE_TEMPLATE_CONNECT, macAddress, "Busy scanning."));
        logger.info("Will now request scanning to be stopped to try to connect to this key.");
        EventBusProvider.post(new RequestStopScanning());
    }

    /**
     * Precondition for unpairing: the key must have been connected through this service.
     */
    private void validateConnectionIsKnown(MacAddress macAddress) {
        if (!connectionMap.containsKey(macAddress)) {
            throw new IllegalStateException(ERROR_MESSAGE_GATT_NOT_SET);
        }
    }

    /**
     * Acts only when the container was not already DISCONNECTED, so repeated DISCONNECTING and
     * DISCONNECTED callbacks give one status change and one reconnect attempt. Any open OAD
     * progress dialog is also dismissed. The reconnect passes the same gates as any connect, so it
     * may be refused while scanning or while another key is busy.
     */
    private void onChangedDisconnected(final BleCliqKeyConnection connection,
                                       final MacAddress macAddress,
                                       final AbstractKeyContainer.State status) {
        if (status != AbstractKeyContainer.State.DISCONNECTED) {
            final BleKeyContainer container = selectionRepository.nullSafeGetSelected(macAddress);
            container.setStatus(AbstractKeyContainer.State.DISCONNECTED);
            EventBusProvider.post(new CliqKeyStatusUpdated(container));
            EventBusProvider.post(OadProgressDialogEvent.createDismissDialog(macAddress));
            // Just try to reconnect.
            tryConnectToBleDevice(macAddress, connection);
        }
    }

    /**
     * The first PAIRING callback sets the container's status and announces it. Later callbacks
     * while the status is already PAIRING post BleKeyStatusUpdated with RSSI, OAD flag and pairing
     * mode instead.
     */
    private void onChangedPairing(final BleCliqKeyConnection connection,
                                  final MacAddress macAddress,
                                  final BleKeyContainer container,
                                  final AbstractKeyContainer.State status) {
        if (status == AbstractKeyContainer.State.PAIRING) {
            EventBusProvider.post(new BleKeyStatusUpdated(
                    macAddress,
                    connection.getRssi(),
                    connection.isInOadMode(),
                    connection.getPairingMode()));
        } else {
            container.setStatus(AbstractKeyContainer.State.PAIRING);
            EventBusProvider.post(new CliqKeyStatusUpdated(container));
        }
    }

    /**
     * Same pattern as pairing: the first IDENTIFYING callback changes the status, and repeats post
     * BleKeyStatusUpdated with fresh RSSI, OAD flag and pairing mode.
     */
    private void onChangedIdentifying(final BleCliqKeyConnection connection,
                                      final MacAddress macAddress,
                                      final BleKeyContainer container,
                                      final AbstractKeyContainer.State status) {
        if (status == AbstractKeyContainer.State.IDENTIFYING) {
            EventBusProvider.post(new BleKeyStatusUpdated(
                    macAddress,
                    connection.getRssi(),
                    connection.isInOadMode(),
                    connection.getPairingMode()));
        } else {
            container.setStatus(AbstractKeyContainer.State.IDENTIFYING);
            EventBusProvider.post(new CliqKeyStatusUpdated(container));
        }
    }

    /**
     * A CONNECTING callback while the container already shows CONNECTING is treated as a stuck
     * attempt and triggers a gated reconnect; the first one only records the status.
     */
    private void onChangedConnecting(final BleCliqKeyConnection connection,
                                     final MacAddress macAddress,
                                     final BleKeyContainer container,
                                     final AbstractKeyContainer.State status) {
        if (status == AbstractKeyContainer.State.CONNECTING) {
            logger.warning("Possibly stuck in connecting. Will now try to reconnect.");
            tryConnectToBleDevice(macAddress, connection);
        } else {
            container.setStatus(AbstractKeyContainer.State.CONNECTING);
            EventBusProvider.post(new CliqKeyStatusUpdated(container));
        }
    }

    /**
     * Four cases are checked in order. An already IDENTIFIED key only refreshes its CliqKey and
     * posts a status update. An OAD key with an operation running is ignored. An idle OAD key
     * starts the firmware upgrade and becomes OAD_UPGRADING. Any other key is identified for the
     * first time, with version data copied into the container, after which the next key is
     * connected.
     */
    private void onChangedConnected(final BleCliqKeyConnection connection,
                                    final MacAddress macAddress,
                                    final BleKeyContainer container) {
        if (container.getStatus() == AbstractKeyContainer.State.IDENTIFIED) {
            container.setCliqKey(connection.requireDevice());
            EventBusProvider.post(new BleKeyStatusUpdated(
                    macAddress,
                    connection.getRssi(),
                    connection.isInOadMode(),
                    connection.getPairingMode()));
        } else if (connection.isInOadMode() && connection.isOperationRunning()) {
            logger.debug("Key is being upgraded. Ignoring...");
        } else if (connection.isInOadMode()) {
            boolean success =
                    getNewFwUpgradeOperation(connection)
                            .execute();
            if (success) {
                container.setStatus(AbstractKeyContainer.State.OAD_UPGRADING);
                EventBusProvider.post(new CliqKeyStatusUpdated(container));
            } else {
                logger.warning("Operation cannot be started. Busy?");
                EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.error_operation_cannot_be_started)).buildError());
            }
        } else {
            BleCliqKey bleCliqKey = connection.requireDevice();

            CliqAesKey kConnect = container.getKConnect();
            // Migration runs only while the container still holds a kConnect. cleanupKConnect is
            // called after migrate for the same key.
            if (kConnect != null) {
                KConnectMigrator kConnectMigrator = getNewKConnectMigrator();
                kConnectMigrator.migrate(bleCliqKey.getCliqIdentity(), kConnect);
                kConnectMigrator.cleanupKConnect(macAddress, container);
            }

            container.setBleHardwareVersion(bleCliqKey.getBleStackVersion());
            container.setBleFirmwareVersion(bleCliqKey.getBleFirmwareVersion());
            container.setBleSoftwareVersion(bleCliqKey.getBleFirmwareBuild());
            // IDENTIFIED is set before tryConnectToAnyBleDevice runs, so its readiness and busy
            // checks see this key's new status.
            container.setStatus(AbstractKeyContainer.State.IDENTIFIED);
            container.setCliqKey(bleCliqKey);
            container.setOadMode(connection.isInOadMode());
            container.setBleName(bleCliqKey.getMarking());
            EventBusProvider.post(new CliqKeyIdentified());
            EventBusProvider.post(OadProgressDialogEvent.createDismissDialog(macAddress));
            // False means no selected key qualified or the connect was refused; scanning is then
            // requested so other keys can be discovered.
            if (!tryConnectToAnyBleDevice()) {
                // No other key to connect to, request scanning...
                EventBusProvider.post(new RequestStartScanningIfNotBusy());
            }
        }
    }

    /**
     * A package-private, non-final factory, so a subclass in the same package can supply another
     * migrator.
     */
    KConnectMigrator getNewKConnectMigrator() {
        return new KConnectMigrator();
    }

    /**
     * True when any selected container other than the given MAC fails IsKeyIdle. With no other
     * selected keys the result is false.
     */
    private boolean isAnyKeyBusyExcept(MacAddress macAddress) {
        return IterableUtils.matchesAny(
                allExcept(selectionRepository.listSelected(), macAddress),
                new NotPredicate<>(new IsKeyIdle())
        );
    }

    /**
     * Builds a new HashSet without the given MAC, so the input order is lost and containers that
     * are equal collapse into one.
     */
    private Collection<BleKeyContainer> allExcept(Collection<BleKeyContainer> collection, MacAddress macAddress) {
        Collection<BleKeyContainer> copy = new HashSet<>();
        for (BleKeyContainer bleKeyContainer : collection) {
            if (!bleKeyContainer.getMacAddress().equals(macAddress)) {
                copy.add(bleKeyContainer);
            }
        }
        return copy;
    }

    /**
     * Reads the adapter from the system Bluetooth service on every call, so the enabled state
     * checked by callers is current.
     */
    BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) ContextProvider.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /**
     * Resolves the remote device from the MAC string and removes its bond; only a
     * BluetoothPairingRemovalException reaches the failure callback.
     */
    private void removePairingWithReflection(MacAddress macAddress) {
        logger.verbose("Trying to remove pairing with reflection.");
        try {
            removeBond(getBluetoothAdapter().getRemoteDevice(macAddress.toString()));
        } catch (BluetoothPairingRemovalException e) {
            logger.verbose("Failed to remove pairing with reflection.", e);
            bleKeyServiceListener.onBleKeyUnpairFailedLocally(macAddress);
        }
    }

    /**
     * Looks up a public no-argument method named removeBond at runtime and invokes it. Only a
     * Boolean.FALSE result counts as failure; true, or any non-Boolean result, passes. Lookup,
     * access and invocation errors are logged and rethrown wrapped in
     * BluetoothPairingRemovalException.
     */
    void removeBond(BluetoothDevice btDevice) throws BluetoothPairingRemovalException {
        try {
            // Passing null parameter types asks getMethod for the no-argument overload.
            final Method m = btDevice.getClass().getMethod("removeBond", (Class<?>[]) null);
            Object result = m.invoke(btDevice, (Object[]) null);
            if (Boolean.FALSE.equals(result)) {
                throw new BluetoothPairingRemovalException("Unable to remove bond.");
            }
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            logger.debug(e.getMessage(), e);
            throw new BluetoothPairingRemovalException(e);
        }
    }

    /**
     * Each call builds a new upgrade operation with a new listener; the caller must still call
     * execute().
     */
    BleCliqKeyBleFwUpgradeOperation getNewFwUpgradeOperation(BleCliqKeyConnection connection) {
        return new BleCliqKeyBleFwUpgradeOperation(ContextProvider.getApplicationContext(), connection, new BleCliqKeyBleFwUpgradeOperationListener());
    }

    /**
     * A separate factory, like the ones below it, so each operation can be built without touching
     * the event handlers that start it.
     */
    BleCliqKeyActivateOperation getNewActivateOperation(Context context, BleCliqKeyConnection bleCliqKeyConnection, PinCode pin, BleCliqKeyActivateOperation.Listener listener) {
        return new BleCliqKeyActivateOperation(context, bleCliqKeyConnection, pin, listener);
    }

    BleCliqKeyDeactivateOperation getNewDeactivateOperation(Context context, BleCliqKeyConnection bleCliqKeyConnection, BleCliqKeyDeactivateOperation.Listener listener) {
        return new BleCliqKeyDeactivateOperation(context, bleCliqKeyConnection, listener);
    }

    BleCliqKeyChangePinOperation getNewChangePinOperation(Context applicationContext, BleCliqKeyConnection bleCliqKeyConnection, PinCode oldPin, PinCode newPin, BleCliqKeyChangePinOperation.Listener listener) {
        return new BleCliqKeyChangePinOperation(applicationContext, bleCliqKeyConnection, oldPin, newPin, listener);
    }

    /**
     * A null URL selects the constructor without a URL; otherwise the URL is handed to the
     * operation.
     */
    BleCliqKeyUpdateOperation getNewUpdateOperation(Context context, BleCliqKeyConnection bleCliqKeyConnection, BleCliqKeyUpdateOperationListener operationListener, String url) {
        if (url == null)
            return new BleCliqKeyUpdateOperation(context, bleCliqKeyConnection, operationListener);
        else
            return new BleCliqKeyUpdateOperation(context, bleCliqKeyConnection, url, operationListener);
    }

    /**
     * Resolves a string resource through ContextProvider instead of a stored Context.
     */
    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    /**
     * Decides whether one container blocks other keys. A null container counts as not idle. A
     * container whose MAC has no SDK connection counts as idle. Otherwise it is idle only when no
     * operation runs on its connection and its status reports notBusy().
     */
    private class IsKeyIdle implements Predicate<BleKeyContainer> {
        @Override
        public boolean evaluate(BleKeyContainer bleKeyContainer) {
            boolean isBusy = false;
            if (bleKeyContainer == null) {
                return isBusy;
            }
            BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(bleKeyContainer.getMacAddress());
            if (bleCliqKeyConnection == null) {
                return !isBusy;
            }
            // Example: a connection with no operation running but a status whose notBusy() is
            // false still makes the key busy.
            isBusy = bleCliqKeyConnection.isOperationRunning() || (!bleKeyContainer.getStatus().notBusy());
            return !isBusy;
        }
    }

    /**
     * Decides whether a container may be connected now. It needs a known SDK connection that is in
     * range, a status that reports isReadyForConnecting(), and no busy key among the others in the
     * snapshot. A null container is never ready.
     */
    private class IsReadyForConnecting implements Predicate<BleKeyContainer> {
        private final Collection<BleKeyContainer> allItems;
        private final Predicate<BleKeyContainer> isBusyPredicate;

        IsReadyForConnecting(Collection<BleKeyContainer> allItems) {
            // The collection is copied once, so the busy check compares against the selection as
            // it was when the predicate was built.
            this.allItems = new HashSet<>(allItems);
            isBusyPredicate = new NotPredicate<>(new IsKeyIdle());
        }

        @Override
        public boolean evaluate(BleKeyContainer bleKeyContainer) {
            boolean isReady = false;
            if (bleKeyContainer == null) {
                return isReady;
            }
            BleCliqKeyConnection bleCliqKeyConnection = bleCliqKeyConnectionManager.get(bleKeyContainer.getMacAddress());
            if (bleCliqKeyConnection != null && bleCliqKeyConnection.isInRange() && bleKeyContainer.getStatus().isReadyForConnecting() && noOtherKeyIsBusy(bleKeyContainer)) {
                isReady = true;
            }
            return isReady;
        }

        /**
         * Uses the snapshot minus this container's MAC, so a key is never blocked by its own busy
         * state.
         */
        private boolean noOtherKeyIsBusy(BleKeyContainer container) {
            return !IterableUtils.matchesAny(allExcept(allItems, container.getMacAddress()), isBusyPredicate);
        }
    }

    /**
     * Only for testing.
     */
    static final class CallFromTestsOnly {
        /**
         * Private constructor, so the holder is never instantiated and only its static factory is
         * used.
         */
        private CallFromTestsOnly() {
        }

        /**
         * Delegates to the private constructor, which still runs start() and both SDK inits, so
         * the returned instance is already registered on the event bus.
         */
        static BleKeyService newInstance(GeneralSettings generalSettings,
                                         BleCliqKeyConnectionManager bleCliqKeyConnectionManager,
                                         BleCliqKeyConnectionList.Listener listListener,
                                         BleCliqScanner bleCliqScanner,
                                         BleKeyServiceListener bleKeyServiceListener,
                                         Map<MacAddress, BleCliqKeyConnection> connectionMap,
                                         UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository,
                                         BleCliqKeyActivateGlobalListener bleCliqKeyActivateGlobalListener,
                                         BleCliqKeyActivateOnlineOpenGlobalListener bleCliqKeyActivateOnlineOpenGlobalListener) {
            return new BleKeyService(generalSettings, bleCliqKeyConnectionManager, listListener, bleCliqScanner, bleKeyServiceListener, connectionMap, selectionRepository, bleCliqKeyActivateGlobalListener, bleCliqKeyActivateOnlineOpenGlobalListener);
        }
    }
}
