/*
 * Drives one BLE device from GATT connect to an identified PD. connect starts the link, and the
 * GATT listener callbacks then advance setup in order: service discovery after a delay, MTU
 * request, notification enable, then a firmware revision read. Commands sent through the command
 * queue follow: LED blink, read marking, REQ PRES, REQ VER, REQ DIAG and LED on, after which the
 * built PD is stored and the state becomes CONNECTED. Connection state, the PD and the busy flag
 * are changed under the ReadWriteSynchronizer, while PdConnectionListener is notified after the
 * lock is released. Failures and timeouts force a disconnect, and a GATT disconnect closes GATT,
 * aborts the queue and resets the state to DISCONNECTED.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.CONNECTED;
import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.CONNECTING;
import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.DISCONNECTED;
import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.DISCONNECTING;
import static com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionState.IDENTIFYING;
import static com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode.EXECUTED;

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
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadMarkingParser;
import com.assaabloy.cliq.sdk.core.asic.ReqDiagParser;
import com.assaabloy.cliq.sdk.core.asic.ReqPresParser;
import com.assaabloy.cliq.sdk.core.asic.ReqVerParser;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Coordinates the GATT connection and identification of a single BLE CLIQ PD.
 */
class BleCliqGattCoordinator implements BleCliqBluetoothGattCallback.Listener, BleCliqCommunicationReaderWriter {

    private final BleCliqGattHandler gattHandler;
    private final Handler handler;
    private final Logger logger = new Logger(this, "GattCoordinator");

    /**
     * Supplies the device address for log lines and receives RSSI readings.
     */
    private final ConnectionData listener;
    /**
     * Receives every reported state transition, repeat identifications and connection errors.
     */
    private final PdConnectionListener callback;

    /**
     * Starts DISCONNECTED, and outside the constructor it is written only under the synchronizer's
     * write lock.
     */
    private BleCliqConnectionState connectionState = DISCONNECTED;
    /**
     * Stays null until the first identification, and nothing in this class clears it again, so
     * isIdentified stays true after a disconnect.
     */
    private BleCliqPd pd;
    /**
     * Single busy flag: requestOperation sets it, and resetBusy or any move to a state other than
     * CONNECTED clears it.
     */
    private boolean operationInFlight;

    private final ReadWriteSynchronizer synchronizer;
    /**
     * Collects firmware versions, marking, identity and battery level across the identification
     * steps; finishIdentification builds the PD from it.
     */
    private final BleCliqPdBuilder pdDetails;
    private final CliqAsicCommandFactory asicCommandFactory;
    private final CliqBleCommandFactory bleCommandFactory;
    /**
     * The queue reads and writes through this object's readCliqData and writeCliqData, and both of
     * its command and response observers are no-ops.
     */
    private final BleCliqCommunicationQueue commandQueue;

    /**
     * No connection is made here; the handler is where follow-up work from GATT callbacks is
     * posted, so queue access runs on that handler's thread.
     */
    BleCliqGattCoordinator(Handler handler, BluetoothDevice device, ConnectionData listener, PdConnectionListener callback) {
        this.synchronizer = new ReadWriteSynchronizer();
        this.pdDetails = new BleCliqPdBuilder();

        this.asicCommandFactory = new CliqAsicCommandFactory();
        this.bleCommandFactory = new CliqBleCommandFactory();

        this.gattHandler = new BleCliqGattHandler(device);
        this.handler = handler;

        this.listener = listener;
        this.callback = callback;
        commandQueue = new BleCliqCommunicationQueue(handler, this, BleCliqGattCoordinator::ignoreCommand, BleCliqGattCoordinator::ignoreResponse);
    }

    /**
     * The state check and the GATT connect run together under the write lock, so of two concurrent
     * calls only one can start a connection. The listener is told DISCONNECTED to CONNECTING only
     * on success, after the lock is released.
     */
    boolean connect(Context context) {
        boolean connecting = synchronizer.performWrite(() -> connectGatt(context));
        if (connecting) {
            logger.verbose(String.format("%s is now connecting", listener.getAddress()));
            callback.onStateChanged(DISCONNECTED, CONNECTING);
        }
        return connecting;
    }

