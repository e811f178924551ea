/*
 * Drives an update on a connected cylinder as a tree of steps. Each step sends a BLE command or
 * does backend work through one UpdateHelper, which innerStart creates. Once the operation has
 * started, that helper holds the recorded error. A success moves the chain to the next step. A
 * failure turns the download LED off where it was set, lights the error LED, sounds the failure
 * buzzer and ends in fail. notifySuccess and notifyFailure post the outcome to the Listener and
 * send a tracking event. The event's source is the update source or, when there is none, the
 * backend URL.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import android.content.Context;

import com.assaabloy.cliq.sdk.ble.model.BleCliqPairingMode;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPd;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdConnection;
import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperation;
import com.assaabloy.cliq.sdk.core.Step;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnection;
import com.assaabloy.cliq.sdk.core.backend.remote.RpConnectionFactory;
import com.assaabloy.cliq.sdk.core.tracker.Tracker;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/**
 * Update operation on a Bluetooth-equipped digital cylinder.
 */
public class BleCliqPdUpdateOperation extends BleCliqPdOperation {
  /**
   * The source of the update data, or null if none was given.
   */
  private final String updateSource;

  /**
   * Kept so innerStart can read the application package name and create the backend connection for
   * each run.
   */
  private final Context context;

  /**
   * The tag fits within 23 characters, the length Android's Log class accepts for tags on older
   * API levels.
   */
  private final Logger logger = new Logger(this, "BleCliqPdUpdateOperatio");

  @SuppressWarnings("WeakerAccess") // Used by clients
  public interface Listener {
    /**
     * Update success.
     *
     * @param device device
     */
    void onUpdateSuccess(BleCliqPdConnection device);

    /**
     * Update failure.
     *
     * @param device device
     * @param error The update error
     */
    void onUpdateFailure(BleCliqPdConnection device, BleCliqPdUpdateError error);
  }

  /**
   * Called only from tasks that notifySuccess and notifyFailure post through
   * postToListenerHandler.
   */
  private final Listener listener;
  /**
   * Null until innerStart runs. Each run assigns a new helper, so an error stored by an earlier
   * run is not reported for the next.
   */
  private UpdateHelper helper;

  /**
   * Shared state for all steps of one run: the backend connection, the app package name and the
   * outer update source. Error storage and BLE command access come from BaseHelper, since the
   * steps call setError, getError, enqueueBleCommand and getBleCommandFactory on it.
   */
  class UpdateHelper extends BaseHelper<BleCliqPdUpdateError> {
    private final RpConnection rpConnection;
    private final String packageName;

    UpdateHelper(final String packageName,
      final RpConnection rpConnection) {
      this.rpConnection = rpConnection;
      this.packageName = packageName;
    }

    RpConnection getRpConnection() {
      return rpConnection;
    }

    String getPackageName() {
      return packageName;
    }

    /**
     * Reads the outer field, so it returns null when the three-argument constructor built the
     * operation.
     */
    String getUpdateSource() {
      return updateSource;
    }

    private String getServerUrl() {
      return getRpConnection().getUrl();
    }
  }

  /**
   * Constructs the update operation.
   *
   * @param context used to get resources, files and system services
   * @param device The device to update
   * @param updateSource The source of the update data
   * @param listener The status listener
   */
  @SuppressWarnings("WeakerAccess") // Used by clients
  public BleCliqPdUpdateOperation(final Context context,
    final BleCliqPdConnection device,
    final String updateSource,
    final Listener listener) {
    super(context, device);
    this.context = context;
    this.updateSource = updateSource;
    this.listener = listener;
  }

  /**
   * Constructs the update operation without an update source.
   *
   * @param context used to get resources, files and system services
   * @param device The device to update
   * @param listener The status listener
   */
  public BleCliqPdUpdateOperation(final Context context,
                                  final BleCliqPdConnection device,
                                  final Listener listener) {
    super(context, device);
    this.context = context;
    // A null source marks the operation as having none. The notify methods then report isPub as
    // false and track the backend URL instead.
    this.updateSource = null;
    this.listener = listener;
  }

  private Step buzzerReminderFailureStep() {
    return new BuzzerReminderFailureStep(getHelper());
  }

  private Step buzzerReminderOffStep() {
    return new BuzzerReminderOffStep(getHelper());
  }

  private Step buzzerReminderSuccessStep() {
    return new BuzzerReminderSuccessStep(getHelper());
  }

  private Step downloadLedBlinkingStep() {
    return new DownloadLedBlinkingStep(getHelper());
  }

  private Step downloadLedOffStep() {
    return new DownloadLedOffStep(getHelper());
  }

  private Step downloadLedOnStep() {
    return new DownloadLedOnStep(getHelper());
  }

  private Step errorLedOffStep() {
    return new ErrorLedOffStep(getHelper());
  }

  private Step errorLedOnStep() {
    return new ErrorLedOnStep(getHelper());
  }

  private Step prepareUpdateStep() {
    return new RemoteProgrammingStep(getHelper());
  }

