/*
 * Acts as the central, process-wide hub for CLIQ BLE keys, BLE PDs and USB PDs: it turns scan,
 * connection, update and failure events into changes on the device containers it holds, and into
 * follow-up events. Input arrives from two sides: EventBus events handled by the @Subscribe
 * methods, and direct callbacks from BleKeyService, which receives this object as its listener.
 * Each handler looks up or creates a container in the shared repositories (keyed by MAC address
 * for BLE, by serial number for USB) and updates its status, RSSI or key data. It then posts
 * CliqKeyStatusUpdated to refresh the UI, dialog or notification events for the user, or requests
 * such as connect, update and unpair for the lower services. Connection attempts are made only for
 * devices in the selection repositories whose status reports isReadyForConnecting. Nothing is
 * received until getInstance or init has built the instance, because construction registers the
 * scan receiver and the EventBus subscription.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services;

import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnectionManager;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.CliqKeyException;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.BleIdentity;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.biometrics.pin.BiometricsPinManager;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.KeyContainerSelected;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.RequestPdRemovalSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.RequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorAuthentication;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorGeneric;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorTimeOut;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationErrorWrongPin;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyActivationSuccess;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.BleKeyRequestForceRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.CliqKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestBleKeySelect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestBleKeySelectSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestKeyUnpair;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.RequestUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdSelect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.InternalRequestStartScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.SuggestDisableBluetooth;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyLockOpenResult;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyPairingFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUnpairingSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleReadResponseRssi;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.InternalRequestUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUnpair;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUnpairLocally;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.RequestBleUpgradeBleFw;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestDisconnectAndForget;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.RequestUsbPdRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdUsbFirmwareVersionResponse;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.BleService;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key.BleKeyService;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key.BleKeyServiceListener;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.pd.BlePdService;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.receivers.BleScanningStatusBroadcastReceiver;
import com.assaabloy.stg.cliqconnect.keyupdater.services.ble.receivers.BleScanningStatusBroadcastReceiverListener;
import com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd.UsbPdService;
import com.assaabloy.stg.cliqconnect.main.KeyActions;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.GenericDialogEvent;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;
import com.assaabloy.stg.cliqconnect.main.util.NotificationUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// TODO: This class needs some serious refactoring/rewrite. It's too big and does too much.
public class AvailableKeyService implements BleKeyServiceListener {
    /**
     * Reading TAG here, above its declaration, works because TAG is a static final compile-time
     * constant, so its value is already fixed when this instance field is set.
     */
    private final Logger logger = new Logger(this, TAG);

    private static final String TAG = "AvailableKeyService";
    /**
     * The lazily created singleton, set only inside the synchronized getInstance;
     * CallFromTestsOnly.resetInstance can clear it so the next call builds a fresh one.
     */
    private static AvailableKeyService instance;

    /**
     * The SDK connection managers are read only by the busy checks, which ask whether a key's or
     * PD's connection has an operation running.
     */
    private final BleCliqKeyConnectionManager bleCliqKeyConnectionManager;
    private final BleCliqPdConnectionManager bleCliqPdConnectionManager;
    private final BleService bleService;
    private final BleKeyService bleKeyService;
    private final BlePdService blePdService;
    private final UsbPdService usbPdService;

    /**
     * Holds every BLE key seen in a scan, keyed by MAC address; entries are created only by the
     * BleKeyScanFound handler, and the status and RSSI handlers ignore or look up keys here.
     */
    private final ModifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository;
    /**
     * Holds the keys the user has selected; reconnects, busy checks and unpair cleanup work from
     * this set, never from all known keys.
     */
    private final ModifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeySelectionRepository;
    /**
     * PDs follow the same split: all seen BLE PDs in blePdRepository and the user-selected ones in
     * blePdSelectionRepository, while USB PDs only have a single repository keyed by serial
     * number.
     */
    private final ModifiableRepository<MacAddress, BlePd> blePdRepository;
    private final ModifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository;
    private final ModifiableRepository<String, UsbPd> usbPdRepository;

    /**
     * Builds the production instance from the SDK singletons and the repository factories; passing
     * this to BleKeyService is what routes its activation and online-open callbacks to the
     * onBleKey... methods below.
     */
    private AvailableKeyService() {
        bleCliqKeyConnectionManager = BleCliqKeyConnectionManager.getInstance();
        bleCliqPdConnectionManager = BleCliqPdConnectionManager.getInstance();
        bleService = new BleService();
        bleKeyService = new BleKeyService(this);
        blePdService = new BlePdService();
        usbPdService = new UsbPdService();

        bleKeyRepository = BleKeyContainerRepositoryFactory.getModifiableRepository();
        bleKeySelectionRepository = BleKeyContainerRepositoryFactory.getModifiableSelectionRepository();
        blePdRepository = BlePdRepositoryFactory.getModifiableRepository();
        blePdSelectionRepository = BlePdRepositoryFactory.getModifiableSelectionRepository();
        usbPdRepository = UsbPdRepositoryFactory.getModifiableRepository();

        // The receiver's listener calls back into this instance when BLE scanning stops, which
        // starts the connect-or-rescan logic in BleScanningStatusBroadcastReceiverListenerImpl.
        BleScanningStatusBroadcastReceiver.buildAndRegister(new BleScanningStatusBroadcastReceiverListenerImpl());

        // Subscribing last means every final field is already assigned before any event handler
        // can run on this object.
        start();
    }

    /**
     * Takes every collaborator as a parameter instead of using singletons and factories, but still
     * registers the scan receiver and subscribes to the EventBus just as the default constructor
     * does.
     */
    private AvailableKeyService(final BleCliqKeyConnectionManager bleCliqKeyConnectionManager,
                                final BleCliqPdConnectionManager bleCliqPdConnectionManager,
                                final BleService bleService,
                                final BleKeyService bleKeyService,
                                final BlePdService blePdService,
                                final UsbPdService usbPdService,
                                final ModifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository,
                                final ModifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeySelectionRepository,
                                final ModifiableRepository<MacAddress, BlePd> blePdRepository,
                                final ModifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository,
                                final ModifiableRepository<String, UsbPd> usbPdRepository,
                                final KeyActions keyActions) {
        this.bleCliqKeyConnectionManager = bleCliqKeyConnectionManager;
        this.bleCliqPdConnectionManager = bleCliqPdConnectionManager;
        this.bleService = bleService;
        this.bleKeyService = bleKeyService;
        this.blePdService = blePdService;
        this.usbPdService = usbPdService;

        this.bleKeyRepository = bleKeyRepository;
        this.bleKeySelectionRepository = bleKeySelectionRepository;
        this.blePdRepository = blePdRepository;
        this.blePdSelectionRepository = blePdSelectionRepository;
        this.usbPdRepository = usbPdRepository;

        BleScanningStatusBroadcastReceiver.buildAndRegister(new BleScanningStatusBroadcastReceiverListenerImpl());

        start();
    }

    private void start() {
        logger.info("start()");

        EventBusProvider.register(this);
    }

    // Force this class to be instantiated.
    public static void init() {
        // Called only for its side effect: building the instance registers the receiver and the
        // event subscription, so handlers are live before anything else asks for the service.
        getInstance();
    }

    /**
     * synchronized makes concurrent first calls create exactly one instance; every later call
     * returns the same object.
     */
    public static synchronized AvailableKeyService getInstance() {
        if (instance == null) {
            instance = new AvailableKeyService();
        }

        return instance;
    }

    /**
     * Reacts to the end of a BLE scan: it first tries to reconnect to a known device and only asks
     * for a new scan if that fails.
     */
    private class BleScanningStatusBroadcastReceiverListenerImpl implements BleScanningStatusBroadcastReceiverListener {

        private static final String TAG = "BleScanningStatusBroadc";

        @Override
        public void onStopped() {
            // Uses the static Logger with this inner class's own TAG rather than the outer
            // instance logger.
            Logger.info(TAG, "onStopped()");

            boolean connected = tryConnectToAnyBleDevice();

            // If we could not connect to any device, start scanning.
            if (!connected) {
                // This request is not a direct scan: the RequestStartScanningIfNotBusy handler
                // below still checks for busy devices before it posts
                // InternalRequestStartScanning.
                EventBusProvider.post(new RequestStartScanningIfNotBusy());
            }
        }

        /**
         * Asks the key service and the PD service to connect to a BLE device.
         *
         * @return true if either service reported success.
         */
        private boolean tryConnectToAnyBleDevice() {
            // Both services are always asked. The caller starts a scan only if neither of them
            // connected.
            boolean result;
            result = bleKeyService.tryConnectToAnyBleDevice();

            // The non-short-circuit | is what makes the PD call run even after the key call
            // returned true; with || it would be skipped. For example, key true and PD false gives
            // true, so no scan is requested.
            result = result | blePdService.tryConnectToAnyBleDevice();

            return result;
        }
    }

    /**
     * Runs on an EventBus ASYNC thread and turns a conditional scan request into
     * InternalRequestStartScanning only when no selected key or PD is busy, by container state or
     * by a running SDK operation.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(final RequestStartScanningIfNotBusy event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // If we have busy key or PD (or operation), do not request a scan.
        List<BleKeyContainer> keys = bleKeySelectionRepository.listSelected();
        // Only selected devices are checked, so unselected ones never block a scan; with nothing
        // selected every check is false and the scan is requested.
        List<BlePd> pds = blePdSelectionRepository.listSelected();
        if (isAnyBusy(keys) || isAnyBusy(pds)
                || isAnyKeyOperationRunning(keys)
                || isAnyPdOperationRunning(pds)) {
            logger.debug("Ignoring request to start scanning since some devices are busy.");
            return;
        }

        EventBusProvider.post(new InternalRequestStartScanning());
    }

    /**
     * True when any container is in CONNECTING, OAD_CONNECTING, OAD_UPGRADING, PAIRING, PAIRED or
     * IDENTIFYING; an empty iterable gives false. AVAILABLE, OAD_AVAILABLE, DISCONNECTED and
     * IDENTIFIED do not count as busy.
     */
    private <T extends AbstractKeyContainer> boolean isAnyBusy(final Iterable<T> iterable) {
        return IterableUtils.matchesAny(iterable, container -> {
            BleKeyContainer.State status = container.getStatus();
            return status == AbstractKeyContainer.State.CONNECTING
                    || status == AbstractKeyContainer.State.OAD_CONNECTING
                    || status == AbstractKeyContainer.State.OAD_UPGRADING
                    || status == AbstractKeyContainer.State.PAIRING
                    || status == AbstractKeyContainer.State.PAIRED
                    || status == AbstractKeyContainer.State.IDENTIFYING;
        });
    }

    /**
     * Looks up each PD's SDK connection by MAC; a PD without a connection counts as idle, and the
     * loop stops at the first running operation.
     */
    private boolean isAnyPdOperationRunning(final List<BlePd> pds) {
        for (BlePd pd : pds) {
            BleCliqPdConnection connection = bleCliqPdConnectionManager.get(pd.getMacAddress());
            if (connection != null && connection.isOperationRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as for PDs, made against the key connection manager; a key with no connection
     * object is treated as idle.
     */
    private boolean isAnyKeyOperationRunning(final List<BleKeyContainer> keys) {
        for (final BleKeyContainer key : keys) {
            final BleCliqKeyConnection connection = bleCliqKeyConnectionManager.get(key.getMacAddress());
            if (connection != null && connection.isOperationRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A successful open is only logged; a failure goes to notifyLockOpenError, which posts both a
     * system notification and an error dialog.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyLockOpenResult event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        if (event.isSuccessful()) {
            logger.info("Key successfully opened lock.");
        } else {
            notifyLockOpenError(event.getMacAddress(), event.getResult(), event.getErrorCode(), event.userShouldTryAgain());
        }
    }

    /**
     * Runs on a BACKGROUND thread; the version is stored on the USB PD found by serial number,
     * then a CliqKeyStatusUpdated without a container is posted as a general refresh.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final UsbPdUsbFirmwareVersionResponse event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        // Update active USB PDs with retrieved fw versions and post
        // internal notification to update UI.
        updateElementUsbFirmwareVersionInUsbPdRepository(event.getSerialNumber(), event.getFirmwareVersion());
        EventBusProvider.post(new CliqKeyStatusUpdated());
    }

    /**
     * Marks the key IDENTIFIED before posting the status update, so the UI refresh already sees
     * the new state, and then posts a success dialog tied to the key.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyUpdateSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress macAddress = event.getMacAddress();
        // Dialog events identify BLE devices by the string form of their MAC address; the same
        // form is used in every key dialog in this class.
        String targetId = macAddress.toString();

        BleKeyContainer keyContainer = bleKeyRepository.nullSafeGet(macAddress);
        keyContainer.setStatus(BleKeyContainer.State.IDENTIFIED);

        EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));

        // Display a dialog.
        EventBusProvider.post(new DialogEventBuilder().withKeyId(targetId).withText(getString(R.string.device_key_update_succeeded)).buildSuccess());
    }

    /**
     * Mirrors the BLE key update success path for a BLE PD: status IDENTIFIED, status update
     * carrying the PD, then a success dialog keyed by the PD's MAC string.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BlePdUpdateSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress macAddress = event.getMacAddress();
        String targetId = macAddress.toString();

        BlePd blUpdatePd = blePdRepository.nullSafeGet(macAddress);
        blUpdatePd.setStatus(BleKeyContainer.State.IDENTIFIED);

        EventBusProvider.post(new CliqKeyStatusUpdated(blUpdatePd));

        // Cause a dialog to be displayed.
        EventBusProvider.post(new DialogEventBuilder().withKeyId(targetId).withText(getString(R.string.device_key_update_succeeded)).buildSuccess());
    }

    /**
     * For a USB PD the serial number is both the repository key and the dialog id.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UsbPdUpdateSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        UsbPd usbUpdatePd = usbPdRepository.nullSafeGet(event.getSerialNumber());
        usbUpdatePd.setStatus(BleKeyContainer.State.IDENTIFIED);

        EventBusProvider.post(new CliqKeyStatusUpdated(usbUpdatePd));

        // Cause a dialog to be displayed.
        EventBusProvider.post(new DialogEventBuilder().withKeyId(usbUpdatePd.getSerialNumber()).withText(getString(R.string.device_key_update_succeeded)).buildSuccess());
    }

    /**
     * Conversation failures only report to the user: ErrorDialogGenerator builds the dialog from
     * the message resource and error code, and the typed KeyContainerId ties it to a BLE key
     * rather than a PD.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyConversationFailed event) {
        logger.warning(String.format("onEvent(event=[%s])", event));

        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBleKey(event.getMacAddress()), event.getMessageResId(), event.getErrorCode()));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BlePdConversationFailed event) {
        logger.warning(String.format("onEvent(event=[%s])", event));

        // Same reporting as for keys, with a BLE PD id so the dialog is attached to the PD.
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBlePd(event.getMacAddress()), event.getMessageResId(), event.getErrorCode()));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UsbPdConversationFailed event) {
        logger.warning(String.format("onEvent(event=[%s])", event));

        // USB PDs are identified by serial number instead of MAC address in the dialog id.
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forUsbPd(event.getSerialNumber()), event.getMessageResId(), event.getErrorCode()));
    }

    /**
     * Listener callback from BleKeyService; it posts the activation success event first and then a
     * status update carrying the key's container so the UI redraws it.
     */
    @Override
    public void onBleKeyActivateSuccess(final MacAddress macAddress) {
        logger.debug(String.format("onBleKeyActivateSuccess(macAddress=[%s])", macAddress));

        /*
          TODO: Only send when key activation was unfinished previously and not every time successfully made connection.
          */

        EventBusProvider.post(new BleKeyActivationSuccess(macAddress));
        BleKeyContainer keyContainer = bleKeyRepository.nullSafeGet(macAddress);

        // Trigger a UI update.
        EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));
    }

    /**
     * The authentication failure is only forwarded as an event; unlike the generic and timeout
     * failures, it does not cancel important notifications.
     */
    @Override
    public void onBleKeyActivateAuthenticationFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateAuthenticationFailure(macAddress=[%s], errorCode=[%s])", macAddress, errorCode));

        EventBusProvider.post(new BleKeyActivationErrorAuthentication(macAddress, errorCode));
    }

    /**
     * Important notifications are cancelled before the error event is posted, so the user is not
     * left with a stale prompt while the error is shown.
     */
    @Override
    public void onBleKeyActivateGenericFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateGenericFailure(macAddress=[%s], errorCode=[%s])", macAddress, errorCode));

        // Cancel important notifications.
        NotificationUtil.cancelImportantNotification();

        EventBusProvider.post(new BleKeyActivationErrorGeneric(macAddress, errorCode));
    }

    /**
     * numTriesLeft is passed on unchanged so listeners can tell the user how many PIN attempts
     * remain.
     */
    @Override
    public void onBleKeyActivateWrongPin(final MacAddress macAddress, final int numTriesLeft, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateWrongPin(macAddress=[%s], numTriesLeft=[%s], errorCode=[%s])", macAddress, numTriesLeft, errorCode));

        EventBusProvider.post(new BleKeyActivationErrorWrongPin(macAddress, numTriesLeft, errorCode));
    }

    @Override
    public void onBleKeyActivateTimeOutFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateTimeOutFailure(macAddress=[%s], errorCode=[%s])", macAddress, errorCode));

        // Cancel important notifications.
        NotificationUtil.cancelImportantNotification();

        EventBusProvider.post(new BleKeyActivationErrorTimeOut(macAddress, errorCode));
    }

    /**
     * Instead of posting an activation error event, this shows an error dialog directly: the
     * update-required text with the update request appended, and the error code wrapped in
     * parentheses as sub text, so errorCode X shows "(X)".
     */
    @Override
    public void onBleKeyActivateNoKConnectFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateNoKConnectFailure(macAddress=[%s], errorCode=[%s])", macAddress, errorCode));

        EventBusProvider.post(new DialogEventBuilder()
                .withKeyId(macAddress.toString())
                .withText(appendUpdateRequest(getString(R.string.device_key_update_required)))
                .withSubText("(" + errorCode + ")").buildError());
    }

    /**
     * Stores the key data returned by the SDK on the container, replacing any earlier value, then
     * posts a success dialog followed by a status update carrying that container.
     */
    @Override
    public void onBleKeyActivateOnlineOpenSuccess(final MacAddress macAddress, final BleCliqKey bleCliqKey) {
        logger.debug(String.format("onBleKeyActivateOnlineOpenSuccess(macAddress=[%s])", macAddress));

        /*
          TODO: Only send when key activation was unfinished previously and not every time successfully made connection.
          */
        BleKeyContainer keyContainer = bleKeyRepository.nullSafeGet(macAddress);

        keyContainer.setCliqKey(bleCliqKey);

        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.notification_keys_online_open_succeeded)).buildSuccess());

        EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));
    }

    /**
     * An online open failure only produces a regular system notification with the lock-open-failed
     * title; no dialog is posted.
     */
    @Override
    public void onBleKeyActivateOnlineOpenFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyActivateOnlineOpenFailure(macAddress=[%s], errorCode=[%s])", macAddress, errorCode));

        // Cancel important notifications.
        NotificationUtil.cancelImportantNotification();

        String text = getString(R.string.notification_keys_online_open_failed);
        NotificationUtil.postRegularNotification(getString(R.string.notification_title_lock_open_failed), text);
    }

    /**
     * Handles a separate online-open success callback exactly like
     * onBleKeyActivateOnlineOpenSuccess: store the key data, show a success dialog, post a status
     * update.
     */
    @Override
    public void onBleKeyOnlineOpenSucceeded(final MacAddress macAddress, final BleCliqKey bleCliqKey) {
        logger.debug(String.format("onBleKeyOnlineOpenSucceeded(macAddress=[%s], key=[%s])",
                macAddress, bleCliqKey));

        /*
          TODO: Only send when key activation was unfinished previously and not every time successfully made connection.
          */
        BleKeyContainer keyContainer = bleKeyRepository.nullSafeGet(macAddress);
        keyContainer.setCliqKey(bleCliqKey);

        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.notification_keys_online_open_succeeded)).buildSuccess());
        EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));
    }

    /**
     * Like the activation-time online open failure, this cancels important notifications and posts
     * only a regular notification.
     */
    @Override
    public void onBleKeyOnlineOpenFailure(final MacAddress macAddress, final String errorCode) {
        logger.warning(String.format("onBleKeyOnlineOpenFailure(macAddress=[%s], errorCode=[%s])",
                macAddress, errorCode));

        // Cancel important notifications.
        NotificationUtil.cancelImportantNotification();

        String text = getString(R.string.notification_keys_online_open_failed);
        NotificationUtil.postRegularNotification(getString(R.string.notification_title_lock_open_failed), text);
    }

    /**
     * Reports that unpairing on the phone side failed, with a dialog carrying the central reset
     * information text.
     */
    @Override
    public void onBleKeyUnpairFailedLocally(final MacAddress macAddress) {
        logger.warning(String.format("onBleKeyUnpairFailedLocally(macAddress=[%s],)", macAddress));

        EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(getString(R.string.device_key_connection_error_central_reset_info)).buildError());
    }

    /**
     * Handles repeated advertisements of a key already in bleKeyRepository: it refreshes RSSI, OAD
     * mode, pairing mode and last-seen time, adjusts the status, posts an update and, for selected
     * keys, tries to connect.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));

        MacAddress macAddress = event.getMacAddress();
        BleKeyContainer knownBleKey = bleKeyRepository.get(macAddress);

        // Keys enter the repository only through BleKeyScanFound, so a status event for an unknown
        // MAC is dropped rather than creating a container.
        if (knownBleKey == null) {
            logger.debug(String.format("Ignoring event for unknown key (mac address=[%s])...", macAddress));
            return;
        }

        // Update the BLE identity.
        knownBleKey.setRssi(event.getRssi());

        // Update state based on if this is a OAD key or not.
        knownBleKey.setOadMode(event.isOadMode());
        knownBleKey.setPairingMode(event.getPairingMode());
        knownBleKey.setLastObserved(TimeUtil.currentTimeMillis());

        // Update state of key.
        BleKeyContainer.State curStatus = knownBleKey.getStatus();

        // State table: a non-OAD advertisement while DISCONNECTED or in any OAD state gives
        // AVAILABLE; an OAD advertisement while not in an OAD state gives OAD_AVAILABLE; otherwise
        // the state stays. For example, CONNECTING with a non-OAD advertisement stays CONNECTING,
        // and IDENTIFIED with an OAD advertisement becomes OAD_AVAILABLE.
        if (!knownBleKey.isOadMode() && statusIsOadOrDisconnected(curStatus)) {
            logger.verbose("Changing key state to Available");
            knownBleKey.setStatus(AbstractKeyContainer.State.AVAILABLE);
        } else if (knownBleKey.isOadMode() && !statusIsOad(curStatus)) {
            logger.verbose("Changing key state to OAD Available");
            knownBleKey.setStatus(BleKeyContainer.State.OAD_AVAILABLE);
        } else {
            logger.verbose("Keeping current state: " + curStatus);
        }

        // The status update is posted for every known key, selected or not, before any connection
        // attempt.
        EventBusProvider.post(new CliqKeyStatusUpdated(knownBleKey));

        // Try to connect if this key is selected.
        if (bleKeySelectionRepository.containsSelected(macAddress)) {
            // tryToConnectToBleKey also checks isReadyForConnecting, so advertisements that arrive
            // while a connection is in progress do not start a second attempt.
            tryToConnectToBleKey(macAddress);
        }
    }

    /**
     * Only the RSSI of a known key is refreshed; readings for unknown MACs are dropped, and the
     * bare CliqKeyStatusUpdated asks for a general UI refresh.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleReadResponseRssi event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        BleKeyContainer knownBleKey = bleKeyRepository.get(event.getMacAddress());
        if (knownBleKey != null) {
            knownBleKey.setRssi(event.getRssi());

            EventBusProvider.post(new CliqKeyStatusUpdated());
        }
    }

    /**
     * Handles PD advertisements: it refreshes last-seen time and RSSI, moves the PD between
     * DISCONNECTED and AVAILABLE depending on range, and requests a connection for a selected PD
     * that is ready.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BlePdStatusUpdated event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress pdMacAddress = event.getMacAddress();
        BlePd updatePd = blePdRepository.nullSafeGet(pdMacAddress);

        // Keep track of when this PD was last observed.
        updatePd.setLastObserved(TimeUtil.currentTimeMillis());
        updatePd.setRssi(event.getRssi());

        // Update state of PD
        if (updatePd.isOutOfRange()) {
            updatePd.setStatus(BleKeyContainer.State.DISCONNECTED);
        } else {
            if (updatePd.getStatus() == AbstractKeyContainer.State.DISCONNECTED) {
                updatePd.setStatus(BleKeyContainer.State.AVAILABLE);
            }
        }

        // A selected PD gets a status update carrying the PD itself; an unselected one only
        // triggers a bare refresh.
        boolean isSelected = blePdSelectionRepository.containsSelected(pdMacAddress);
        EventBusProvider.post(
                isSelected ? new CliqKeyStatusUpdated(updatePd) : new CliqKeyStatusUpdated());

        // If a selected PD is ready for connecting, request a connection to it.
        if (isSelected && updatePd.getStatus().isReadyForConnecting()) {
            EventBusProvider.post(new BlePdRequestConnect(pdMacAddress));

        } else if (isSelected) {
            logger.warning(String.format("Not in a state to start a new connection attempt to PD (mac address=[%s], status=[%s]). Ignoring...", pdMacAddress, updatePd.getStatus()));
        } else {
            logger.verbose(String.format("PD (mac address=[%s]) is not selected. Ignoring...", pdMacAddress));
        }
    }

    /**
     * After a failed pairing it refreshes the UI, shows the peripheral reset information with the
     * error code, and retries the connection if the key is still selected.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyPairingFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        EventBusProvider.post(new CliqKeyStatusUpdated());

        MacAddress macAddress = event.getMacAddress();

        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBleKey(macAddress), R.string.device_key_connection_error_peripheral_reset_info, event.getErrorCode()));

        // Reconnect if the key is selected.
        if (bleKeySelectionRepository.containsSelected(macAddress)) {
            tryToConnectToBleKey(macAddress);
        }
    }

    /**
     * Both removal requests run on a BACKGROUND thread and pass a typed KeyContainerId to
     * removePd, which picks the BLE or USB branch.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final RequestUsbPdRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        removePd(KeyContainerId.forUsbPd(event.getSerialNumber()));
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final RequestBlePdRemoval event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        removePd(KeyContainerId.forBlePd(event.getMacAddress()));
    }

    /**
     * For a BLE PD, removal only acts on a selected PD: it is set DISCONNECTED, dropped from the
     * selection repository (not from blePdRepository), disconnected and forgotten, and success is
     * posted. A USB PD is removed from its repository, and its dialog is dismissed. An id that is
     * not found posts nothing.
     */
    private void removePd(final KeyContainerId elementId) {
        if (elementId.isForBlePd()) {
            MacAddress macAddress = elementId.getMacAddress();
            if (blePdSelectionRepository.containsSelected(macAddress)) {
                AbstractKeyContainer updatePd = blePdSelectionRepository.nullSafeGetSelected(macAddress);
                // The status is set on the container fetched from the selection before it is
                // removed from the selection.
                updatePd.setStatus(AbstractKeyContainer.State.DISCONNECTED);

                blePdSelectionRepository.removeSelected(macAddress);

                // Disconnect from it.
                EventBusProvider.post(new BlePdRequestDisconnectAndForget(macAddress));
                // Success is posted right after the disconnect request, without waiting for the
                // disconnect to finish.
                EventBusProvider.post(new RequestPdRemovalSucceeded(elementId));
            }
        } else if (elementId.isForUsbPd()) {
            String serialNumber = elementId.getSerialNumber();
            if (usbPdRepository.contains(serialNumber)) {
                usbPdRepository.remove(serialNumber);

                EventBusProvider.post(new RequestPdRemovalSucceeded(elementId));
                // Dismissing by serial number closes any open dialog tied to this USB PD, which is
                // the dialog id used for USB PDs.
                EventBusProvider.post(GenericDialogEvent.createDismissDialog(serialNumber));
            }
        } else {
            logger.warning("Trying to remove unknown PD. Ignoring...");
        }
    }

    /**
     * Selecting a PD adds it to the selection at most once, but the success and
     * KeyContainerSelected events are posted even when it was already selected.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RequestBlePdSelect event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress pdMacAddress = event.getMacAddress();
        BlePd pd = blePdRepository.nullSafeGet(pdMacAddress);

        // Add the PD to the repository of selected PDs.
        if (!blePdSelectionRepository.containsSelected(pdMacAddress)) {
            blePdSelectionRepository.addSelected(pd);
        }

        EventBusProvider.post(new RequestBlePdSelectSucceeded(pdMacAddress));
        EventBusProvider.post(new KeyContainerSelected());

        // Start establishing communication.
        if (pd.getStatus().isReadyForConnecting()) {
            EventBusProvider.post(new BlePdRequestConnect(pdMacAddress));
        } else {
            logger.warning(String.format("Not in a state to start a new connection attempt to PD (mac address=[%s], status=[%s]). Ignoring...", pdMacAddress, pd.getStatus()));
        }
    }

    /**
     * Selects a known key and starts connecting; the key must already be in bleKeyRepository from
     * a scan.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RequestBleKeySelect event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress keyMacAddress = event.getMacAddress();
        BleKeyContainer knownKey = bleKeyRepository.nullSafeGet(keyMacAddress);

        // Add the key to the repository of selected keys.
        bleKeySelectionRepository.addSelected(knownKey);

        EventBusProvider.post(new RequestBleKeySelectSucceeded(keyMacAddress));
        EventBusProvider.post(new KeyContainerSelected());

        // Start establishing communication.
        tryToConnectToBleKey(keyMacAddress);
    }

    /**
     * An identified key can be unpaired through the device, so RequestBleUnpair is posted;
     * otherwise the user is offered a confirmation dialog whose action posts
     * BleKeyRequestForceRemoval for local removal.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RequestKeyUnpair event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        MacAddress keyMacAddress = event.getMacAddress();
        BleKeyContainer knownKey = bleKeyRepository.nullSafeGet(keyMacAddress);

        if (knownKey.isIdentified()) {
            EventBusProvider.post(new RequestBleUnpair(keyMacAddress));
        } else {
            // Display dialog with option to unpair locally.
            EventBusProvider.post(new DialogEventBuilder().withKeyId(keyMacAddress.toString())
                    .withText(
                            getString(R.string.device_key_connection_info_peripheral_unpair_key_not_connected_title))
                    .withSubText(getString(R.string.device_key_connection_info_peripheral_unpair_key_not_connected))
                    .buildConfirmation(getString(R.string.action_unpair), new BleKeyRequestForceRemoval(keyMacAddress)));
        }
    }

    /**
     * Once the device confirms unpairing, the key is dropped from the selection and cleaned up
     * locally in removeBleKeyFromDevice.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final BleKeyUnpairingSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        removeBleKeyFromDevice(event.getMacAddress());
    }

    /**
     * Dispatches a generic update request by id kind to the matching BLE key, BLE PD or USB PD
     * path; an id of none of these kinds is only logged as an assertion.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final RequestStartUpdate event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));

        // TODO: Ignore this call if we already are updating the same device.

        final KeyContainerId id = event.getId();

        if (id.isForBleKey()) {
            requestBleKeyStartUpdate(id.getMacAddress());
        } else if (id.isForBlePd()) {
            requestBlePdStartUpdate(id.getMacAddress());
        } else if (id.isForUsbPd()) {
            requestUsbPdStartUpdate(id.getSerialNumber());
        } else {
            logger.assertion(String.format("Unknown element id %s.", id));
        }
    }

    /**
     * The key is looked up in the repository of all known keys, not only selected ones; if it is
     * missing, an error is logged and no update request is posted.
     */
    private void requestBleKeyStartUpdate(final MacAddress id) {
        BleKeyContainer updateKey = bleKeyRepository.get(id);

        if (updateKey != null) {
            logger.info(String.format("UPDATE KEY %s", id));

            EventBusProvider.post(new BleKeyRequestStartUpdate(id));
        } else {
            logger.error(String.format("Could not find BLE key with MAC address %s in repository.",
                    id));
        }
    }

    /**
     * Same lookup-then-post rule as for keys, for a BLE PD found by MAC address.
     */
    private void requestBlePdStartUpdate(final MacAddress id) {
        BlePd updatePd = blePdRepository.get(id);

        if (updatePd != null) {
            logger.info(String.format("UPDATE BLE PD %s", id));

            EventBusProvider.post(new BlePdRequestStartUpdate(id));
        } else {
            logger.error(String.format("Could not find BLE PD with MAC address %s in repository.",
                    id));
        }
    }

    /**
     * Same rule for USB PDs, looked up by serial number.
     */
    private void requestUsbPdStartUpdate(final String serialNumber) {
        UsbPd updatePd = usbPdRepository.get(serialNumber);

        if (updatePd != null) {
            logger.info(String.format("UPDATE USB PD %s", serialNumber));

            EventBusProvider.post(new UsbPdRequestStartUpdate(serialNumber));
        } else {
            logger.error(String.format("Could not find USB PD with serial number %s in repository.",
                    serialNumber));
        }
    }

    /**
     * Internal and external firmware upgrade requests share upgradeBleFw, so both go through the
     * same state change.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final InternalRequestUpgradeBleFw event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        upgradeBleFw(event.getMacAddress());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final RequestUpgradeBleFw event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        upgradeBleFw(event.getMacAddress());
    }

    /**
     * The key is set to OAD_UPGRADING before the upgrade request is posted, so isAnyBusy already
     * treats it as busy and scan requests are ignored while the upgrade runs.
     */
    private void upgradeBleFw(final MacAddress macAddress) {
        logger.info(String.format("UPGRADE KEY BLE FW %s", macAddress));

        BleKeyContainer element = bleKeyRepository.nullSafeGet(macAddress);
        element.setStatus(BleKeyContainer.State.OAD_UPGRADING);

        EventBusProvider.post(new CliqKeyStatusUpdated());
        EventBusProvider.post(new RequestBleUpgradeBleFw(macAddress));
    }

    /**
     * Asks the user through a confirmation dialog whether to turn Bluetooth off; confirming posts
     * a DisableBluetooth event.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final SuggestDisableBluetooth event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        EventBusProvider.post(new DialogEventBuilder().withText(getString(R.string.error_ble_toggle_needed))
                .buildConfirmation(getString(R.string.action_disable_bluetooth), new DisableBluetooth()));
    }

    /**
     * Handles the first sighting of a BLE key; later sightings must come as BleKeyStatusUpdated,
     * because a repeated found event for the same MAC throws.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BleKeyScanFound event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        if (bleKeyRepository.contains(event.getMacAddress())) {
            throw new IllegalStateException("Key already exists in repository");
        }

        BleIdentity bleIdentity = new BleIdentity(event.getMacAddress(), event.getName(), event.getRssi());
        // The new container's status comes from its constructor, then the same OAD/disconnected
        // table as in onEvent(BleKeyStatusUpdated) is applied, so first and later sightings land
        // in the same state.
        BleKeyContainer blBleKey = new BleKeyContainer(bleIdentity, event.isOadMode(),
                event.getPairingMode());
        blBleKey.setLastObserved(TimeUtil.currentTimeMillis());

        AbstractKeyContainer.State curStatus = blBleKey.getStatus();
        if (!blBleKey.isOadMode() && statusIsOadOrDisconnected(curStatus)) {
            logger.verbose("Changing key state to Available");
            blBleKey.setStatus(AbstractKeyContainer.State.AVAILABLE);
        } else if (blBleKey.isOadMode() && !statusIsOad(curStatus)) {
            logger.verbose("Changing key state to OAD Available");
            blBleKey.setStatus(BleKeyContainer.State.OAD_AVAILABLE);
        } else {
            logger.verbose("Keeping current state: " + curStatus);
        }

        // The new key is only known, not selected, so no connection attempt is made here.
        bleKeyRepository.add(blBleKey);

        EventBusProvider.post(new CliqKeyStatusUpdated(blBleKey));
    }

    /**
     * Handles the first sighting of a BLE PD; a repeated found event for the same MAC throws
     * instead of updating.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final BlePdScanFound event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        if (blePdRepository.contains(event.getMacAddress())) {
            throw new IllegalStateException("PD already exists in repository");
        }

        BleIdentity bleIdentity = new BleIdentity(event.getMacAddress(), event.getName(), event.getRssi());
        BlePd updatePd = new BlePd(bleIdentity);

        // The range check uses the static helper on the event's RSSI; an out-of-range PD starts
        // DISCONNECTED, otherwise a DISCONNECTED initial status is lifted to AVAILABLE.
        if (BleIdentity.isOutOfRange(event.getRssi())) {
            updatePd.setStatus(BleKeyContainer.State.DISCONNECTED);
        } else {
            if (updatePd.getStatus() == AbstractKeyContainer.State.DISCONNECTED) {
                updatePd.setStatus(BleKeyContainer.State.AVAILABLE);
            }
        }

        updatePd.setLastObserved(TimeUtil.currentTimeMillis());

        blePdRepository.add(updatePd);

        EventBusProvider.post(new CliqKeyStatusUpdated(updatePd));
    }

    /**
     * Adds a new USB PD and asks to connect at once; unlike BLE devices, USB PDs have no selection
     * step or readiness check.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UsbPdScanFound event) {
        logger.debug(String.format("onEvent(event=[%s])", event));

        String serialNumber = event.getSerialNumber();
        if (usbPdRepository.contains(serialNumber)) {
            throw new IllegalStateException("PD already exists in repository");
        }

        UsbPd updatePd = new UsbPd(serialNumber);
        usbPdRepository.add(updatePd);

        EventBusProvider.post(new KeyContainerSelected());
        EventBusProvider.post(new UsbPdRequestConnect(serialNumber));
    }

    /**
     * Maps the lock open result to a message. Only an unknown result shows the error code. The
     * notification always gets the plain text, while the dialog may add a try-again line. For
     * example, TIMEOUT with tryAgain true gives the timeout text in the notification and "timeout
     * text, new line, try again" in the dialog, with no sub text.
     */
    private void notifyLockOpenError(final MacAddress macAddress, final BleCliqCylinderOpenResult result, final String errorCode, final boolean tryAgain) {
        String text;
        boolean showErrorCode;

        switch (result) {
            case NOT_AUTHORIZED:
                text = getString(R.string.notification_keys_not_authorised);
                showErrorCode = false;
                break;
            case NOT_VALID:
                text = getString(R.string.notification_keys_out_of_schedule);
                showErrorCode = false;
                break;
            case NOT_ACTIVATED:
                text = getString(R.string.notification_keys_pin_validation);
                showErrorCode = false;
                break;
            case PIN_DISABLED:
                // PIN_DISABLED has several causes, so the message is chosen from the key's stored
                // PIN state instead of a fixed string.
                text = getPinDisabledErrorMessage(macAddress);
                showErrorCode = false;
                break;
            case NOT_IN_CYLINDER:
                text = getString(R.string.notification_keys_not_in_cylinder);
                showErrorCode = false;
                break;
            case TIMEOUT:
                text = getString(R.string.error_key_timeout);
                showErrorCode = false;
                break;
            // Any other result, including ones added later to the SDK enum, lands here and is the
            // only case that shows the error code.
            default:
                logger.warning(String.format("Key could not open lock due to unknown reason (%s).", errorCode));
                text = getString(R.string.notification_title_lock_open_failed);
                showErrorCode = true;
                break;
        }

        // Create a regular notification in the background.
        NotificationUtil.postRegularNotification(getString(R.string.notification_title_lock_open_failed), text);

        // The try-again line is added after the notification was posted, so only the dialog shows
        // it; %n inserts the platform line separator.
        if (tryAgain) {
            text = String.format("%s%n%s", text, getString(R.string.generic_try_again));
        }

        // Cause a dialog to be displayed.
        if (showErrorCode && errorCode != null) {
            // Show the error code as sub text.
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(text).withSubText(String.format(Locale.ROOT, "(%s)", errorCode)).buildError());
        } else {
            // Else use text without error code
            EventBusProvider.post(new DialogEventBuilder().withKeyId(macAddress.toString()).withText(text).buildError());
        }
    }

    /**
     * Without a stored container or CliqKey the PIN state cannot be read, so the generic
     * unknown-error text with the update request is returned.
     */
    private String getPinDisabledErrorMessage(final MacAddress macAddress) {
        BleKeyContainer keyContainer = bleKeyRepository.get(macAddress);
        return keyContainer != null && keyContainer.hasCliqKey()
                ? getPinDisabledErrorMessage(keyContainer.getCliqKey())
                : appendUpdateRequest(getString(R.string.error_unknown));
    }

    /**
     * Checks the PIN state in a fixed order: blocked, then not set, then temporary, and the first
     * match wins; a key that is both blocked and temporary gets the locked message. Any other
     * state, or a CliqKeyException while reading, gives the unknown-error text with the update
     * request.
     */
    private String getPinDisabledErrorMessage(final CliqKey key) {
        try {
            if (key.isPinBlocked()) {
                return getString(R.string.device_key_activation_locked);
            } else if (!key.isPinSet()) {
                return appendUpdateRequest(getString(R.string.notification_keys_pin_not_set));
            } else if (key.isPinTemporary()) {
                return getString(R.string.notification_keys_pin_temporary);
            } else {
                return appendUpdateRequest(getString(R.string.error_unknown));
            }
        } catch (CliqKeyException e) {
            return appendUpdateRequest(getString(R.string.error_unknown));
        }
    }

    /**
     * Stores the USB firmware version reported for the PD with this serial number on its
     * container.
     */
    private void updateElementUsbFirmwareVersionInUsbPdRepository(final String serialNumber, final Version firmwareVersion) {
        UsbPd usbUpdatePd = usbPdRepository.nullSafeGet(serialNumber);
        usbUpdatePd.setPdFirmwareVersion(firmwareVersion);
    }

    /**
     * Cleans up a key after unpairing: set DISCONNECTED, remove it from the selection, forget its
     * stored PIN, ask for a local unpair if it was paired, then report success. The key must be in
     * the selection repository.
     */
    private void removeBleKeyFromDevice(final MacAddress macAddress) {
        // Get the key.
        BleKeyContainer bleKey = bleKeySelectionRepository.nullSafeGetSelected(macAddress);

        // Update state to disconnected
        bleKey.setStatus(AbstractKeyContainer.State.DISCONNECTED);

        // Remove it from the selection repository.
        bleKeySelectionRepository.removeSelected(macAddress);

        // Remove the PIN code from the PIN code manager.
        BiometricsPinManager.getInstance().removePin(macAddress.toString());

        // If we are paired, then try to remove this Peripheral Device Pair from the key.
        if (bleKey.getPairingMode() != BleCliqPairingMode.NO_PAIRING) {
            // Keys with NO_PAIRING have no stored pairing to remove, so no local unpair request is
            // posted for them.
            EventBusProvider.post(new RequestBleUnpairLocally(macAddress));
        }

        // Post that unpairing succeeded.
        EventBusProvider.post(new CliqKeyUnpairingSucceeded(macAddress));
    }

    /**
     * True for DISCONNECTED or any OAD state; used by the key state table to decide when a non-OAD
     * advertisement makes a key AVAILABLE.
     */
    private static boolean statusIsOadOrDisconnected(final BleKeyContainer.State status) {
        return status == BleKeyContainer.State.DISCONNECTED || statusIsOad(status);
    }

    /**
     * The three OAD states; a key in any of them stays as it is when it keeps advertising in OAD
     * mode.
     */
    private static boolean statusIsOad(final BleKeyContainer.State status) {
        return status == BleKeyContainer.State.OAD_AVAILABLE
                || status == BleKeyContainer.State.OAD_CONNECTING
                || status == BleKeyContainer.State.OAD_UPGRADING;
    }

    /**
     * Connects only keys that are selected and ready; a missing selection entry or a not-ready
     * status is logged and nothing is posted.
     */
    private void tryToConnectToBleKey(final MacAddress macAddress) {
        BleKeyContainer container = bleKeySelectionRepository.getSelected(macAddress);

        if (container == null) {
            logger.warning(String.format("Cannot find key (mac address=[%s]) in repository when trying to connect. Ignoring...", macAddress));
        } else {
            if (container.getStatus().isReadyForConnecting()) {
                EventBusProvider.post(new BleKeyRequestConnect(macAddress));
            } else {
                logger.warning(String.format("Not in a state to start a new connection attempt to key (mac address=[%s], status=[%s]). Ignoring...", macAddress, container.getStatus()));
            }
        }
    }

    /**
     * Joins with a single space, so text A becomes "A" followed by a space and the update request
     * string.
     */
    private static String appendUpdateRequest(final String s) {
        return String.format("%s %s", s, getString(R.string.device_key_update_request));
    }

    /**
     * All user-visible text is resolved through ContextProvider; being static lets the static
     * helpers such as appendUpdateRequest use it.
     */
    private static String getString(int resId) {
        return ContextProvider.getString(resId);
    }

    /**
     * Gives package-level tests access to the injecting constructor and to the singleton reset.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        /**
         * Builds a new instance with the given collaborators without touching the singleton, so
         * getInstance still creates or returns its own instance; each call registers another
         * receiver and EventBus subscriber.
         */
        static AvailableKeyService getNewInstance(
                final BleCliqKeyConnectionManager bleCliqKeyConnectionManager,
                final BleCliqPdConnectionManager bleCliqPdConnectionManager,
                final BleService bleService,
                final BleKeyService keyService,
                final BlePdService blePdService,
                final UsbPdService usbPdService,
                final ModifiableRepository<MacAddress, BleKeyContainer> bleKeyRepository,
                final ModifiableSelectionRepository<MacAddress, BleKeyContainer> bleKeySelectionRepository,
                final ModifiableRepository<MacAddress, BlePd> blePdRepository,
                final ModifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository,
                final ModifiableRepository<String, UsbPd> usbPdRepository,
                final KeyActions keyActions) {

            return new AvailableKeyService(
                    bleCliqKeyConnectionManager,
                    bleCliqPdConnectionManager,
                    bleService,
                    keyService,
                    blePdService,
                    usbPdService,
                    bleKeyRepository,
                    bleKeySelectionRepository,
                    blePdRepository,
                    blePdSelectionRepository,
                    usbPdRepository,
                    keyActions);
        }

        static void resetInstance() {
            // This only drops the singleton reference so the next getInstance builds a fresh
            // instance; it does not unregister the old instance from the EventBus or the scan
            // receiver.
            instance = null;
        }
    }
}
