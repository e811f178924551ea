/*
 * Drives one Bluetooth LE key connection from GATT connect to an identified key, and routes GATT
 * callbacks either to the command queue or to the firmware upgrade helper. A connection follows a
 * fixed chain: connect, optional bonding, delayed service discovery, MTU request, enabling
 * notifications, three device-information reads, then ASIC identify commands whose results fill a
 * key builder. Connection state, the identified key and the identify lock are shared across
 * threads and changed only inside the ReadWriteSynchronizer, and listener events are raised after
 * that section is left. A refused GATT request in the chain mostly forces a disconnect; a refused
 * build read or MTU request is skipped instead.
 */
package com.assaabloy.cliq.sdk.ble.key;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.ble.communication.BleCliqCommunicationReaderWriter;
import com.assaabloy.cliq.sdk.ble.gatt.AttributeHandles;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqBluetoothGattCallback;
import com.assaabloy.cliq.sdk.ble.gatt.BleCliqGattHandler;
import com.assaabloy.cliq.sdk.ble.gatt.CharacteristicHandle;
import com.assaabloy.cliq.sdk.ble.gatt.DescriptorHandle;
import com.assaabloy.cliq.sdk.ble.gatt.ServiceHandle;
import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState;
import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.ReadMarkingParser;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.cliq.sdk.core.asic.ReqDiagParser;
import com.assaabloy.cliq.sdk.core.asic.ReqPresParser;
import com.assaabloy.cliq.sdk.core.asic.ReqVerParser;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * An internal helper class that exposes BleCliqKey concepts on top of the GATT abstraction.
 *
 * It encapsulates all GATT related operations and the BleCliqKey part wraps it and creates
 * a nicer interface by providing higher level abstractions.
 */

