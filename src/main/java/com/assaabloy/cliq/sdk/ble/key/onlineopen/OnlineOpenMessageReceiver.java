/*
 * Listens for asynchronous ONLINE_OPEN messages from connected keys and ties each key's MAC
 * address to the operation handling it. A command from a key starts a BleCliqKeyAwaitingOperation
 * and, if that runs, hands the global listener a single-use PendingRequest. That request either
 * aborts the waiting operation or hands it over to a new BleCliqKeyOnlineOpenOperation.
 * ONLINE_OPEN responses are routed by MAC to whichever operation is stored: a waiting one is only
 * checked for failure, while a running one receives the response. Messages from MACs the
 * connection manager does not know, or with other command codes, are dropped.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyAsyncMessageReceiver;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyAwaitingOperation;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnectionManager;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An internal implementation of the logic for Online Opening the CCK. Users of the SDK should use the
 * {@link BleCliqKeyOnlineOpen} and {@link BleCliqKeyOnlineOpenOperation} classes.
 */
class OnlineOpenMessageReceiver extends BleCliqKeyAsyncMessageReceiver {
    private final Logger logger = new Logger(this, "OnlineOpenMessageReceiv");
    /**
     * Holds the waiting operation or, after proceed, the Online Open operation. A later entry for
     * the same MAC replaces an earlier one.
     */
    private final Map<MacAddress, BleCliqKeyOperation> operationsByMac = new ConcurrentHashMap<>();
    private final Context context;
    private final BleCliqKeyConnectionManager connectionManager;
    private final BleCliqKeyOnlineOpen.GlobalListener globalListener;

    OnlineOpenMessageReceiver(Context context, BleCliqKeyConnectionManager connectionManager, BleCliqKeyOnlineOpen.GlobalListener globalListener) {
        super(context);
        // The application context is kept instead of the caller's context, and it is passed to
        // every operation created here.
        this.context = context.getApplicationContext();
        this.connectionManager = connectionManager;
        this.globalListener = globalListener;
    }

    @Override
    public void onCommandReceived(MacAddress macAddress, CliqBleCommand command) {
        BleCliqKeyConnection connection = this.connectionManager.get(macAddress);

        if (connection != null && command.getCommandCode() == CliqBleCommandCode.ONLINE_OPEN) {
            this.handleCommand(connection, command);
        }
    }

    @Override
    public void onResponseReceived(MacAddress macAddress, CliqBleResponse response) {
        BleCliqKeyConnection connection = this.connectionManager.get(macAddress);

        if (connection != null && response.getCommandCode() == CliqBleCommandCode.ONLINE_OPEN) {
            this.handleResponse(connection, response);
        }
    }

    private void handleCommand(BleCliqKeyConnection connection, CliqBleCommand command) {
        this.logger.debug("OO command received: " + command);

        // A new request for a MAC already in the map overwrites its entry, so later responses go
        // to the newest waiting operation.
        BleCliqKeyAwaitingOperation operation = new BleCliqKeyAwaitingOperation(this.context, connection);
        // Stored, and seen by the listener, only when execute returns true.
        if (operation.execute()) {
            this.operationsByMac.put(connection.getMacAddress(), operation);
            this.globalListener.onOnlineOpenRequestReceived(connection, new PendingRequest(connection, operation));
        }
    }

    private void handleResponse(BleCliqKeyConnection connection, CliqBleResponse response) {
        this.logger.debug("OO response received: " + response);

        // The type of the stored operation shows the key's stage: still waiting for the listener's
        // decision, or already running.
        BleCliqKeyOperation operation = this.operationsByMac.get(connection.getMacAddress());

        if (operation instanceof BleCliqKeyAwaitingOperation) {
            this.handleAwaitingResponse(connection, (BleCliqKeyAwaitingOperation) operation, response);
        } else if (operation instanceof BleCliqKeyOnlineOpenOperation) {
            this.handleOperationResponse((BleCliqKeyOnlineOpenOperation) operation, response);
        } else {
            this.logger.warning("Response received when no operation is active.");
        }
    }

    private void handleAwaitingResponse(
            BleCliqKeyConnection connection,
            BleCliqKeyAwaitingOperation operation,
            CliqBleResponse response) {
        CliqAsicAcknowledgementCode responseCode = response.getResponseCode();

        // While waiting, an EXECUTED response is ignored and the entry stays. Any other code
        // aborts the waiting operation, reports a COMMAND_FAILED error straight to the global
        // listener and drops the entry.
        if (responseCode != CliqAsicAcknowledgementCode.EXECUTED) {
            operation.abort(BleCliqKeyOnlineOpenOperation.class, connection.requireDevice().getBleFirmwareVersion());
            this.globalListener.onOnlineOpenFailure(connection, new BleCliqKeyOnlineOpenError(responseCode));
            this.operationsByMac.remove(connection.getMacAddress());
        }
    }

    private void handleOperationResponse(BleCliqKeyOnlineOpenOperation operation, CliqBleResponse response) {
        operation.onResponse(response);
    }

    private class PendingRequest implements BleCliqKeyOnlineOpen.Request {
        /**
         * getAndSet lets only the first call through even when two threads race; every later call
         * to ignore or proceed throws IllegalStateException.
         */
        private final AtomicBoolean requestUsed = new AtomicBoolean(false);
        private final BleCliqKeyConnection connection;
        private final BleCliqKeyAwaitingOperation awaitingOperation;

        PendingRequest(BleCliqKeyConnection connection, BleCliqKeyAwaitingOperation awaitingOperation) {
            this.connection = connection;
            this.awaitingOperation = awaitingOperation;
        }

        private void ensureSingleUse() {
            if (this.requestUsed.getAndSet(true)) {
                throw new IllegalStateException("The request object can only be used once!");
            }
        }

        @Override
        public void ignore() {
            logger.debug("ignore()");
            this.ensureSingleUse();
            // This request's entry, if still current, is removed before the abort, so later responses
            // for this MAC are logged as having no active operation.
            operationsByMac.remove(connection.getMacAddress(), this.awaitingOperation);
            Version bleFirmwareVersion = this.connection.requireDevice().getBleFirmwareVersion();
            // The abort runs even when the entry was already gone, for example after a
            // non-executed response removed it.
            this.awaitingOperation.abort(BleCliqKeyOnlineOpenOperation.class, bleFirmwareVersion);
        }

        @Override
        public BleCliqKeyOnlineOpenOperation proceed() {
            logger.debug("proceed()");
            this.ensureSingleUse();

            BleCliqKeyOnlineOpenOperation operation = new BleCliqKeyOnlineOpenOperation(OnlineOpenMessageReceiver.this.context, this.connection, globalListener);
            // The map is updated before handOverTo, so responses arriving from then on reach the
            // new operation through onResponse rather than the waiting one.
            operationsByMac.put(this.connection.getMacAddress(), operation);
            this.awaitingOperation.handOverTo(operation);

            return operation;
        }

        @Override
        public BleCliqKeyOnlineOpenOperation proceed(String remoteProgrammingUrl) {
            logger.debug("proceed(remoteUrl=" + remoteProgrammingUrl + ")");
            this.ensureSingleUse();

            BleCliqKeyOnlineOpenOperation operation = new BleCliqKeyOnlineOpenOperation(OnlineOpenMessageReceiver.this.context, this.connection, remoteProgrammingUrl, globalListener);
            // This is the same hand-over as proceed(), except the remote URL goes to the
            // operation, which uses it for tracking and passes it to its steps through the helper.
            operationsByMac.put(this.connection.getMacAddress(), operation);
            this.awaitingOperation.handOverTo(operation);

            return operation;
        }
    }
}
