/*
 * Opens a USB-attached PD and keeps its identity current. connect() moves DISCONNECTED to
 * CONNECTING and posts onConnectReady, which opens the device and starts a poller that feeds read
 * bytes into the communication queue. It then chains ASIC commands: the PD firmware version, then
 * marking, then status. When status answers CMD_ERR it falls back to presence, version and
 * diagnostics. Results collect in the pdInfo builder, and onPdIdentified publishes the PD and
 * re-arms a 500 ms re-identify timer that repeats marking and status. Shared state lives under the
 * synchronizer, listener callbacks fire outside the write lock, and any failure or timeout ends in
 * forceDisconnect.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommandFactory;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.ReadMarkingParser;
import com.assaabloy.cliq.sdk.core.asic.ReadStatusParser;
import com.assaabloy.cliq.sdk.core.asic.ReqDiagParser;
import com.assaabloy.cliq.sdk.core.asic.ReqPresParser;
import com.assaabloy.cliq.sdk.core.asic.ReqVerParser;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.util.ReadWriteSynchronizer;
import com.assaabloy.cliq.sdk.usb.communication.UsbCliqCommunicationQueue;
import com.assaabloy.cliq.sdk.usb.communication.UsbCliqCommunicationWriter;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionState;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

class UsbCliqPdCoordinator implements UsbCliqCommunicationWriter {

    private final Logger logger = new Logger(this, "UsbCoordinator");
    /**
     * Reads the device every 100 ms on the handler; started once the device opens and stopped by
     * forceDisconnect.
     */
    private final PeriodicRunner poller;
    /**
     * The queue is given this object as its writer, so queued commands go out through
     * writeCliqData and bytes from readPendingData come back through onCliqDataRead.
     */
    private final UsbCliqCommunicationQueue commQueue;
    private final Handler handler;
    private final ConnectionCallback listener;
    /**
     * Guards connectionState, pd, busy and reidentifyFlag, which public callers read from other
     * threads.
     */
    private final ReadWriteSynchronizer synchronizer = new ReadWriteSynchronizer();
    /**
     * Accumulates PD fields across several command responses; build() is called only once a whole
     * chain succeeds.
     */
    private final UsbCliqPdBuilder pdInfo = new UsbCliqPdBuilder();
    private final CliqAsicCommandFactory commandFactory = new CliqAsicCommandFactory();
    /**
     * One shared Runnable instance, so removeCallbacks in cancelPoll matches exactly what
     * schedulePoll posted.
     */
    private final Runnable reidentifyTask = this::reidentify;
    private WrappedUsbDevice device;
    private UsbCliqPd pd;
    private UsbCliqConnectionState connectionState = UsbCliqConnectionState.DISCONNECTED;
    /**
     * While true, updateReidentifyFlag yields false, so the periodic re-identify pass is skipped.
     */
    private boolean busy;
    /**
     * True only during a re-identify pass, so onPdIdentified compares identities instead of full
     * equality.
     */
    private boolean reidentifyFlag = false;

    UsbCliqPdCoordinator(Handler handler, WrappedUsbDevice device, ConnectionCallback listener) {
        this.handler = handler;
        this.device = device;
        this.listener = listener;
        poller = new PeriodicRunner(handler, 100L, this::readPendingData);
        commQueue = new UsbCliqCommunicationQueue(handler, this);
    }

    private void onFirmwareReadFailed() {
        logger.error("Could not read PD firmware version");
        listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.UNKNOWN));
        forceDisconnect();
    }

    /**
     * Reads that time out come back empty and are dropped, so the queue only ever sees real bytes.
     */
    private void readPendingData() {
        ImmutableByteArray data = device.read();
        if (data.length() > 0)
            commQueue.onCliqDataRead(data);
    }

    /**
     * Marking is followed by status; success builds and publishes the PD, failure or timeout
     * disconnects.
     */
    private void identifyFromMarking() {
        requestStatus(this::onStatusIdentified, this::onIdentifyFailed, this::onIdentifyTimeout);
    }

    private void requestMarking() {
        commQueue.enqueueAsicCommand(commandFactory.createReadMarking(), this::onMarkingResponse, this::onStatusReadTimeout);
    }

    /**
     * IDENTIFYING is set before the command is posted, because onPdIdentified accepts a result
     * only in IDENTIFYING or CONNECTED.
     */
    private void startIdentifying() {
        logger.info("Start identifying...");
        setConnectionState(UsbCliqConnectionState.IDENTIFYING);
        handler.post(this::requestMarking);
    }

    /**
     * Removes any other pending copy of the task first. The chain restarts only when connected and
     * not busy. Otherwise the timer stays stopped until resetBusyAndSchedulePoll or onPdIdentified
     * posts it again.
     */
    private void reidentify() {
        cancelPoll();
        if (synchronizer.performWrite(this::updateReidentifyFlag)) {
            logger.info("Start re-identifying...");
            handler.post(this::requestMarking);
        }
    }

    private void requestFirmwareVersion() {
        requestPdVersion(this::onPdVersionRead, this::onFirmwareReadFailed);
    }

    /**
     * NOT_PRESENT means no key is inserted, so the identity is cleared and the PD is still
     * published. CMD_ERR switches to the legacy presence/version/diagnostics chain, with the same
     * callbacks threaded through.
     */
    private void handleStatusAck(Runnable onSuccess, Runnable onFailure, Runnable onTimeout, CliqAsicResponse response) {
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.NOT_PRESENT) {
            pdInfo.clearIdentity();
            onSuccess.run();
        } else if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.CMD_ERR) {
            startLegacyIdentify(onSuccess, onFailure, onTimeout);
        } else {
            handleStatusResponse(response, onSuccess, onFailure);
        }
    }

    private void requestStatus(Runnable onSuccess,
                               Runnable onFailure,
                               Runnable onTimeout) {
        commQueue.enqueueAsicCommand(commandFactory.createReadStatus(), (response) -> handleStatusAck(onSuccess, onFailure, onTimeout, response), onTimeout);
    }

    /**
     * One-shot timer; each completed identification posts it again, giving a pass roughly every
     * 500 ms plus command time.
     */
    private void schedulePoll() {
        handler.postDelayed(reidentifyTask, 500L);
    }

    /**
     * State resets under the lock first, so a late onPdIdentified sees DISCONNECTED and drops its
     * result. The queue, poller, device and timer are then torn down. The listener hears only a
     * real change, so repeated calls stay silent.
     */
    private void forceDisconnect() {
        logger.warning("forceDisconnect()");
        UsbCliqConnectionState prevState = synchronizer.performWrite(this::takeStateAndDisconnect);
        commQueue.threadSafeAbort();
        poller.stop();
        device.close();
        cancelPoll();
        final UsbCliqConnectionState newState = UsbCliqConnectionState.DISCONNECTED;
        if (prevState != newState) {
            listener.onStateChanged(prevState, newState);
        }
    }

    /**
     * Runs under the write lock and returns false unless DISCONNECTED, so a second connect() does
     * nothing. onConnectReady checks for CONNECTING again in case a disconnect came in between.
     */
    private boolean beginConnecting() {
        if (connectionState != UsbCliqConnectionState.DISCONNECTED)
            return false;
        handler.post(this::onConnectReady);
        connectionState = UsbCliqConnectionState.CONNECTING;
        return true;
    }

    /**
     * pd is kept; only state and the re-identify flag are reset.
     */
    private UsbCliqConnectionState takeStateAndDisconnect() {
        UsbCliqConnectionState prevState = connectionState;
        connectionState = UsbCliqConnectionState.DISCONNECTED;
        reidentifyFlag = false;
        return prevState;
    }

    private UsbCliqConnectionState currentConnectionState() {
        return connectionState;
    }

    private UsbCliqPd currentPd() {
        return pd;
    }

    private boolean isPdPresent() {
        return pd != null;
    }

    private boolean isBusy() {
        return busy;
    }

    private void onStatusIdentified() {
        final UsbCliqPd newPd = pdInfo.build();
        logger.info("PD identified: " + newPd);
        onPdIdentified(newPd);
    }

    private void onIdentifyFailed() {
        logger.warning("Identification failed.");
        forceDisconnect();
    }

    private void onIdentifyTimeout() {
        logger.warning("Identification timed out.");
        listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.USB_TIMEOUT));
        forceDisconnect();
    }

    private void onStatusReadTimeout() {
        logger.warning("Identification timed out.");
        listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.USB_TIMEOUT));
        forceDisconnect();
    }

    /**
     * Always returns false; the value exists only so performWrite has a result to return.
     */
    private boolean clearBusy() {
        return busy = false;
    }

    private boolean tryMarkBusy() {
        if (busy) {
            return false;
        }
        busy = true;
        return true;
    }

    /**
     * Example: CONNECTED with busy false stores and returns true; IDENTIFYING or busy stores
     * false.
     */
    private boolean updateReidentifyFlag() {
        return reidentifyFlag = (connectionState == UsbCliqConnectionState.CONNECTED && !busy);
    }

    /**
     * Ends a busy period and restarts the re-identify timer that busy had suspended.
     */
    void resetBusyAndSchedulePoll() {
        synchronizer.performWrite(this::clearBusy);
        schedulePoll();
    }

    /**
     * Test-and-set under the lock; returns true only to the caller that switched busy on.
     */
    boolean tryBeginBusy() {
        return synchronizer.performWrite(this::tryMarkBusy);
    }

    void setDevice(WrappedUsbDevice usbDevice) {
        device = usbDevice;
    }

    /**
     * Swaps the state under the lock and notifies the listener outside it, only if the state
     * differs.
     */
    void setConnectionState(final UsbCliqConnectionState newState) {
        UsbCliqConnectionState oldState = synchronizer.performWrite(() -> applyConnectionState(newState));
        if (oldState != newState)
            listener.onStateChanged(oldState, newState);
    }

    CliqAsicCommandFactory getCommandFactory() {
        return commandFactory;
    }

    UsbCliqCommunicationQueue getCommQueue() {
        return commQueue;
    }

    UsbCliqConnectionState getConnectionState() {
        return synchronizer.performRead(this::currentConnectionState);
    }

    /**
     * Null until the first successful identification.
     */
    UsbCliqPd getPd() {
        return synchronizer.nullablePerformRead(this::currentPd);
    }

    boolean hasPd() {
        return synchronizer.performRead(this::isPdPresent);
    }

    boolean hasUsbPermission() {
        return device.hasPermission();
    }

    boolean isBusyLocked() {
        return synchronizer.performRead(this::isBusy);
    }

    @Override
    public boolean writeCliqData(ImmutableByteArray data) {
        return device.write(data);
    }

    /**
     * Called inside the write lock. Any state other than CONNECTED clears the flag and busy and
     * posts the timer, but reidentify then goes ahead only once CONNECTED.
     */
    private UsbCliqConnectionState applyConnectionState(final UsbCliqConnectionState newState) {
        UsbCliqConnectionState oldState = connectionState;
        connectionState = newState;
        if (newState != UsbCliqConnectionState.CONNECTED) {
            reidentifyFlag = false;
            resetBusyAndSchedulePoll();
        }
        return oldState;
    }

    boolean disconnect() {
        forceDisconnect();
        return true;
    }

    /**
     * Example: first identification in IDENTIFYING with pd null moves to CONNECTED, stores the PD
     * and reports only the state change. A re-identify with the same identity but a new battery
     * level keeps the old pd and sends no onPoll. In any other state it returns early (finally
     * still releases the lock) without re-arming the timer.
     */
    void onPdIdentified(UsbCliqPd newPd) {
        boolean stateChanged;
        boolean pdUpdated;
        synchronizer.beginWrite();
        try {
            if (connectionState == UsbCliqConnectionState.IDENTIFYING) {
                connectionState = UsbCliqConnectionState.CONNECTED;
                stateChanged = true;
            } else if (connectionState == UsbCliqConnectionState.CONNECTED) {
                stateChanged = false;
            } else {
                return; // The state is outdated, regard the current data as obsolete and never propagate the results.
            }

            // During re-identify only identity counts; outside it, any difference in equals()
            // replaces the stored PD.
            boolean newPdDiffers = pd == null || (reidentifyFlag ? !newPd.hasSameIdentity(pd) : !newPd.equals(pd));
            pdUpdated = newPdDiffers;
            if (newPdDiffers) {
                pd = newPd;
            }
            reidentifyFlag = false;
        } finally {
            synchronizer.endWrite();
        }
        // onPoll fires only when the state stayed CONNECTED and the PD was replaced.
        if (stateChanged) {
            listener.onStateChanged(UsbCliqConnectionState.IDENTIFYING, UsbCliqConnectionState.CONNECTED);
        } else if (pdUpdated) {
            listener.onPoll();
        }
        schedulePoll();
    }

    /**
     * Last step of the legacy chain; onSuccess runs only after the battery level is stored.
     */
    private void requestDiagnostics(Runnable onSuccess, Runnable onFailure, Runnable onTimeout) {
        commQueue.enqueueAsicCommand(commandFactory.createReqDiag(), (response) -> handleDiagResponse(onFailure, onSuccess, response), onTimeout);
    }

    private void cancelPoll() {
        handler.removeCallbacks(reidentifyTask);
    }

    boolean connect() {
        logger.debug("connect()");
        boolean connecting = synchronizer.performWrite(this::beginConnecting);
        if (connecting)
            listener.onStateChanged(UsbCliqConnectionState.DISCONNECTED, UsbCliqConnectionState.CONNECTING);
        return connecting;
    }

    /**
     * Second legacy step; a parsed version leads on to diagnostics, a parse failure runs
     * onFailure.
     */
    private void requestVersion(Runnable onSuccess, Runnable onFailure, Runnable onTimeout) {
        commQueue.enqueueAsicCommand(commandFactory.createReqVer(), (resp) -> handleVersionResponse(onFailure, onSuccess, onTimeout, resp), onTimeout);
    }

    private void handleVersionResponse(Runnable onFailure,
                                       Runnable onSuccess,
                                       Runnable onTimeout,
                                       CliqAsicResponse resp) {
        ReqVerParser parser = ReqVerParser.create(resp);
        if (parser == null) {
            onFailure.run();
        } else {
            pdInfo.setKeyVersion(parser.getFirmwareVersion());
            requestDiagnostics(onSuccess, onFailure, onTimeout);
        }
    }

    /**
     * Returns early if a disconnect has already left CONNECTING. The poller starts before the
     * first command so its response can be read. Open failure reports OPEN_FAILED and a missing
     * permission reports NO_PERMISSION, both ending in DISCONNECTED.
     */
    private void onConnectReady() {
        if (getConnectionState() != UsbCliqConnectionState.CONNECTING)
            return;
        if (device.hasPermission()) {
            if (device.open()) {
                poller.start();
                requestFirmwareVersion();
            } else {
                logger.assertion("Initialization failed!");
                listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.OPEN_FAILED));
                setConnectionState(UsbCliqConnectionState.DISCONNECTED);
            }
        } else {
            listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.NO_PERMISSION));
            setConnectionState(UsbCliqConnectionState.DISCONNECTED);
        }
    }

    /**
     * A timeout runs the same callback as a parse failure, so both report UNKNOWN and disconnect.
     */
    private void requestPdVersion(Consumer<Version> onSuccess, Runnable onFailure) {
        commQueue.enqueueAsicCommand(commandFactory.createPdReqVer(), (resp) -> handlePdVersionResponse(onFailure, onSuccess, resp), onFailure);
    }

    private static void handlePdVersionResponse(Runnable onFailure,
                                                Consumer onSuccess,
                                                CliqAsicResponse resp) {
        ReqVerParser parser = ReqVerParser.create(resp);
        if (parser == null)
            onFailure.run();
        else
            onSuccess.accept(parser.getFirmwareVersion());
    }

    /**
     * The PD firmware version is stored before identifying starts, so it ends up in every PD built
     * later.
     */
    private void onPdVersionRead(Version version) {
        logger.info(String.format("PD FW version read: %s", version));
        pdInfo.setFirmwareVersion(version);
        startIdentifying();
    }

    /**
     * An unreadable marking is not fatal; the name is cleared and identification still proceeds.
     */
    private void onMarkingResponse(CliqAsicResponse response) {
        ReadMarkingParser parser = ReadMarkingParser.create(response);
        if (parser == null) {
            logger.warning("Could not read marking.");
            pdInfo.clearName();
            identifyFromMarking();
        } else {
            String marking = parser.getMarking();
            pdInfo.setName(marking);
            logger.info(String.format("Marking read: %s", marking));
            identifyFromMarking();
        }
    }

    /**
     * An unparsable status disconnects without an error report. A status without an identity first
     * reports BROKEN_KEY.
     */
    private void handleStatusResponse(CliqAsicResponse response,
                                      Runnable onSuccess,
                                      Runnable onFailure) {
        ReadStatusParser parser = ReadStatusParser.create(new TimeUtil(), response);
        if (parser == null) {
            onFailure.run();
        } else {
            CliqIdentity cliqIdentity = parser.getCliqIdentity();
            if (cliqIdentity == null) {
                listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.BROKEN_KEY));
                onFailure.run();
            } else {
                applyStatusIdentity(cliqIdentity, parser);
                onSuccess.run();
            }
        }
    }

    private void applyStatusIdentity(CliqIdentity cliqIdentity, ReadStatusParser parser) {
        pdInfo
                .setIdentity(cliqIdentity)
                .setPercentage(parser.getBatteryLevel())
                .setKeyVersion(parser.getFirmwareVersion())
                .setKeyStatus(parser.getKeyStatus());
    }

    /**
     * Order of the legacy chain: presence, then version, then diagnostics, each step only after
     * the last one parsed.
     */
    private void startLegacyIdentify(Runnable onSuccess,
                                     Runnable onFailure,
                                     Runnable onTimeout) {
        logger.info("Start identifying in legacy mode");
        commQueue.enqueueAsicCommand(commandFactory.createReqPres(), (resp) -> handleLegacyPresAck(onSuccess, onFailure, onTimeout, resp), onTimeout);
    }

    /**
     * No key present finishes at once, skipping the version and diagnostics requests.
     */
    private void handleLegacyPresAck(Runnable onSuccess,
                                     Runnable onFailure,
                                     Runnable onTimeout,
                                     CliqAsicResponse response) {
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.NOT_PRESENT) {
            pdInfo.clearIdentity();
            onSuccess.run();
        } else {
            handleLegacyIdentity(response, onSuccess, onFailure, onTimeout);
        }
    }

    private void handleLegacyIdentity(CliqAsicResponse response,
                                      Runnable onSuccess,
                                      Runnable onFailure,
                                      Runnable onTimeout) {
        ReqPresParser parser = ReqPresParser.create(response);
        if (parser == null) {
            onFailure.run();
        } else {
            CliqIdentity cliqIdentity = parser.getCliqIdentity();
            if (cliqIdentity == null) {
                listener.onError(new UsbCliqPdConnectionError(UsbCliqPdConnectionError.Type.BROKEN_KEY));
                onFailure.run();
            } else {
                pdInfo.setIdentity(cliqIdentity);
                requestVersion(onSuccess, onFailure, onTimeout);
            }
        }
    }

    /**
     * The battery level comes from diagnostics here, because the legacy path has no status
     * response to supply it.
     */
    private void handleDiagResponse(Runnable onFailure, Runnable onSuccess, CliqAsicResponse resp) {
        ReqDiagParser parser = ReqDiagParser.create(resp);
        if (parser == null) {
            onFailure.run();
        } else {
            pdInfo.setPercentage(parser.getBatteryLevel());
            onSuccess.run();
        }
    }

}
