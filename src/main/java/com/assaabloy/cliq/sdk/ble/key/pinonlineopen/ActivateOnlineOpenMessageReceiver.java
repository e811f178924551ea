/*
 * Handles activation plus online open when the key itself starts it, for keys the connection
 * manager knows. A received ACTIVATE_AND_ONLINE_OPEN command starts an awaiting operation, stores
 * it in the per-key map and gives the app a request object it can use only once. Calling proceed()
 * on that request puts an activate/online-open operation in the map and hands the connection over
 * to it, while ignore() removes the entry and aborts. ONLINE_OPEN responses are routed by the type
 * of the map entry. A wrong PIN puts a fresh awaiting operation back in the map and gives the app
 * a new request.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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

/**
 * An {@link BleCliqKeyAsyncMessageReceiver} for Activation and Online Open.
 */
class ActivateOnlineOpenMessageReceiver extends BleCliqKeyAsyncMessageReceiver {

  /**
   * The tag is cut to 23 characters, the longest log tag older Android versions accept; the other
   * steps' tags follow the same limit.
   */
  private final Logger logger = new Logger(this, "ActivateOnlineOpenMessa");

  private final Context context;
  private final BleCliqKeyConnectionManager connectionManager;
  private final BleCliqKeyActivateOnlineOpen.GlobalListener globalListener;

  // The current operation for each key, so that a received response can be forwarded to it.
  private final Map<MacAddress, BleCliqKeyOperation> operations = new ConcurrentHashMap<>();

  ActivateOnlineOpenMessageReceiver(
      Context context,
      BleCliqKeyConnectionManager connectionManager,
      BleCliqKeyActivateOnlineOpen.GlobalListener globalListener) {
    super(context);
    // The application context is kept instead of the caller's, so operations created later do not
    // hold on to an Activity or another short-lived context.
    this.context = context.getApplicationContext();
    this.connectionManager = connectionManager;
    this.globalListener = globalListener;
  }

  /**
   * Commands from keys the connection manager does not return, or with any other command code, are
   * dropped without a log entry.
   */
  @Override public void onCommandReceived(MacAddress macAddress, CliqBleCommand command) {
    BleCliqKeyConnection connection = connectionManager.get(macAddress);
    if (connection != null && command.getCommandCode() == CliqBleCommandCode.ACTIVATE_AND_ONLINE_OPEN) {
      handleActivationCommand(connection, command);
    }
  }

  /**
   * Only ONLINE_OPEN responses from known keys are handled; everything else is dropped here.
   */
  @Override public void onResponseReceived(MacAddress macAddress, CliqBleResponse response) {
    BleCliqKeyConnection connection = connectionManager.get(macAddress);
    if (connection != null && response.getCommandCode() == CliqBleCommandCode.ONLINE_OPEN) {
      handleResponse(connection, response);
    }
  }

  private void handleActivationCommand(final BleCliqKeyConnection connection, CliqBleCommand command) {
    logger.debug("Activate + OO command received: " + command);
    final BleCliqKeyAwaitingOperation awaitingOperation = new BleCliqKeyAwaitingOperation(context, connection);
    // Registered, replacing any earlier operation for this key, and told to the app only when
    // execute() succeeds; a refused one would leave the running operation's responses unrouted.
    if (!awaitingOperation.execute()) {
      return;
    }
    operations.put(connection.getMacAddress(), awaitingOperation);
    // The app must answer each request with exactly one call to ignore() or proceed(); a second
    // call on the same request throws.
    globalListener.onActivationOnlineOpenRequestReceived(connection,
        new ActivateOnlineOpenRequestImpl(connection, awaitingOperation));
  }

  private void handleResponse(BleCliqKeyConnection connection, CliqBleResponse response) {
    logger.debug("Activate + OO response received: " + response);
    // Between the command and proceed() the entry is the awaiting operation, and after proceed()
    // it is the activate/online-open operation, so the entry's type tells which stage the key is
    // in.
    BleCliqKeyOperation operation = operations.get(connection.getMacAddress());
    if (operation instanceof BleCliqKeyAwaitingOperation) {
      handleAwaitingResponse(connection, (BleCliqKeyAwaitingOperation) operation, response);
    } else if (operation instanceof BleCliqKeyActivateOnlineOpenOperation) {
      forwardResponse((BleCliqKeyActivateOnlineOpenOperation) operation, response);
    } else {
      // This is reached after ignore() or a failure has removed the entry, or when no command has
      // arrived for this key.
      logger.warning("Response received when no operation is active.");
    }
  }