  /**
   * Every step factory, getError and setErrorDisconnected go through here, so calling any of them
   * before innerStart throws IllegalStateException.
   */
  private UpdateHelper getHelper() {
    if (helper == null) {
      throw new IllegalStateException("Trying to get operation helper before operation started.");
    } else {
      return helper;
    }
  }

  /**
   * Builds the step that runs second. The failure branch hung on it lights the error LED without
   * touching the download LED, which has not been set blinking at that point.
   */
  private Step failureRecoveryStep() {
    return new SupportedVersionsStep(getHelper());
  }

  private Step startUpdateStep() {
    return new LicenseCheckStep(getHelper());
  }

  /**
   * Error from last operation step.
   *
   * @return error from operation
   */
  @SuppressWarnings("unused") // Used by clients
  public BleCliqPdUpdateError getError() {
    // Throws before innerStart has run. notifyFailure checks helper for null first to avoid this.
    return getHelper().getError();
  }

  @Override
  protected void innerStart() {
    logger.info("Starting update in BLE PD...");
    // The helper must be assigned before the chain below is built, because each step factory reads
    // it through getHelper.
    helper =
      new UpdateHelper(context.getApplicationContext().getPackageName(),
        RpConnectionFactory.create(context));

    // Trace: if prepareUpdateStep fails, the run goes download LED off, error LED on, failure
    // buzzer, then fail. If the stage after failureRecoveryStep fails, only error LED on and
    // failure buzzer run before fail. Both failure paths end in fail even when their signalling
    // commands succeed. runAll reports the whole chain through succeed or fail.
    startUpdateStep()
      .onSuccess(
        failureRecoveryStep()
          .onSuccess(
            downloadLedBlinkingStep()
              .onSuccess(
                buzzerReminderOffStep()
                  .onSuccess(
                    errorLedOffStep()
                      .onSuccess(
                        prepareUpdateStep()
                          .onSuccess(
                            downloadLedOnStep()
                              .onSuccess(
                                buzzerReminderSuccessStep())))
                      .onFailure(
                        downloadLedOffStep()
                          .onSuccess(
                            errorLedOnStep()
                              .onSuccess(
                                buzzerReminderFailureStep()
                                  .onSuccess(this::fail)))))))
          .onFailure(
            errorLedOnStep()
              .onSuccess(
                buzzerReminderFailureStep()
                  .onSuccess(this::fail))))
      .runAll(this::succeed, this::fail);
  }

  @Override
  protected void notifyFailure(final BleCliqPdConnection device) {
    // Falls back to UNKNOWN_ERROR when innerStart never ran or no step stored an error, so the
    // listener always receives a non-null error.
    final BleCliqPdUpdateError error =
      firstNonNull(helper == null ? null : getError(), BleCliqPdUpdateError.UNKNOWN_ERROR);
    // The error is resolved into a final local before posting, so the posted task reports the
    // value seen now.
    postToListenerHandler(() -> notifyListenerFailure(device, error));
    final BleCliqPd pd = device.getDevice();
    if (pd == null) {
      logger.warning("Could not track event as device is null.");
    } else {
      final boolean isPub = this.updateSource != null;
      // Without an update source, the backend URL is tracked instead.
      final String source = isPub ? this.updateSource : (helper == null ? null : helper.getServerUrl());
      // Pairing mode is always reported as NO_PAIRING, along with the firmware version and the
      // time elapsed since the operation's start.
      Tracker.trackBlePdKeyUpdateFailure(
        pd,
        pd.getBleFirmwareVersion(),
        BleCliqPairingMode.NO_PAIRING.getDisplayName(),
        isPub,
        source,
        error,
        getDurationMs());
    }
  }

  @Override
  protected void notifySuccess(final BleCliqPdConnection device) {
    // The listener is notified before the device check below, so it hears of success even when
    // tracking is skipped.
    postToListenerHandler(() -> notifyListenerSuccess(device));
    final BleCliqPd pd = device.getDevice();
    if (pd == null) {
      logger.warning("Could not track event as device is null.");
    } else {
      final boolean isPub = this.updateSource != null;
      // Without an update source, the backend URL is tracked instead.
      final String source = isPub ? this.updateSource : helper.getServerUrl();
      Tracker.trackBlePdKeyUpdateSuccess(
        pd,
        pd.getBleFirmwareVersion(),
        BleCliqPairingMode.NO_PAIRING.getDisplayName(),
        isPub,
        source,
        getDurationMs());
    }
  }

  @Override
  protected void setErrorDisconnected() {
    // Stores BLE_DISCONNECTED in the current helper so getError and notifyFailure report it. It
    // throws if called before innerStart.
    getHelper().setError(new BleCliqPdUpdateError(BleCliqPdUpdateError.Type.BLE_DISCONNECTED));
  }

  private void notifyListenerSuccess(final BleCliqPdConnection device) {
    listener.onUpdateSuccess(device);
  }

  private void notifyListenerFailure(final BleCliqPdConnection device, final BleCliqPdUpdateError error) {
    listener.onUpdateFailure(device, error);
  }

  /**
   * Returns a unless it is null. For example, firstNonNull(null, UNKNOWN_ERROR) gives
   * UNKNOWN_ERROR.
   */
  private static <T> T firstNonNull(final T a, final T b) {
    return a == null? b : a;
  }
}