class GattCoordinator implements
        BondingReceiver.BondListener,
        BleCliqCommunicationReaderWriter,
        BleCliqBluetoothGattCallback.Listener {

    private final Logger log = new Logger(this,"GattCoordinator");
    /**
     * Guarded by synchronizer. Starts DISCONNECTED, which is the only state connect accepts.
     */
    private BleCliqConnectionState connectionState = BleCliqConnectionState.DISCONNECTED;
    /**
     * True while some caller holds the identify lock. acquireIdentifyLock takes it, and it is
     * dropped on any move to a state other than CONNECTED.
     */
    private boolean identifyLock;
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    private final KeyEventListener listener;
    /**
     * Null until the first identification completes. A later, different key replaces it; no code
     * here sets it back to null.
     */
    private BleCliqKey key;
    /**
     * Collects marking, versions, serial number, identity, battery level and key status from the
     * reads below. onKeyIdentified builds it into a BleCliqKey.
     */
    private final BleCliqKeyBuilder keyInfo = new BleCliqKeyBuilder();
    private final CliqAsicCommandFactory asicFactory = new CliqAsicCommandFactory();
    private final CliqBleCommandFactory bleFactory = new CliqBleCommandFactory();
    private final ConnectionData keyContext;
    private final BleCliqCommunicationQueue commandQueue;
    private final BondingReceiver connector;
    private final BleCliqGattHandler gattHandler;
    private final Handler handler;
    /**
     * Optional and set through setFwUpgradeHelper. Every use checks for null, and OAD-service
     * callbacks go to it only when it is set.
     */
    private FwUpgradeGattHelper fwUpgradeHelper;

    /**
     * The queue gets this object as its reader/writer, so its traffic goes through writeCliqData
     * and readCliqData. It reports commands and responses straight to the listener.
     */
    GattCoordinator(Handler handler, BluetoothDevice device, ConnectionData keyContext, KeyEventListener listener) {
        this.gattHandler = new BleCliqGattHandler(device);
        this.handler = handler;
        this.keyContext = keyContext;
        this.listener = listener;
        this.connector = new BondingReceiver(new MacAddress(device.getAddress()), this);
        this.commandQueue = new BleCliqCommunicationQueue(handler, this, listener::onBleCommand, listener::onBleResponse);
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Notifications are enabled only after the MTU exchange finishes, whatever size was
        // granted. requestMtu takes the same step directly when the request can't be sent.
        log.info(String.format(Locale.ROOT, "MTU changed to %d.", mtu));
        enableCliqNotifications();
    }

    void releaseIdentifyLock() {
        // clearIdentifyLock returns a constant false only so it fits BooleanSupplier.
        synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) this::clearIdentifyLock);
    }

    private boolean clearIdentifyLock() {
        this.identifyLock = false;
        return false;
    }

    private boolean setIdentifyLock() {
        // Test-and-set run under the write lock: only the caller that flips the flag from false
        // gets true.
        if(identifyLock) {
            return false;
        }
        identifyLock = true;
        return true;
    }

    private void onGattConnected() {
        log.info("GATT Connection Success");

        // GATT is connected, so any pending FW upgrade operation is no longer busy.
        if(fwUpgradeHelper != null) {
            fwUpgradeHelper.setGattNotBusy();
        }
        final BleCliqPairingMode pairingMode = keyContext.getPairingMode();
        // Bonding is skipped in OAD mode, with NO_PAIRING, or when the device is already bonded.
        // In those cases the bond receiver is dropped and discovery is scheduled.
        if(keyContext.isInOadMode() || pairingMode == BleCliqPairingMode.NO_PAIRING || gattHandler.isBonded()) {
            connector.unregister();
            scheduleServiceDiscovery();
        } else if (pairingMode == BleCliqPairingMode.CENTRAL_INIT) {
            // Central-initiated pairing: this side requests the bond, and the flow continues in
            // onBonded or onBondingFailed.
            if(gattHandler.createBond()) {
                log.info("Start bonding...");
                updateConnectionState(BleCliqConnectionState.PAIRING);
            } else {
                log.error("Could not start bonding.");
                forceDisconnect();
            }
        } else if (pairingMode == BleCliqPairingMode.PERIPHERAL_INIT) {
            // Peripheral-initiated pairing: nothing is requested here, and the receiver's onBonded
            // resumes the flow.
            log.info("Awaiting peripheral bonding...");
            updateConnectionState(BleCliqConnectionState.PAIRING);
        } else {
            log.warning("Device has unknown pairing mode. Try scanning for it.");
            forceDisconnect();
        }
    }

    private void scheduleServiceDiscovery() {
        // Discovery runs 1000 ms later on the handler. Every path that needs discovery comes
        // through here: bonded or pairing-free connect, a missing key service, a stale service
        // list, and bonding done.
        handler.postDelayed(this::discoverServicesNow, 1000);
    }

    private void enableCliqNotifications() {
        log.info("Enabling CLIQ notifications...");
        // Without the key service nothing can be enabled, so discovery is run again. A refused
        // enable request ends the connection.
        if(gattHandler.hasService(AttributeHandles.BLE_KEY_SERVICE)) {
            if(!gattHandler.enableNotification(AttributeHandles.BLE_KEY_NOTIFY_CHARACTERISTIC)) {
                forceDisconnect();
            }
        } else {
            log.warning("BLE Key service is null!");
            scheduleServiceDiscovery();
        }
    }

    private void forceDisconnect() {
        log.warning("forceDisconnect()");
        // Only the state swap happens inside the lock. The receiver removal, queue abort, GATT
        // disconnect and listener event all follow outside it.
        final BleCliqConnectionState oldState = synchronizer.performWrite(this::beginForcedDisconnect);
        connector.unregister();
        commandQueue.threadSafeAbort();
        gattHandler.disconnect();
        // The event is raised only for a real transition. For example, IDENTIFYING gives
        // IDENTIFYING->DISCONNECTING, while a coordinator that is already DISCONNECTING or
        // DISCONNECTED stays silent.
        if (oldState != BleCliqConnectionState.DISCONNECTED && oldState != BleCliqConnectionState.DISCONNECTING) {
            log.verbose(String.format("%s is force disconnecting", keyContext.getAddress()));
            listener.onConnectionStateChanged(oldState, BleCliqConnectionState.DISCONNECTING);
        }
    }

    private boolean disconnectIfConnected() {
        // Only a CONNECTED link that GATT agreed to drop becomes DISCONNECTING. From CONNECTING,
        // PAIRING or IDENTIFYING this returns false and changes nothing.
        if(connectionState == BleCliqConnectionState.CONNECTED && gattHandler.disconnect()) {
            this.connectionState = BleCliqConnectionState.DISCONNECTING;
            return true;
        }
        return false;
    }

    private void discoverServicesNow() {
        log.info("Discovering services...");
        if(!gattHandler.discoverServices()) {
            log.error("Service discovery failed.");
            forceDisconnect();
        }
    }

    /**
     * Returns the state before the call. DISCONNECTED is returned unchanged; every other state,
     * DISCONNECTING included, becomes DISCONNECTING.
     */
    private BleCliqConnectionState beginForcedDisconnect() {
        if(connectionState == BleCliqConnectionState.DISCONNECTED) {
            return BleCliqConnectionState.DISCONNECTED;
        }
        final BleCliqConnectionState oldState = connectionState;
        connectionState = BleCliqConnectionState.DISCONNECTING;
        return oldState;
    }

    /**
     * Unlocked accessors, passed to the synchronizer's read methods by the package-level getters
     * below.
     */
    private BleCliqConnectionState getConnectionStateUnlocked() {
        return connectionState;
    }

    private BleCliqKey getKeyUnlocked() {
        return key;
    }

    private boolean hasKeyUnlocked() {
        return key != null;
    }

    private boolean isIdentifyLocked() {
        return identifyLock;
    }

    private void onKeyIdentified() {
        // Builds from whatever the status path or the legacy path collected.
        final BleCliqKey identifiedKey = keyInfo.build();
        log.info("Key identified: " + identifiedKey);
        setIdentifiedKey(identifiedKey);
    }


    /**
     * Has three outcomes. From IDENTIFYING the key is stored and the state moves to CONNECTED. In
     * any other state a different key just replaces the stored one and onAlreadyIdentified is
     * reported. An equal key returns early with no event.
     */
    void setIdentifiedKey(BleCliqKey identifiedKey) {
        final boolean newStateSet;
        synchronizer.beginWrite();
        try {
            if(connectionState == BleCliqConnectionState.IDENTIFYING) {
                newStateSet = true;
                key = identifiedKey;
                connectionState = BleCliqConnectionState.CONNECTED;
            } else if(!identifiedKey.equals(this.key)) {
                newStateSet = false;
                key = identifiedKey;
            } else {
                return;
            }
        } finally {
            synchronizer.endWrite();
        }

        // The listener is called only after the write section has ended.
        if(newStateSet) {
            log.verbose(String.format("%s is now identified.", keyContext.getAddress()));
            listener.onConnectionStateChanged(BleCliqConnectionState.IDENTIFYING, BleCliqConnectionState.CONNECTED);
        } else {
            log.verbose(String.format("%s is already identified.", keyContext.getAddress()));
            listener.onAlreadyIdentified();
        }
    }


    private void onIdentificationFailed() {
        log.error("Identification failed.");
        forceDisconnect();
    }

    /**
     * Reports BLE_TIMEOUT before tearing down, whereas onIdentificationFailed only disconnects.
     */
    private void onIdentificationTimeout() {
        log.warning("Identification timed out.");
        listener.onConnectionError(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    /**
     * Used only as the timeout of the read-marking command; it behaves like
     * onIdentificationTimeout.
     */
    private void onAsicIdentificationTimeout() {
        log.warning("Identification timed out.");
        listener.onConnectionError(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    void markDisconnected() {
        updateConnectionState(BleCliqConnectionState.DISCONNECTED);
    }

    boolean readRemoteRssi() {
        // The RSSI value itself arrives later in onReadRemoteRssi, which stores it in the
        // connection data.
        return gattHandler.readRemoteRssi();
    }

    /**
     * Returns true only if the lock was free. Pair it with releaseIdentifyLock, although any move
     * out of CONNECTED also releases the lock.
     */
    boolean acquireIdentifyLock() {
        return synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) this::setIdentifyLock);
    }

    boolean disconnect() {
        final boolean disconnected = synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) this::disconnectIfConnected);
        // The event fires only when disconnectIfConnected actually moved the state from CONNECTED
        // to DISCONNECTING.
        if (disconnected) {
            log.verbose(String.format("%s is now disconnecting", keyContext.getAddress()));
            listener.onConnectionStateChanged(BleCliqConnectionState.CONNECTED, BleCliqConnectionState.DISCONNECTING);
        }
        return disconnected;
    }

    CliqAsicCommandFactory getAsicCommandFactory() {
        return asicFactory;
    }

    CliqBleCommandFactory getBleCommandFactory() {
        return bleFactory;
    }

    BleCliqCommunicationQueue getCommandQueue() {
        return commandQueue;
    }

    BleCliqConnectionState getConnectionState() {
        return synchronizer.performRead(this::getConnectionStateUnlocked);
    }

    BleCliqGattHandler getGattHandler() {
        return gattHandler;
    }

    BleCliqKey getKey() {
        // Uses the nullable read because the key stays null until identification.
        return synchronizer.nullablePerformRead(this::getKeyUnlocked);
    }

    boolean isKeyIdentified() {
        return synchronizer.performRead((ReadWriteSynchronizer.BooleanSupplier) this::hasKeyUnlocked);
    }

    boolean isIdentifyLockedSync() {
        return synchronizer.performRead((ReadWriteSynchronizer.BooleanSupplier) this::isIdentifyLocked);
    }

    @Override
    public void onCharacteristicChanged(CharacteristicHandle characteristic,
                                        ImmutableByteArray value) {
        // OAD-service traffic goes to the upgrade helper. Key notifications move to the handler
        // thread before reaching the queue.
        if (isOadCharacteristic(characteristic) && fwUpgradeHelper != null) {
            fwUpgradeHelper.onCharacteristicChanged(characteristic, value);
        } else if (AttributeHandles.BLE_KEY_NOTIFY_CHARACTERISTIC.equals(characteristic)) {
            log.debug("Changed correctly.");
            handler.post(() -> onCliqDataAvailable(value));
        }
    }

    @Override
    public void onCharacteristicRead(CharacteristicHandle characteristic, ImmutableByteArray value) {
        log.info("Read: " + value.toHexString());

        if(isOadCharacteristic(characteristic) && fwUpgradeHelper != null) {
            fwUpgradeHelper.setGattNotBusy();
        } else if (AttributeHandles.BLE_KEY_RESPONSE_CHARACTERISTIC.equals(characteristic)) {
            handler.post(() -> onCliqDataRead(value));
        } else if(AttributeHandles.FIRMWARE_REV_CHARACTERISTIC.equals(characteristic)) {
            onBleFwVersionRead(bytesToText(value));
        } else if(AttributeHandles.SOFTWARE_REV_CHARACTERISTIC.equals(characteristic)) {
            onBleFwBuildRead(bytesToText(value));
        } else if(AttributeHandles.HARDWARE_REV_CHARACTERISTIC.equals(characteristic)) {
            onBleStackVersionRead(bytesToText(value));
        }
    }

    private void onBleFwVersionRead(String bleFwVersionText) {
        log.info(String.format("BLE FW version read: %s", bleFwVersionText));
        // bytesToText has already ASCII-decoded and trimmed the text before it is parsed.
        keyInfo.setBleFirmwareVersion(Version.parse(bleFwVersionText));
        readBleFwBuild();
    }

    private void onBleFwBuildRead(String bleFwBuildText) {
        log.info(String.format("Ble FW build read: %s", bleFwBuildText));
        keyInfo.setSerialNumber(bleFwBuildText);
        readBleStackVersion();
    }

    private void readBleFwBuild() {
        // A refused build read is not fatal. The chain skips straight to the stack version read,
        // and no serial number is set here.
        if (!gattHandler.read(AttributeHandles.SOFTWARE_REV_CHARACTERISTIC)) {
            log.warning("Could not read BLE FW build. Old BLE FW?");
            readBleStackVersion();
        }
    }

    private void readBleFwVersion() {
        // First read of the chain, started from onDescriptorWrite once notifications are on. A
        // refused read ends the connection.
        if (!gattHandler.read(AttributeHandles.FIRMWARE_REV_CHARACTERISTIC)) {
            log.error("Could not read BLE firmware version");
            forceDisconnect();
        }
    }

    private void readBleStackVersion() {
        if (!gattHandler.read(AttributeHandles.HARDWARE_REV_CHARACTERISTIC)) {
            log.error("Could not read BLE stack version");
            forceDisconnect();
        }
    }

    private void onBleStackVersionRead(String bleStackVersionText) {
        log.info(String.format("BLE stack version read: %s", bleStackVersionText));
        keyInfo.setHardwareVersion(Version.parse(bleStackVersionText));
        startIdentifying();
    }

    private void startIdentifying() {
        log.info("Start identifying...");
        // The state must be IDENTIFYING before the first ASIC command, because setIdentifiedKey
        // switches to CONNECTED only from that state.
        updateConnectionState(BleCliqConnectionState.IDENTIFYING);
        handler.post(this::readMarking);
    }

    private void readMarking() {
        // Read marking times out through onAsicIdentificationTimeout; the later commands time out
        // through onIdentificationTimeout.
        commandQueue.enqueueAsicCommand(
                asicFactory.createReadMarking(),
                this::onReadMarkingResponse,
                this::onAsicIdentificationTimeout);
    }

    private void onReadMarkingResponse(CliqAsicResponse response) {
        final ReadMarkingParser parser = ReadMarkingParser.create(response);
        // A missing marking is not fatal. The name is cleared and identification continues with
        // the status read.
        if (parser == null) {
            log.warning("Could not read marking.");
            keyInfo.clearName();
            identifyByStatus();
        } else {
            final String marking = parser.getMarking();
            keyInfo.setName(marking);
            log.info(String.format("Marking read: %s", marking));
            identifyByStatus();
        }
    }

    private void identifyByStatus() {
        // The three callbacks are threaded through every later command, so the status path and the
        // legacy path finish through the same methods.
        enqueueReadStatus(this::onKeyIdentified,this::onIdentificationFailed, this::onIdentificationTimeout );
    }

    private void onReadStatusResponse(Runnable onKeyIdentified, Runnable onIdentificationFailed, Runnable onIdentificationTimeout, CliqAsicResponse response) {
        final ReadStatusParser parser = ReadStatusParser.create(new TimeUtil(), response);
        if(parser == null) {
            // Object could potentially be in legacy mode (where ReadStatus CMD is not supported)
            final CliqAsicAcknowledgementCode ackCode = response.getAcknowledgementCode();
            // CMD_ERR switches to the chain ReqPres, then ReqVer, then ReqDiag. Any other
            // acknowledgement fails identification.
            if (ackCode == CliqAsicAcknowledgementCode.CMD_ERR) {
                enqueueReqPres(onKeyIdentified,onIdentificationFailed, onIdentificationTimeout );
            } else {
                onIdentificationFailed.run();
            }
        } else {
            final CliqIdentity cliqIdentity = parser.getCliqIdentity();
            // A parsed response without an identity is reported as BROKEN_KEY before the failure
            // callback runs.
            if (cliqIdentity == null) {
                listener.onConnectionError(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BROKEN_KEY));
                onIdentificationFailed.run();
            } else {
                // One status response supplies identity, battery, firmware version and key status,
                // which the legacy path gathers over three commands.
                storeIdentityStatus(cliqIdentity, parser);
                onKeyIdentified.run();
            }
        }
    }

    private void enqueueReadStatus(Runnable onKeyIdentified, Runnable onIdentificationFailed, Runnable onIdentificationTimeout) {
        commandQueue.enqueueAsicCommand(
                asicFactory.createReadStatus(),
                response -> GattCoordinator.this.onReadStatusResponse(onKeyIdentified, onIdentificationFailed, onIdentificationTimeout, response),
                onIdentificationTimeout);
    }

    /**
     * Key is in legacy mode, so we will not use READ_STATUS.
     */
    private void enqueueReqPres(Runnable onKeyIdentified, Runnable onIdentificationFailed, Runnable onIdentificationTimeout) {
        log.info("Start identifying in legacy mode");
        commandQueue.enqueueAsicCommand(asicFactory.createReqPres(),
                response -> GattCoordinator.this.onReqPresResponse(onIdentificationFailed, onKeyIdentified, onIdentificationTimeout, response),
                onIdentificationTimeout);
    }


    /**
     * Parameter order here is failure first, then success, unlike the enqueue methods. The lambdas
     * in the enqueue methods pass the callbacks in this order.
     */
    private void onReqPresResponse(Runnable onIdentificationFailed, Runnable onKeyIdentified, Runnable onIdentificationTimeout, CliqAsicResponse response) {
        final ReqPresParser p = ReqPresParser.create(response);
        if(p == null) {
            onIdentificationFailed.run();
        } else {
            final CliqIdentity cliqIdentity = p.getCliqIdentity();
            if (cliqIdentity == null) {
                listener.onConnectionError(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.BROKEN_KEY));
                onIdentificationFailed.run();
            } else {
                // On the legacy path, identity comes from ReqPres, firmware version from ReqVer
                // and battery from ReqDiag. No key status is set on this path.
                keyInfo.setIdentity(cliqIdentity);
                enqueueReqVer(onKeyIdentified, onIdentificationFailed, onIdentificationTimeout);
            }
        }
    }

    private void enqueueReqVer(Runnable onKeyIdentified, Runnable onIdentificationFailed, Runnable onIdentificationTimeout) {
        commandQueue.enqueueAsicCommand(asicFactory.createReqVer(),
                response -> GattCoordinator.this.onReqVerResponse(onIdentificationFailed, onKeyIdentified, onIdentificationTimeout, response),
                onIdentificationTimeout);
    }

    private void onReqVerResponse(Runnable onIdentificationFailed, Runnable onKeyIdentified, Runnable onIdentificationTimeout, CliqAsicResponse response) {
        final ReqVerParser p = ReqVerParser.create(response);
        if(p == null) {
            onIdentificationFailed.run();
        } else {
            keyInfo.setFirmwareVersion(p.getFirmwareVersion());
            enqueueReqDiag(onKeyIdentified, onIdentificationFailed, onIdentificationTimeout);
        }
    }

    private void enqueueReqDiag(Runnable onKeyIdentified, Runnable onIdentificationFailed, Runnable onIdentificationTimeout) {
        // Last legacy step, so its response handler needs no timeout callback; nothing is enqueued
        // after it.
        commandQueue.enqueueAsicCommand(asicFactory.createReqDiag(),
                response -> onReqDiagResponse(onIdentificationFailed, onKeyIdentified, response),
                onIdentificationTimeout);
    }

    private void onReqDiagResponse(Runnable onIdentificationFailed, Runnable onKeyIdentified, CliqAsicResponse response) {
        final ReqDiagParser p = ReqDiagParser.create(response);
        if(p == null) {
            onIdentificationFailed.run();
        } else {
            keyInfo.setBatteryLevel(p.getBatteryLevel());
            onKeyIdentified.run();
        }
    }

    private void storeIdentityStatus(CliqIdentity cliqIdentity, ReadStatusParser parser) {
        keyInfo.setIdentity(cliqIdentity)
                .setBatteryLevel(parser.getBatteryLevel())
                .setFirmwareVersion(parser.getFirmwareVersion())
                .setKeyStatus(parser.getKeyStatus());
    }

    @Override
    public boolean readCliqData() {
        // Called by the command queue. The data comes back through onCharacteristicRead and is
        // posted to the queue's onCliqDataRead.
        return gattHandler.read(AttributeHandles.BLE_KEY_RESPONSE_CHARACTERISTIC);
    }

    @Override
    public boolean writeCliqData(ImmutableByteArray data) {
        log.info("Write: " + data.toHexString());
        // Completion is signalled by onCharacteristicWrite, which posts onCliqDataWritten to the
        // queue.
        return gattHandler.write(AttributeHandles.BLE_KEY_COMMAND_CHARACTERISTIC, data);
    }

    @Override
    public void onCharacteristicWrite(CharacteristicHandle characteristic) {
        if (isOadCharacteristic(characteristic) && fwUpgradeHelper != null) {
            fwUpgradeHelper.setGattNotBusy();
        } else if (AttributeHandles.BLE_KEY_COMMAND_CHARACTERISTIC.equals(characteristic)) {
            handler.post(commandQueue::onCliqDataWritten);
        }
    }

    private void updateConnectionState(BleCliqConnectionState state) {
        // The event fires only on a real change; for example, enterOadMode while already CONNECTED
        // is silent. The listener is called after the write section ends.
        final BleCliqConnectionState oldState = synchronizer.performWrite(() -> setConnectionState(state));
        if(oldState != state) {
            log.verbose(String.format("%s has changed state from %s to %s", keyContext.getAddress(), oldState, state));
            listener.onConnectionStateChanged(oldState, state);
        }
    }

    private BleCliqConnectionState setConnectionState(BleCliqConnectionState state) {
        final BleCliqConnectionState oldState = this.connectionState;
        this.connectionState = state;
        // Any state except CONNECTED, IDENTIFYING included, releases the identify lock.
        if(state != BleCliqConnectionState.CONNECTED) {
            releaseIdentifyLock();
        }
        return oldState;
    }

    private void onCliqDataRead(ImmutableByteArray data) {
        commandQueue.onCliqDataRead(data);
    }

    private static String bytesToText(ImmutableByteArray data) {
        // Decodes as US-ASCII, then trims every leading and trailing character up to space, NUL
        // padding included. For example, the bytes of "1.2.3" followed by two zero bytes give
        // "1.2.3".
        return new String(data.getRaw(), StandardCharsets.US_ASCII).trim();
    }

    @Override
    public void onServicesDiscovered(List<ServiceHandle> services) {
        if(fwUpgradeHelper != null) {
            fwUpgradeHelper.setGattNotBusy();
        }

        // The key service means normal mode, so the OAD flag is cleared and setup continues with
        // the MTU request. Without that service, OAD mode counts as connected.
        if(services.contains(AttributeHandles.BLE_KEY_SERVICE)) {
            keyContext.setInOadMode(false);
            requestMtu();
        } else if(keyContext.isInOadMode()) {
            enterOadMode();
        } else {
            // The discovered services may be a stale cached set; refresh GATT and try again.
            gattHandler.refreshGatt();
            scheduleServiceDiscovery();
        }
    }

    /**
     * A descriptor or characteristic counts as OAD when its owning service equals OAD_SERVICE.
     */
    private static boolean isOadDescriptor(final DescriptorHandle descriptorHandle) {
        return isOadCharacteristic(descriptorHandle.getCharacteristicHandle());
    }

    private static boolean isOadCharacteristic(final CharacteristicHandle characteristicHandle) {
        return isOadService(characteristicHandle.getServiceHandle());
    }

    private static boolean isOadService(final ServiceHandle serviceHandle) {
        return AttributeHandles.OAD_SERVICE.equals(serviceHandle);
    }

    @Override
    public void onDescriptorWrite(DescriptorHandle descriptor) {
        // OAD descriptor writes only free the helper. The key's notify descriptor write confirms
        // that notifications are on and starts the version reads.
        if (isOadDescriptor(descriptor)) {
            if (fwUpgradeHelper != null) {
                fwUpgradeHelper.setGattNotBusy();
            }
        } else if (AttributeHandles.BLE_KEY_NOTIFY_DESCRIPTOR.equals(descriptor)) {
            log.info("Notifications enabled.");
            readBleFwVersion();
        }
    }

    @Override
    public void onInsufficientEncryption() {
        log.warning("Insufficient encryption. Device not ready?");
        // Retries enabling notifications after 200 ms. There is no retry limit here.
        handler.postDelayed(this::enableCliqNotifications, 200);
    }

    @Override
    public void onFatalError() {
        closeAndReset();
    }

    /**
     * Full teardown: closes GATT rather than only disconnecting, drops the receiver, aborts queued
     * commands, and reports DISCONNECTED unless the state already was DISCONNECTED.
     */
    private void closeAndReset() {
        gattHandler.closeGatt();
        connector.unregister();
        commandQueue.threadSafeAbort();
        updateConnectionState(BleCliqConnectionState.DISCONNECTED);
    }


    @Override
    public void onGattCacheInvalid() {
        // Marks OAD mode, so the next connect skips bonding in onGattConnected and a service list
        // without the key service is accepted in onServicesDiscovered.
        keyContext.setInOadMode(true);
        enterOadMode();
    }


    private void enterOadMode() {
        log.info("Key in OAD mode.");
        // OAD mode reports CONNECTED without running identification, so no key is set.
        updateConnectionState(BleCliqConnectionState.CONNECTED);
    }

    @Override
    public void onConnectionStateChange(int newState) {
        // Maps platform GATT states onto coordinator states. A platform disconnect triggers the
        // full closeAndReset teardown.
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            onGattConnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if(this.fwUpgradeHelper != null) {
                this.fwUpgradeHelper.setGattNotBusy();
            }
            closeAndReset();
            log.info("GATT Connection Disconnected");
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            updateConnectionState(BleCliqConnectionState.CONNECTING);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            // Queued commands are aborted as soon as the link starts closing, before
            // STATE_DISCONNECTED arrives.
            connector.unregister();
            commandQueue.threadSafeAbort();
            updateConnectionState(BleCliqConnectionState.DISCONNECTING);
        }
    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        keyContext.setRssi(rssi);
    }

    @Override
    public void onBonded() {
        connector.unregister();
        // With 3 retries and 3000 ms between checks, the bond is checked up to four times over
        // about 9 s before forceDisconnect.
        onBondingAttempt(3);
    }

    private void onBondingAttempt(int retriesLeft) {
        // Service discovery follows only once the platform reports the device as bonded.
        if (gattHandler.isBonded()) {
            scheduleServiceDiscovery();
        } else if(retriesLeft > 0) {
            handler.postDelayed(() -> retryBonding(retriesLeft), 3000);
        } else {
            log.error("Bonding failed.");
            forceDisconnect();
        }
    }

    private void retryBonding(int retriesLeft) {
        onBondingAttempt(retriesLeft-1);
    }

    @Override
    public void onBondingFailed() {
        // The disconnect starts before the INVALID_BONDING error is reported.
        forceDisconnect();
        listener.onConnectionError(new BleCliqKeyConnectionError(BleCliqKeyConnectionError.Type.INVALID_BONDING));
    }

    void setFwUpgradeHelper(FwUpgradeGattHelper fwUpgradeHelper) {
        this.fwUpgradeHelper = fwUpgradeHelper;
    }

    private void onCliqDataAvailable(ImmutableByteArray data) {
        commandQueue.onCliqDataAvailable(data);
    }

    private void requestMtu() {
        // Asks for an MTU of 100. If the request is refused, notifications are enabled at the
        // current MTU instead of waiting for onMtuChanged.
        if(!gattHandler.requestMtu(100)) {
            log.warning("Request to set MTU size failed.");
            enableCliqNotifications();
        }
    }

    boolean connect(Context context) {
        // The state check, receiver registration and connect call run in one write section. The
        // CONNECTING event follows outside it.
        final boolean connecting = synchronizer.performWrite((ReadWriteSynchronizer.BooleanSupplier) () -> connectInternal(context));
        if (connecting) {
            log.verbose(String.format("%s is now connecting", keyContext.getAddress()));
            listener.onConnectionStateChanged(BleCliqConnectionState.DISCONNECTED, BleCliqConnectionState.CONNECTING);
        }
        return connecting;
    }

    private boolean connectInternal(Context context) {
        // Only a DISCONNECTED coordinator may connect; a call in any other state returns false.
        if (connectionState != BleCliqConnectionState.DISCONNECTED) {
            log.warning(String.format("Connection state is %s. Failing connection attempt...", connectionState));
            return false;
        }

        // The bond receiver is registered before connecting and removed again if GATT refuses the
        // connect.
        connector.registerOn(context);
        if(gattHandler.connect(context, new BleCliqBluetoothGattCallback(this))) {
            connectionState = BleCliqConnectionState.CONNECTING;
            return true;
        }
        connector.unregister();
        return false;
    }
}