  /**
   * While the app has not answered yet, an EXECUTED response changes nothing; any other code
   * aborts the waiting operation, reports the code to the app and clears the key's entry.
   */
  private void handleAwaitingResponse(BleCliqKeyConnection connection, BleCliqKeyAwaitingOperation awaitingOperation, CliqBleResponse response) {
    CliqAsicAcknowledgementCode responseCode = response.getResponseCode();
    if (responseCode != CliqAsicAcknowledgementCode.EXECUTED) {
      awaitingOperation.abort(BleCliqKeyActivateOnlineOpenOperation.class, connection.requireDevice().getBleFirmwareVersion());
      globalListener.onActivationOnlineOpenFailure(
          connection, new BleCliqKeyActivateOnlineOpenError(responseCode));
      operations.remove(connection.getMacAddress());
    }
  }

  private void forwardResponse(BleCliqKeyActivateOnlineOpenOperation operation, CliqBleResponse response) {
    operation.onBleResponse(response);
  }

  /**
   * The AtomicBoolean makes the request single-use even across threads, so if ignore() and
   * proceed() race, only the first call takes effect.
   */
  private class ActivateOnlineOpenRequestImpl implements BleCliqKeyActivateOnlineOpen.Request {

    private final BleCliqKeyConnection connection;
    private final BleCliqKeyAwaitingOperation awaitingOperation;
    private final AtomicBoolean used = new AtomicBoolean(false);

    ActivateOnlineOpenRequestImpl(BleCliqKeyConnection connection, BleCliqKeyAwaitingOperation awaitingOperation) {
      this.connection = connection;
      this.awaitingOperation = awaitingOperation;
    }

    /**
     * The entry is removed before the abort, so a response that arrives meanwhile is logged as
     * unrouted and does not reach the operation being aborted.
     */
    @Override public void ignore() {
      logger.debug("ignore()");
      markUsed();
      operations.remove(connection.getMacAddress());
      final Version bleFirmwareVersion = connection.requireDevice().getBleFirmwareVersion();
      awaitingOperation.abort(BleCliqKeyActivateOnlineOpenOperation.class, bleFirmwareVersion);
    }

    /**
     * The new operation is put in the map before handOverTo, so responses set off by the handover
     * already reach it, and its listener callbacks are posted through a Handler on the main
     * Looper.
     */
    @Override public BleCliqKeyActivateOnlineOpenOperation proceed(PinCode pinCode) {
      logger.debug("proceed(pinCode=<hidden>)");
      markUsed();
      final BleCliqKeyActivateOnlineOpenOperation operation = new BleCliqKeyActivateOnlineOpenOperation(
          context, connection, pinCode, globalListener, this::handleWrongPin);
      operation.setListenerHandler(new Handler(Looper.getMainLooper()));
      operations.put(connection.getMacAddress(), operation);
      awaitingOperation.handOverTo(operation);
      return operation;
    }

    /**
     * Same sequence as the PIN-only overload, with the remote URL also passed to the operation;
     * the URL is logged but the PIN is not.
     */
    @Override public BleCliqKeyActivateOnlineOpenOperation proceed(PinCode pinCode, String remoteUrl) {
      logger.debug("proceed(pinCode=<hidden>, remoteUrl=" + remoteUrl + ")");
      markUsed();
      final BleCliqKeyActivateOnlineOpenOperation operation = new BleCliqKeyActivateOnlineOpenOperation(
          context, connection, pinCode, remoteUrl, globalListener, this::handleWrongPin);
      operation.setListenerHandler(new Handler(Looper.getMainLooper()));
      operations.put(connection.getMacAddress(), operation);
      awaitingOperation.handOverTo(operation);
      return operation;
    }

    private void markUsed() {
      // getAndSet checks and marks in one atomic step, and every public method calls it first, so
      // a rejected second call throws before it changes any state.
      boolean wasUsed = used.getAndSet(true);
      if (wasUsed) {
        throw new IllegalStateException("The request object can only be used once!");
      }
    }

    /**
     * Given to the operation as its wrong-PIN callback; the failed operation hands the connection
     * to a new awaiting operation, and the app gets a fresh request to retry with, while the old
     * request stays used.
     */
    private void handleWrongPin(BleCliqKeyActivateOnlineOpenOperation operation, BleCliqKeyActivateOnlineOpenError error) {
      BleCliqKeyAwaitingOperation newAwaitingOperation = new BleCliqKeyAwaitingOperation(context, connection);
      newAwaitingOperation.setListenerHandler(new Handler(Looper.getMainLooper()));
      operations.put(connection.getMacAddress(), newAwaitingOperation);
      operation.handOverTo(newAwaitingOperation);
      globalListener.onActivationOnlineOpenWrongPin(
          connection, new ActivateOnlineOpenRequestImpl(connection, newAwaitingOperation), error);
    }
  }
}