    /**
     * Succeeds only from CONNECTED; in CONNECTING or IDENTIFYING it returns false and nothing is
     * sent.
     */
    boolean disconnect() {
        boolean disconnecting = synchronizer.performWrite(this::disconnectIfConnected);
        if (disconnecting) {
            logger.verbose(String.format("%s is now disconnecting", listener.getAddress()));
            callback.onStateChanged(CONNECTED, DISCONNECTING);
        }
        return disconnecting;
    }

    /**
     * Only changes the state; GATT is not closed and the queue is not aborted. The listener is
     * notified only if the state was not already DISCONNECTED.
     */
    void markDisconnected() {
        setConnectionState(DISCONNECTED);
    }

    /**
     * The reading arrives later through onReadRemoteRssi and is passed to the ConnectionData.
     */
    boolean requestRssi() {
        return gattHandler.readRemoteRssi();
    }

    void resetBusy() {
        synchronizer.performWrite(this::releaseBusy);
    }

    /**
     * Test-and-set under the write lock: only the caller that flips the flag from false to true
     * gets true.
     */
    boolean requestOperation() {
        return synchronizer.performWrite(this::tryAcquireBusy);
    }

    CliqAsicCommandFactory getAsicCommandFactory() {
        return asicCommandFactory;
    }

    CliqBleCommandFactory getBleCommandFactory() {
        return bleCommandFactory;
    }

    BleCliqCommunicationQueue getCommandQueue() {
        return commandQueue;
    }

    BleCliqConnectionState getConnectionState() {
        return synchronizer.performRead(this::currentConnectionState);
    }

    BleCliqPd getPd() {
        // Nullable result is expected here
        //noinspection ConstantConditions
        return synchronizer.nullablePerformRead(this::currentPd);
    }

    boolean isIdentified() {
        return synchronizer.performRead(this::hasPd);
    }

    boolean isOperationRunning() {
        return synchronizer.performRead(this::isBusy);
    }

    /**
     * Notifications from any other characteristic are ignored. The data is posted so the queue
     * handles it on the handler thread.
     */
    @Override
    public void onCharacteristicChanged(CharacteristicHandle characteristicHandle, ImmutableByteArray data) {
        if (AttributeHandles.BLE_PD_NOTIFY_CHARACTERISTIC.equals(characteristicHandle)) {
            logger.debug("Changed correctly.");
            handler.post(() -> forwardCliqData(data));
        }
    }

    /**
     * A command response is posted to the queue, whereas the firmware revision is handled right
     * away; that handler in turn posts the LED blink.
     */
    @Override
    public void onCharacteristicRead(CharacteristicHandle characteristicHandle, ImmutableByteArray data) {
        logger.info("Read: " + data.toHexString());
        if (AttributeHandles.BLE_PD_RESPONSE_CHARACTERISTIC.equals(characteristicHandle)) {
            handler.post(() -> forwardCliqDataRead(data));
        } else if (AttributeHandles.FIRMWARE_REV_CHARACTERISTIC.equals(characteristicHandle)) {
            onFirmwareVersionRead(toAsciiString(data));
        }
    }

    /**
     * Tells the queue its write finished so it can go on, for example by reading the response.
     */
    @Override
    public void onCharacteristicWrite(CharacteristicHandle characteristicHandle) {
        if (AttributeHandles.BLE_PD_COMMAND_CHARACTERISTIC.equals(characteristicHandle)) {
            handler.post(commandQueue::onCliqDataWritten);
        }
    }

