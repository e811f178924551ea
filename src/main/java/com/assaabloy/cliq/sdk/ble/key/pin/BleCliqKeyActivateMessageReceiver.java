/*
 * Tracks key-initiated activation on BLE connections and hands each attempt to the global listener
 * as a single-use request. An ACTIVATE command from a known connection starts an awaiting
 * operation. ACTIVATE or OPEN_LOCK responses are routed to whatever operation is registered for
 * that key's MAC address. The request either aborts the awaiting operation or moves it to an
 * activate operation with a PIN. A wrong PIN swaps back to a new awaiting operation and issues a
 * new request.
 */
package com.assaabloy.cliq.sdk.ble.key.pin;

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
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

class BleCliqKeyActivateMessageReceiver extends BleCliqKeyAsyncMessageReceiver {
    private final Logger logger = new Logger(this, "ActivateMessageReceiver");
    private final Context context;
    private final BleCliqKeyConnectionManager connectionManager;
    private final BleCliqKeyActivate.GlobalListener listener;
    /**
     * Keyed by MAC address, so each put for the same key replaces the previous operation rather
     * than running beside it.
     */
    private final Map<MacAddress, BleCliqKeyOperation> operations = new ConcurrentHashMap<>();

    BleCliqKeyActivateMessageReceiver(
            Context context,
            BleCliqKeyConnectionManager connectionManager,
            BleCliqKeyActivate.GlobalListener listener
    ) {
        super(context);
        this.context = context;
        this.connectionManager = connectionManager;
        this.listener = listener;
    }

    @Override
    public void onCommandReceived(MacAddress macAddress, CliqBleCommand command) {
        // Messages from an address with no connection in the manager are dropped, as are command
        // codes other than ACTIVATE.
        BleCliqKeyConnection connection = connectionManager.get(macAddress);
        if (connection != null && command.getCommandCode() == CliqBleCommandCode.ACTIVATE) {
            handleActivateCommand(connection, command);
        }
    }

    @Override
    public void onResponseReceived(MacAddress macAddress, CliqBleResponse response) {
        BleCliqKeyConnection connection = connectionManager.get(macAddress);
        // OPEN_LOCK responses take the same path as ACTIVATE ones, so a negative acknowledgement
        // for either aborts a pending awaiting operation.
        boolean isActivateCommand = response.getCommandCode() == CliqBleCommandCode.ACTIVATE;
        boolean isOpenLockCommand = response.getCommandCode() == CliqBleCommandCode.OPEN_LOCK;
        if (connection != null && (isActivateCommand || isOpenLockCommand)) {
            handleActivateResponse(connection, response);
        }
    }

    private void handleActivateCommand(BleCliqKeyConnection connection, CliqBleCommand command) {
        logger.debug("Activate command received: " + command);
        BleCliqKeyAwaitingOperation operation = new BleCliqKeyAwaitingOperation(context, connection);
        // Registered, and the listener gets a request, only when execute() returns true.
        if (operation.execute()) {
            operations.put(connection.getMacAddress(), operation);
            listener.onActivationRequestReceived(connection, new ActivationRequest(connection, operation));
        }
    }

    private void handleActivateResponse(BleCliqKeyConnection connection, CliqBleResponse response) {
        logger.debug("Activate response received: " + response);
        BleCliqKeyOperation operation = operations.get(connection.getMacAddress());
        // Only an awaiting operation acts on the response; one arriving during a running activate
        // operation, or with nothing registered, is only logged.
        if (operation instanceof BleCliqKeyAwaitingOperation) {
            handleAwaitingResponse(connection, (BleCliqKeyAwaitingOperation) operation, response);
        } else if (operation instanceof BleCliqKeyActivateOperation) {
            logger.warning("Response received during activation.");
        } else {
            logger.warning("Response received when no operation is active.");
        }
    }

    private void handleAwaitingResponse(BleCliqKeyConnection connection,
                                        BleCliqKeyAwaitingOperation operation,
                                        CliqBleResponse response) {
        CliqAsicAcknowledgementCode responseCode = response.getResponseCode();
        if (!responseCode.isAck()) {
            // Aborted with the activate operation's class and the key's BLE firmware version;
            // requireDevice here assumes the connection holds a device.
            operation.abort(
                    BleCliqKeyActivateOperation.class,
                    connection.requireDevice().getBleFirmwareVersion()
            );
            listener.onActivationFailure(connection, new BleCliqKeyActivateError(responseCode));
            // Removing the entry means a later response for this key is logged as having no active
            // operation.
            operations.remove(connection.getMacAddress());
        }
    }

    /**
     * Single-use answer to one activation prompt, bound to one connection and the awaiting
     * operation registered with it; only one call to ignore or proceed is allowed.
     */
    private class ActivationRequest implements BleCliqKeyActivate.Request {
        private final AtomicBoolean used = new AtomicBoolean(false);
        private final BleCliqKeyConnection connection;
        private final BleCliqKeyAwaitingOperation awaitingOperation;

        ActivationRequest(BleCliqKeyConnection connection, BleCliqKeyAwaitingOperation awaitingOperation) {
            this.connection = connection;
            this.awaitingOperation = awaitingOperation;
        }

        @Override
        public void ignore() {
            logger.debug("ignore()");
            markUsed();
            operations.remove(connection.getMacAddress());
            Version bleFirmwareVersion = connection.requireDevice().getBleFirmwareVersion();
            awaitingOperation.abort(BleCliqKeyActivateOperation.class, bleFirmwareVersion);
        }

        @Override
        public BleCliqKeyActivateOperation proceed(PinCode pinCode) {
            logger.debug("proceed()");
            markUsed();
            BleCliqKeyActivateOperation operation = new BleCliqKeyActivateOperation(
                    context,
                    connection,
                    pinCode,
                    listener,
                    this::onWrongPin
            );
            operations.put(connection.getMacAddress(), operation);
            awaitingOperation.handOverTo(operation);
            return operation;
        }

        /**
         * Called by the activate operation on a wrong PIN. A fresh awaiting operation takes the
         * slot and the hand-over. The listener receives a new request, because this one is already
         * used.
         */
        private void onWrongPin(BleCliqKeyActivateOperation operation, BleCliqKeyActivateError error) {
            BleCliqKeyAwaitingOperation awaitingOperation = new BleCliqKeyAwaitingOperation(context, connection);
            operations.put(connection.getMacAddress(), awaitingOperation);
            operation.handOverTo(awaitingOperation);
            listener.onActivationWrongPin(
                    connection,
                    new ActivationRequest(connection, awaitingOperation),
                    error
            );
        }

        private void markUsed() {
            // getAndSet checks and marks in one atomic step, so of two racing calls exactly one
            // passes and the other gets IllegalStateException.
            boolean wasUsed = used.getAndSet(true);
            if (wasUsed) {
                throw new IllegalStateException("The request object can only be used once!");
            }
        }
    }
}
