/*
 * Handles the outcome of a BLE key update for the key container currently selected under the
 * connection's MAC address. On success, the container takes the connection's key object when there
 * is one, and BleKeyUpdateSucceeded is posted. On failure, the container is set to ERROR and this
 * is announced. An error event is then posted, and a background handler is scheduled to put back
 * the earlier status after a delay.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateError;
import com.assaabloy.cliq.sdk.ble.key.update.BleCliqKeyUpdateOperation;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.key.BleKeyUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainerRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.services.RefreshStatusAfterErrorRunnable;
import com.assaabloy.stg.cliqconnect.keyupdater.util.BackgroundThreadHandler;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;

import java.util.Locale;
import java.util.Objects;

class BleCliqKeyUpdateOperationListener implements BleCliqKeyUpdateOperation.Listener {

  /**
   * Delay in milliseconds before the error status is replaced by the status saved before the
   * failure.
   */
  private static final long SHOW_IN_MILLIS_BEFORE_REVERT = 5000L;

  private static final String TAG = "BleCliqKeyUpdateOperati";
  private final Logger logger = new Logger(this, TAG);

  private final UnmodifiableSelectionRepository<MacAddress, BleKeyContainer> selectionRepository = BleKeyContainerRepositoryFactory.getSelectionRepository();
  private final Handler backgroundThreadHandler;

  BleCliqKeyUpdateOperationListener() {
    // Delayed reverts are posted to the shared handler from BackgroundThreadHandler.getInstance().
    backgroundThreadHandler = BackgroundThreadHandler.getInstance();
  }

  @Override
  public void onUpdateSuccess(BleCliqKeyConnection connection) {
    logger.info(String.format(Locale.ROOT, "onUpdateSuccess(connection=[%s])", connection));
    final MacAddress macAddress = connection.getMacAddress();
    // Without a device the container keeps its old key object, but the success event below is
    // still posted.
    if (connection.hasDevice()) {
      final BleCliqKey key = connection.requireDevice();
      final BleKeyContainer selectedKeyContainer = selectionRepository.nullSafeGetSelected(macAddress);
      selectedKeyContainer.setCliqKey(key);
    }
    EventBusProvider.post(new BleKeyUpdateSucceeded(macAddress));
  }

  @Override
  public void onUpdateFailure(BleCliqKeyConnection connection, BleCliqKeyUpdateError error) {
    logger.warning(String.format(Locale.ROOT, "onUpdateFailure(connection=[%s], error=[%s])", connection, error));
    final MacAddress macAddress = connection.getMacAddress();
    final BleKeyContainer selectedKeyContainer = selectionRepository.nullSafeGetSelected(macAddress);

    // Show the error state for a while, then revert to the state before the update.
    AbstractKeyContainer.State stateBeforeUpdate = selectedKeyContainer.getStatus();
    // The old status must be read first, or the delayed revert would restore ERROR itself.
    selectedKeyContainer.setStatus(AbstractKeyContainer.State.ERROR);
    EventBusProvider.post(new CliqKeyStatusUpdated(selectedKeyContainer));

    final BackendError backendError = error.getBackendError();
    final String errorMessage = CliqErrorFormatter.simpleFormat(error);
    switch (error.getType()) {
      case SERVER:
        // SERVER failures must carry a BackendError, and requireNonNull throws if one is missing.
        onServerFailure(selectedKeyContainer, Objects.requireNonNull(backendError), errorMessage);
        break;
      // Falls through to default, so it produces the same BleKeyConversationFailed event, with
      // error_unknown.
      case UNLICENSED_MKS:
        // The licence check refused this app: reported as the other errors are, with its code.
      default:
        onBleError(macAddress, R.string.error_unknown, errorMessage);
        break;
    }
    // For example, a key whose update fails gets back the status read above, 5000 ms after it was
    // set to ERROR.
    backgroundThreadHandler.postDelayed(new RefreshStatusAfterErrorRunnable(selectedKeyContainer, stateBeforeUpdate), getStateTransitionTimeInMillis());
  }

  private void onBleError(MacAddress macAddress, int error, String errorMessage) {
    EventBusProvider.post(new BleKeyConversationFailed(macAddress, error, errorMessage));
  }

  private void onServerFailure(final BleKeyContainer bleKeyContainer, BackendError serverError, String errorMessage) {
    // The response code is rebuilt with parseCode from its numeric value before it is put into the
    // dialog event.
    final HttpResponseCode httpResponseCode = HttpResponseCode.parseCode(serverError.getHttpResponseCode().getCode());
    EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(bleKeyContainer.getId(),
                                            serverError.getEndpoint(),
                                            httpResponseCode,
                                            serverError.getSecondaryHttpResponseCode(),
                                            errorMessage));
  }

  /**
   * Package-private and not final, so a subclass in this package can return a different delay.
   */
  long getStateTransitionTimeInMillis() {
    return SHOW_IN_MILLIS_BEFORE_REVERT;
  }
}