    /**
     * STATE_CONNECTED does not set CONNECTED. The state stays CONNECTING through discovery and
     * setup, becomes IDENTIFYING, and becomes CONNECTED only in setIdentifiedPd. Other values of
     * newState are ignored.
     */
    @Override
    public void onConnectionStateChange(int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                logger.info("GATT Connection Success");
                scheduleDiscovery();
                break;
            case BluetoothProfile.STATE_CONNECTING:
                setConnectionState(CONNECTING);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                closeGattAndReset();
                logger.info("GATT Connection Disconnected");
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                // Pending commands are aborted before the state changes, so none are still waiting
                // once the listener sees DISCONNECTING.
                commandQueue.threadSafeAbort();
                setConnectionState(DISCONNECTING);
                break;
        }
    }

    /**
     * A completed write to the notify descriptor means notifications are on; the next setup step
     * is reading the firmware revision.
     */
    @Override
    public void onDescriptorWrite(DescriptorHandle descriptorHandle) {
        if (AttributeHandles.BLE_PD_NOTIFY_DESCRIPTOR.equals(descriptorHandle)) {
            logger.info("Notifications enabled.");
            readFirmwareVersion();
        }
    }

    @Override
    public void onFatalError() {
        closeGattAndReset();
    }

    @Override
    public void onGattCacheInvalid() {
        forceDisconnect();
    }

    /**
     * Retries enabling notifications after 200 ms; this class puts no limit on the number of
     * retries.
     */
    @Override
    public void onInsufficientEncryption() {
        logger.warning("Insufficient encryption. Device not ready?");
        handler.postDelayed(this::enableNotifications, 200);
    }

    /**
     * The new MTU is only logged; reaching this callback is what moves setup on to notifications.
     */
    @Override
    public void onMtuChanged(int mtu) {
        logger.info(String.format(Locale.ROOT, "MTU changed to %d.", mtu));
        enableNotifications();
    }

    @Override
    public void onReadRemoteRssi(int rssi) {
        listener.updateRssi(rssi);
    }

    /**
     * A service list without the PD service is treated as fatal: GATT is closed and the state
     * reset, with no disconnect request sent.
     */
    @Override
    public void onServicesDiscovered(List<ServiceHandle> services) {
        if (services.contains(AttributeHandles.BLE_PD_SERVICE)) {
            requestMtu();
        } else {
            logger.warning("GATT services cache invalid!");
            onFatalError();
        }
    }

    /**
     * Called by the queue; the bytes come back through onCharacteristicRead on the response
     * characteristic.
     */
    @Override
    public boolean readCliqData() {
        return gattHandler.read(AttributeHandles.BLE_PD_RESPONSE_CHARACTERISTIC);
    }

    @Override
    public boolean writeCliqData(ImmutableByteArray data) {
        logger.info("Write: " + data.toHexString());
        return gattHandler.write(AttributeHandles.BLE_PD_COMMAND_CHARACTERISTIC, data);
    }

    private void acceptIdentifiedPd(BleCliqPd pd) {
        setIdentifiedPd(pd);
    }

    /**
     * Runs under the write lock. The state is set directly instead of through setConnectionState,
     * so the caller sends the notification once the lock is released.
     */
    private boolean connectGatt(Context context) {
        BleCliqConnectionState currentState = connectionState;
        if (currentState != DISCONNECTED) {
            logger.warning(String.format("Connection state is %s. Failing connection attempt...", currentState));
            return false;
        }

        // Each attempt gets a new callback object, which reports back to this coordinator as its
        // listener.
        boolean connecting = gattHandler.connect(context, new BleCliqBluetoothGattCallback(this));
        if (connecting) {
            connectionState = CONNECTING;
        }
        return connecting;
    }

    private boolean disconnectIfConnected() {
        // Because of the short circuit, gattHandler.disconnect is called only when the state is
        // CONNECTED.
        boolean disconnecting = connectionState == CONNECTED && gattHandler.disconnect();

        if (disconnecting) {
            connectionState = DISCONNECTING;
        }
        return disconnecting;
    }

    /**
     * Returns the previous state so the caller can decide whether to notify; a DISCONNECTED state
     * is left as it is.
     */
    private BleCliqConnectionState beginDisconnect() {
        BleCliqConnectionState oldState = connectionState;
        if (oldState != DISCONNECTED) {
            connectionState = DISCONNECTING;
        }
        return oldState;
    }

    private BleCliqConnectionState currentConnectionState() {
        return connectionState;
    }

    private BleCliqPd currentPd() {
        return pd;
    }

    private boolean hasPd() {
        return pd != null;
    }

    private boolean isBusy() {
        return operationInFlight;
    }

    /**
     * The return value carries no state and is always false.
     */
    private boolean releaseBusy() {
        operationInFlight = false;
        return false;
    }

    private boolean tryAcquireBusy() {
        if (operationInFlight) {
            return false;
        } else {
            operationInFlight = true;
            return true;
        }
    }

    /**
     * The swap happens under the lock and the listener is called outside it. A repeated state, for
     * example DISCONNECTED to DISCONNECTED, produces no notification.
     */
    private void setConnectionState(BleCliqConnectionState newState) {
        BleCliqConnectionState prevState = synchronizer.performWrite(() -> swapConnectionState(newState));

        if (prevState != newState) {
            logger.verbose(String.format("%s has changed state from %s to %s", listener.getAddress(), prevState, newState));
            callback.onStateChanged(prevState, newState);
        }
    }

    private BleCliqConnectionState swapConnectionState(BleCliqConnectionState newState) {
        BleCliqConnectionState oldState = connectionState;
        connectionState = newState;

        // Any state except CONNECTED also clears the busy flag, so an operation cannot stay marked
        // as running across a disconnect.
        if (newState != CONNECTED) {
            resetBusy();
        }
        return oldState;
    }

    /**
     * Three cases. From IDENTIFYING the PD is stored, the state becomes CONNECTED and IDENTIFYING
     * to CONNECTED is reported. In any other state a different PD replaces the stored one and
     * onAlreadyIdentified fires. An equal PD changes nothing and notifies no one. The explicit
     * begin and end pair lets the decision be made under the lock while the callback runs after
     * it; the early return still releases the lock through finally. identifiedPd must not be null,
     * because equals is called on it.
     */
    void setIdentifiedPd(BleCliqPd identifiedPd) {
        boolean firstIdentification;
        synchronizer.beginWrite();
        try {
            if (connectionState == IDENTIFYING) {
                firstIdentification = true;
                pd = identifiedPd;
                connectionState = CONNECTED;
            } else if (!identifiedPd.equals(pd)) {
                firstIdentification = false;
                pd = identifiedPd;
            } else {
                return;
            }
        } finally {
            synchronizer.endWrite();
        }

        if (firstIdentification) {
            logger.verbose(String.format("%s is now identified.", listener.getAddress()));
            callback.onStateChanged(IDENTIFYING, CONNECTED);
        } else {
            logger.verbose(String.format("%s is already identified.", listener.getAddress()));
            callback.onAlreadyIdentified();
        }
    }

    private void forwardCliqData(ImmutableByteArray bytes) {
        commandQueue.onCliqDataAvailable(bytes);
    }

    /**
     * The string is parsed as a Version and stored in the builder. Only an EXECUTED
     * acknowledgement of the LED blink starts identification.
     */
    private void onFirmwareVersionRead(String asciiString) {
        logger.info(String.format("BLE FW version read: %s", asciiString));
        pdDetails.withBleFirmwareVersion(Version.parse(asciiString));
        postLedConnectionBlink(this::startIdentifying, this::onLedBlinkFailed, this::onLedBlinkTimeout);
    }

    private void forwardCliqDataRead(ImmutableByteArray bytes) {
        commandQueue.onCliqDataRead(bytes);
    }

    private void readFirmwareVersion() {
        if (!gattHandler.read(AttributeHandles.FIRMWARE_REV_CHARACTERISTIC)) {
            logger.error("Could not read BLE firmware version");
            forceDisconnect();
        }
    }

    /**
     * The queue is aborted and a GATT disconnect is requested even when the state is already
     * DISCONNECTED. The listener is notified only when leaving a state other than DISCONNECTED or
     * DISCONNECTING. DISCONNECTED itself arrives later through onConnectionStateChange.
     */
    private void forceDisconnect() {
        logger.warning("forceDisconnect()");

        BleCliqConnectionState oldState = synchronizer.performWrite(this::beginDisconnect);
        commandQueue.threadSafeAbort();
        gattHandler.disconnect();

        if ((oldState != DISCONNECTED) && (oldState != DISCONNECTING)) {
            logger.verbose(String.format("%s is force disconnecting", listener.getAddress()));
            callback.onStateChanged(oldState, DISCONNECTING);
        }
    }

    /**
     * Posted so that enqueuing happens on the handler thread, even when this is called from a GATT
     * callback.
     */
    private void postLedConnectionBlink(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        handler.post(() -> enqueueLedConnectionBlink(successCallback, failCallback, timeoutCallback));
    }

    private void postLedOn(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        handler.post(() -> enqueueLedOn(successCallback, failCallback, timeoutCallback));
    }

    /**
     * IDENTIFYING must be set before the commands run, because setIdentifiedPd moves to CONNECTED
     * only from IDENTIFYING.
     */
    private void startIdentifying() {
        logger.info("Start identifying...");

        setConnectionState(IDENTIFYING);
        handler.post(this::readMarking);
    }

    /**
     * The chain runs REQ PRES, then REQ VER, then REQ DIAG, then finishIdentification. A response
     * that fails to parse at any step calls onIdentificationFailed, and a timeout at any step
     * calls onIdentificationTimeout.
     */
    private void startLegacyIdentification() {
        startLegacyIdentify(this::finishIdentification, this::onIdentificationFailed, this::onIdentificationTimeout);
    }

    private void startLegacyIdentify(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        logger.info("Start identifying in legacy mode");
        enqueueReqPres(successCallback, failCallback, timeoutCallback);
    }

    /**
     * The PD is built before the LED on command is sent, and it is accepted only if that command
     * is acknowledged with EXECUTED.
     */
    private void finishIdentification() {
        final BleCliqPd pd = pdDetails.build();
        logger.info("PD identified: " + pd);
        postLedOn(() -> acceptIdentifiedPd(pd), this::onLedOnFailed, this::onLedOnTimeout);
    }

    private void onLedBlinkFailed() {
        logger.error("PD connection LED blinking failed.");
        forceDisconnect();
    }

    /**
     * Timeouts report BLE_TIMEOUT to the listener before disconnecting, while failures such as
     * onLedBlinkFailed disconnect without reporting an error.
     */
    private void onLedBlinkTimeout() {
        logger.error("PD connection LED blinking timed out.");
        callback.onConnectionError(new BleCliqPdConnectionError(BleCliqPdConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    private void onLedOnFailed() {
        logger.error("PD connection LED on failed.");
        forceDisconnect();
    }

    private void onLedOnTimeout() {
        logger.warning("PD connection LED on timed out.");
        callback.onConnectionError(new BleCliqPdConnectionError(BleCliqPdConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    private void onIdentificationFailed() {
        logger.error("Identification failed.");
        forceDisconnect();
    }

    private void onIdentificationTimeout() {
        logger.warning("Identification timed out.");
        callback.onConnectionError(new BleCliqPdConnectionError(BleCliqPdConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    /**
     * A read-marking timeout ends the connection, whereas a response that cannot be parsed falls
     * back to identifying without a marking.
     */
    private void onReadMarkingTimeout() {
        logger.error("Identification timed out.");
        callback.onConnectionError(new BleCliqPdConnectionError(BleCliqPdConnectionError.Type.BLE_TIMEOUT));
        forceDisconnect();
    }

    /**
     * When the service is missing, discovery is scheduled again instead of failing. When the
     * enable request is accepted, setup continues in onDescriptorWrite.
     */
    private void enableNotifications() {
        logger.info("Enabling CLIQ notifications...");
        if (gattHandler.hasService(AttributeHandles.BLE_PD_SERVICE)) {
            if (!gattHandler.enableNotification(AttributeHandles.BLE_PD_NOTIFY_CHARACTERISTIC)) {
                forceDisconnect();
            }
        } else {
            logger.warning("BLE PD service is null!");
            scheduleDiscovery();
        }
    }

    private void enqueueLedConnectionBlink(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        commandQueue.enqueueBleCommand(bleCommandFactory.createLedConnectionBlinking(), ledBlinkCallback(successCallback, failCallback), timeoutCallback);
    }

    /**
     * Uses the same acknowledgement handler as the blink: EXECUTED runs the success path and any
     * other code runs the failure path.
     */
    private void enqueueLedOn(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        commandQueue.enqueueBleCommand(bleCommandFactory.createLedConnectionOn(), ledBlinkCallback(successCallback, failCallback), timeoutCallback);
    }

    private void readMarking() {
        commandQueue.enqueueAsicCommand(asicCommandFactory.createReadMarking(), this::onReadMarkingResponse, this::onReadMarkingTimeout);
    }

    private void enqueueReqPres(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        commandQueue.enqueueAsicCommand(asicCommandFactory.createReqPres(), response -> onReqPresResponse(failCallback, successCallback, timeoutCallback, response), timeoutCallback);
    }

    private static Consumer<CliqBleResponse> ledBlinkCallback(Runnable successCallback, Runnable failCallback) {
        return response -> invokeByAck(successCallback, failCallback, response);
    }

    /**
     * Only EXECUTED counts as success; every other response code runs failCallback.
     */
    private static void invokeByAck(Runnable successCallback, Runnable failCallback, CliqBleResponse response) {
        if (response.getResponseCode() == EXECUTED) {
            successCallback.run();
        } else {
            failCallback.run();
        }
    }

    /**
     * Both branches continue to the legacy identification; an unreadable marking is recorded in
     * the builder instead of ending the connection.
     */
    private void onReadMarkingResponse(CliqAsicResponse response) {
        final ReadMarkingParser parser = ReadMarkingParser.create(response);

        if (parser == null) {
            logger.warning("Could not read marking.");
            pdDetails.withoutMarking();
            startLegacyIdentification();
        } else {
            final String markingValue = parser.getMarking();
            pdDetails.withMarking(markingValue);
            logger.info(String.format("Marking read: %s", markingValue));
            startLegacyIdentification();
        }
    }

    private void enqueueReqVer(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        commandQueue.enqueueAsicCommand(asicCommandFactory.createReqVer(), response -> onReqVerResponse(failCallback, successCallback, timeoutCallback, response), timeoutCallback);
    }

    private void enqueueReqDiag(Runnable successCallback, Runnable failCallback, Runnable timeoutCallback) {
        commandQueue.enqueueAsicCommand(asicCommandFactory.createReqDiag(), response -> onReqDiagResponse(failCallback, successCallback, response), timeoutCallback);
    }

    /**
     * The last command of the chain; the battery level is stored before success leads on to
     * finishIdentification.
     */
    private void onReqDiagResponse(Runnable failCallback, Runnable successCallback, CliqAsicResponse response) {
        ReqDiagParser parser = ReqDiagParser.create(response);
        if (parser == null) {
            failCallback.run();
        } else {
            pdDetails.withBatteryLevel(parser.getBatteryLevel());
            successCallback.run();
        }
    }

    /**
     * A response that parses but has no identity reports BROKEN_KEY and then fails. The parameters
     * put failure before success, and callers keep that order.
     */
    private void onReqPresResponse(Runnable failCallback, Runnable successCallback, Runnable timeoutCallback, CliqAsicResponse response) {
        ReqPresParser parser = ReqPresParser.create(response);
        if (parser == null) {
            failCallback.run();
        } else {
            CliqIdentity identity = parser.getCliqIdentity();
            if (identity == null) {
                callback.onConnectionError(new BleCliqPdConnectionError(BleCliqPdConnectionError.Type.BROKEN_KEY));
                failCallback.run();
            } else {
                pdDetails.withIdentity(identity);
                enqueueReqVer(successCallback, failCallback, timeoutCallback);
            }
        }
    }

    private void onReqVerResponse(Runnable failCallback, Runnable successCallback, Runnable timeoutCallback, CliqAsicResponse response) {
        ReqVerParser parser = ReqVerParser.create(response);
        if (parser == null) {
            failCallback.run();
        } else {
            pdDetails.withAsicFirmwareVersion(parser.getFirmwareVersion());
            enqueueReqDiag(successCallback, failCallback, timeoutCallback);
        }
    }

    /**
     * Asks for an MTU of 100. If the request is refused, setup goes straight to notifications;
     * otherwise onMtuChanged continues it.
     */
    private void requestMtu() {
        if (!gattHandler.requestMtu(100)) {
            logger.warning("Request to set MTU size failed.");
            enableNotifications();
        }
    }

    /**
     * GATT is closed first, then the queue is aborted, then DISCONNECTED is set, which also clears
     * the busy flag and notifies the listener if the state changed.
     */
    private void closeGattAndReset() {
        gattHandler.closeGatt();
        commandQueue.threadSafeAbort();
        setConnectionState(DISCONNECTED);
    }

    /**
     * Discovery runs 1000 ms after the request; this path is used both after connecting and when
     * enableNotifications finds the service missing.
     */
    private void scheduleDiscovery() {
        handler.postDelayed(this::discoverServices, 1000);
    }

    private void discoverServices() {
        logger.info("Discovering services...");
        if (!gattHandler.discoverServices()) {
            logger.error("Service discovery failed.");
            forceDisconnect();
        }
    }

    /**
     * trim drops leading and trailing characters at or below U+0020, so any padding of NULs or
     * spaces around the revision text is removed before parsing.
     */
    private static String toAsciiString(ImmutableByteArray data) {
        return new String(data.getRaw(), StandardCharsets.US_ASCII).trim();
    }

    private static void ignoreCommand(CliqBleCommand cliqBleCommand) {
        // Do nothing.
    }

    private static void ignoreResponse(CliqBleResponse cliqBleResponse) {
        // Do nothing.
    }

}
