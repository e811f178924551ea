/*
 * Runs activation plus Online Open on a BLE key as two step chains that share one OnlineOpenHelper
 * and one CliqAsicSession. innerStart() creates the helper, checks that the connection has a key
 * and a stored KConnect key, and builds the session. It then starts the first chain, which opens,
 * initializes and authenticates the BLE session, validates the PIN and activates. When that chain
 * ends through onConnectionReady, the listener hears that activation is done and a second chain
 * runs. Success needs that chain to finish and an EXECUTED response to arrive through
 * onBleResponse, in either order.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperation;
import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.TimeUtil;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicSession;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnection;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnectionFactory;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.android.util.function.BiConsumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Date;
import java.util.Objects;

public class BleCliqKeyActivateOnlineOpenOperation extends BleCliqKeyOperation {

  private final Logger logger = new Logger(this,"BleCliqKeyActivateOnlin");
  private final Context context;

  private final BleCliqKeyConnection keyConnection;
  private final PinCode pinCode;
  private final String label;
  private final Listener listener;
  private final BiConsumer<BleCliqKeyActivateOnlineOpenOperation, BleCliqKeyActivateOnlineOpenError> errorHandler;
  /**
   * Set only in innerStart once the key and KConnect checks pass; the helper's getSession()
   * depends on it.
   */
  private CliqAsicSession session;
  /**
   * Together with responseReceived, this is one of two flags that completeIfReady() requires
   * before it calls succeed().
   */
  private boolean stepsDone = false;
  private boolean responseReceived = false;

  class OnlineOpenHelper extends BleCliqKeyOperation.BaseHelper<BleCliqKeyActivateOnlineOpenError> {

    private final String packageName;
    private final RpConnection connection;

    /**
     * Creates a new helper with the specified parameters.
     */
    OnlineOpenHelper(String packageName, RpConnection connection) {
      super();
      this.connection = connection;
      this.packageName = packageName;
    }

    private String getConnectionUrl() {
      return getRemoteProgrammingClient().getUrl();
    }

    String getPackageName() {
      return packageName;
    }

    String getUserHandle() {
      // Returns the label, which is null when the operation was built with the constructor that
      // takes no label.
      return label;
    }

    RpConnection getRemoteProgrammingClient() {
      return connection;
    }

    CliqAsicSession getSession() {
      // Throws NullPointerException if a step asks for the session before innerStart created it,
      // for example after an early NO_KEY exit.
      return Objects.requireNonNull(session);
    }

  }

  public interface Listener {
    /**
     * Called whenever an activation and online open has been successfully completed on a key.
     *
     * @param key the key.
     */
    void onActivationOnlineOpenSuccess(BleCliqKeyConnection key);

    void onActivationOnlineOpenProgressActivationDone(BleCliqKeyConnection key);

    /**
     * Called whenever an activation or programming operation fails.
     *
     * @param key the key.
     * @param error an error object with information about the failure.
     */
    void onActivationOnlineOpenFailure(BleCliqKeyConnection key, BleCliqKeyActivateOnlineOpenError error);
  }

  /**
   * Null until innerStart runs; getHelper() throws before that point, and notifyFailure checks for
   * null itself.
   */
  private OnlineOpenHelper helper;

  BleCliqKeyActivateOnlineOpenOperation(Context context, BleCliqKeyConnection connection, PinCode pinCode, Listener listener, BiConsumer<BleCliqKeyActivateOnlineOpenOperation, BleCliqKeyActivateOnlineOpenError> errorHandler) {
    super(context, connection);
    this.context = context;
    this.keyConnection = connection;
    this.pinCode = pinCode;
    this.label = null;
    this.listener = listener;
    this.errorHandler = errorHandler;
  }

  BleCliqKeyActivateOnlineOpenOperation(Context context, BleCliqKeyConnection connection, PinCode pinCode, String label, Listener listener, BiConsumer<BleCliqKeyActivateOnlineOpenOperation, BleCliqKeyActivateOnlineOpenError> errorHandler) {
    super(context, connection);
    this.context = context;
    this.keyConnection = connection;
    this.pinCode = pinCode;
    this.label = label;
    this.listener = listener;
    this.errorHandler = errorHandler;
  }

  @Override
  protected void innerStart() {
    logger.info("Starting activation + Online Open...");

    // The helper is created before the checks because both early exits record their error on it.
    helper = new OnlineOpenHelper(context.getApplicationContext().getPackageName(),
            RpConnectionFactory.create(context));

    CliqKey key = keyConnection.getDevice();
    if (key == null) {
      helper.setError(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_KEY));
      fail();
      return;
    }

    // The KConnect key is looked up in the cache by the key's identity. Without it no session can
    // be built, so the operation fails with NO_K_CONNECT.
    CliqAesKey kConnect = new KConnectStorage(CliqCache.getInstance()).get(key.getCliqIdentity());
    if (kConnect == null) {
      helper.setError(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_K_CONNECT));
      fail();
      return;
    }

    session = new CliqAsicSession(key.getCliqIdentity(), new Date(), kConnect);

    startActivation();
  }

  /**
   * Stop processing the operation and hand over further processing to a specified operation.
   *
   * @param operation the operation to hand over to
   */
  void handOverTo(BleCliqKeyOperation operation) {
    logger.debug("handOverTo(" + operation + ")");
    // The helper's keep-alive is stopped first. The base class then hands over with State.FAILED,
    // so this operation never ends as succeeded.
    getHelper().stopKeepAlive();
    super.handOverTo(operation, State.FAILED);
  }

  @Override
  protected void notifyFailure(BleCliqKeyConnection key) {
    // The null check avoids getHelper()'s IllegalStateException when failure comes before start.
    // UNKNOWN_ERROR fills in when no error was recorded.
    BleCliqKeyActivateOnlineOpenError error = firstNonNull(helper == null ? null : getError(), BleCliqKeyActivateOnlineOpenError.UNKNOWN_ERROR);
    postToListenerHandler(() -> notifyActivationFailure(key, error));

    BleCliqKey device = key.getDevice();
    if (device == null) {
      logger.warning("Could not track event as device is null.");
    }
    else {
      // Tracking gets the label when one was given, and otherwise the connection URL. That URL is
      // null when the helper was never created.
      boolean useLabel = label != null;
      Tracker.trackBleKeyActivateOnlineOpenFailure(device,
        device.getBleFirmwareVersion(), key.getPairingMode().getDisplayName(),
        useLabel, useLabel ? label : (helper == null ? null : helper.getConnectionUrl()), error, getDurationMs());
    }
  }

  private static <T> T firstNonNull(T first, T second) {
    return first == null ? second : first;
  }

  @Override
  protected void notifySuccess(BleCliqKeyConnection key) {
    postToListenerHandler(() -> notifyActivationSuccess(key));

    BleCliqKey device = key.getDevice();
    if (device == null) {
      logger.warning("Could not track event as device is null.");
    }
    else {
      boolean useLabel = label != null;
      Tracker.trackBleKeyActivateOnlineOpenSuccess(device,
        device.getBleFirmwareVersion(), key.getPairingMode().getDisplayName(),
        useLabel, useLabel ? label : helper.getConnectionUrl(), getDurationMs());
    }
  }

  @Override
  protected void setErrorDisconnected() {
    getHelper().setError(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_DISCONNECTED));
  }

  @Override
  protected void setOperationDoneAndNotifyFailure() {
    // The base class's done-and-notify step runs 300 ms later on the helper's handler, not at
    // once.
    getHelper().getHandler().postDelayed(this::finishOperation, 300);
  }

  /**
   * Gets the helper for this operation.
   *
   * @return the operation helper.
   * @throws IllegalStateException if the operation has not been started.
   */
  OnlineOpenHelper getHelper() {
    if (helper == null) {
      throw new IllegalStateException("Trying to get operation helper before operation started.");
    }
    return helper;
  }

  private void startActivation() {
    Step step = createOpenStep();
    // The first chain's success continues with onConnectionReady, and its failure ends in fail().
    step.runAll(this::onConnectionReady, this::fail);
  }

  private Step createOpenStep() {
    // Each step is attached with onSuccess. Session initialization, authentication and activation
    // get a close-session-then-fail handler, while PIN validation failures go to
    // handleStepFailure.
    return createInitialStep()
            .onSuccess(createBackendStep()
                    .onSuccess(createServerAuthStep()
                            .onSuccess(BleCliqKeyActivateOnlineOpenOperation.this.createSendPinStep(pinCode)
                                    .onSuccess(createPinCheckStep()
                                            .onFailure(createFailureHandler()))
                                    .onFailure(this::handleStepFailure))
                            .onFailure(createFailureHandler()))
                    .onFailure(createFailureHandler()));

  }

  private Step createFailureHandler() {

    // fail() is chained on the close step's success, so the session is closed before the operation
    // fails.
    return createFailureStep().onSuccess(this::fail);
  }

  private void handleStepFailure() {
    BleCliqKeyActivateOnlineOpenError error = getError();
    // A wrong PIN neither closes the session nor fails the operation. The operation and its error
    // go to errorHandler instead.
    if (error != null && error.getType() == BleCliqKeyActivateOnlineOpenError.Type.PIN_WRONG) {
      errorHandler.accept(this, error);
    } else {
      Step step = createFailureStep();
      // fail() is passed for both outcomes, so the operation fails even if closing the session
      // fails.
      step.runAll(this::fail, this::fail);
    }
  }

  private Step createFailureStep() {

    return new CloseBleSessionStep(getHelper());
  }

  private void onConnectionReady() {
    // The activation-done progress callback is posted before the second chain starts.
    postActivationDone(keyConnection);
    createValidationChain().runAll( this::markStepsDone, this::fail);
  }

  private void markStepsDone() {
    stepsDone = true;
    completeIfReady();
  }

  private void completeIfReady() {
    // Success waits for both flags. If the response arrives first, nothing happens until
    // markStepsDone() sets the other flag, and the reverse also holds.
    if (stepsDone && responseReceived) succeed(); // Make sure we've gotten response and steps done
  }

  private void postActivationDone(BleCliqKeyConnection key) {
    postToListenerHandler(() -> notifyProgressActivationDone(key));
  }

  private Step createPinCheckStep() {

    return new ActivateStep(getHelper());
  }

  private Step createSetKeyStep() {

    return new TestUrlStep(getHelper());
  }

  private Step createInitialStep() {
    return new OpenBleSessionStep(getHelper());
  }

  private Step createBackendStep() {
    return new InitializeBleSessionStep(getHelper());
  }
  private Step createServerAuthStep() {

    return new AuthenticateBleSessionStep(getHelper());
  }

  private Step createValidationChain() {
    // The order is license check, URL test, remote programming, then the key status read. After
    // those, the close-session step ends the session as the last step on the success path.
    return createStartStep()
            .onSuccess(createSetKeyStep()
                    .onSuccess(createAuthStep()
                            .onSuccess(createTimeSyncStep()
                                    .onSuccess(createFailureStep())
                                    .onFailure(createFailureHandler()))
                            .onFailure(createFailureHandler())));
  }

  private void finishOperation() {
    super.setOperationDoneAndNotifyFailure();
  }
  private Step createStartStep() {
    return new LicenseCheckStep(getHelper());
  }
  private Step createTimeSyncStep() {
    return new ReadKeyStatusStep(new TimeUtil(), getHelper());
  }

  private Step createSendPinStep(PinCode pinCode) {
    return new ValidatePinStep(getHelper(), pinCode);
  }

  private Step createAuthStep() {
    return new RemoteProgrammingStep(getHelper());
  }

  /**
   * Callback method for responses received from the BLE key.
   */
  void onBleResponse(CliqBleResponse response) {
    // The response is handled on the helper's handler, not on the caller's thread.
    getHelper().getHandler().post(() -> handleResponse(response));
  }

  private void handleResponse(CliqBleResponse response) {
    if (response.getResponseCode() == CliqAsicAcknowledgementCode.EXECUTED) {
      responseReceived = true;
      completeIfReady();
    }
    else {
      // An error recorded earlier is kept. The response code is used only when nothing else was
      // set.
      if (getError() == null) {
        getHelper().setError(new BleCliqKeyActivateOnlineOpenError(response.getResponseCode()));
      }
      fail();
    }
  }

  private void notifyActivationSuccess(BleCliqKeyConnection key) {
    listener.onActivationOnlineOpenSuccess(key);
  }

  private void notifyProgressActivationDone(BleCliqKeyConnection key) {
    listener.onActivationOnlineOpenProgressActivationDone(key);
  }

  /**
   * Gets the error of this operation.
   *
   * @return the error or {@code null}.
   */
  public BleCliqKeyActivateOnlineOpenError getError() {
    return getHelper().getError();
  }

  private void notifyActivationFailure(BleCliqKeyConnection key, BleCliqKeyActivateOnlineOpenError error) {
    listener.onActivationOnlineOpenFailure(key, error);
  }
}
