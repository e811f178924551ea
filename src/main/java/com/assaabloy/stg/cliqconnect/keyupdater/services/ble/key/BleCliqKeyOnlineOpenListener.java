/*
 * Turns the SDK's online-open callbacks for a BLE key into dialog events on the event bus and into
 * calls on the BleKeyServiceListener it is given. When a request arrives, a progress dialog is
 * posted and the request is either ignored or allowed to proceed, using a remote URL stored in
 * GeneralSettings for the key's MKS id when one exists. A success hands the MAC address and key to
 * the service listener. A failure first posts a dialog or lock-result notice chosen by the error
 * type, then reports the formatted message to the service listener.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.ble.key;

import com.assaabloy.cliq.sdk.ble.key.BleCliqCylinderOpenResult;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyConnection;
import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpen;
import com.assaabloy.cliq.sdk.ble.key.onlineopen.BleCliqKeyOnlineOpenError;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.error.CliqErrorFormatter;
import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.KeyContainerId;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliqconnect.keyupdater.services.LockOpenResultNotifier;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;
import com.assaabloy.stg.cliqconnect.main.settings.GeneralSettings;

import java.util.Locale;
import java.util.Objects;

class BleCliqKeyOnlineOpenListener implements BleCliqKeyOnlineOpen.GlobalListener {

  private static final String TAG = "BleCliqKeyOnlineOpenLis";
  /**
   * The tag is the class name cut to 23 characters.
   */
  private final Logger logger = new Logger(this, TAG);

  private final BleKeyServiceListener bleKeyServiceListener;
  private final GeneralSettings generalSettings;

  BleCliqKeyOnlineOpenListener(BleKeyServiceListener bleKeyServiceListener,
                               GeneralSettings generalSettings) {
    this.bleKeyServiceListener = bleKeyServiceListener;
    this.generalSettings = generalSettings;
  }

  @Override
  public void onOnlineOpenRequestReceived(BleCliqKeyConnection connection, BleCliqKeyOnlineOpen.Request request) {
    // The progress dialog is posted before the device check, so it also appears for a request that
    // is then ignored.
    logger.info(String.format(Locale.ROOT, "onOnlineOpenRequestReceived(connection=[%s], request=[%s])", connection, request));
    MacAddress macAddress = connection.getMacAddress();

    EventBusProvider.post(new DialogEventBuilder()
        .withKeyId(macAddress.toString())
        .withText(ContextProvider.getString(R.string.notification_keys_online_open_started))
        .buildProgress());

    BleCliqKey device = connection.getDevice();
    // With no device there is no MKS id to look up a remote URL by, so the request is ignored.
    if (device == null) {
      request.ignore();
      logger.error("Device is null, ignoring request.");
    } else {
      String remoteUrl = generalSettings.getRemoteUrl(device.getMksId());
      // With no URL stored for this MKS id, the no-argument proceed is used instead of an explicit
      // URL.
      if (remoteUrl == null) {
        request.proceed();
      } else {
        request.proceed(remoteUrl);
      }

      // Scanning is asked to stop only on the path where the request proceeds.
      EventBusProvider.post(new RequestStopScanning());
    }
  }

  @Override
  public void onOnlineOpenSuccess(BleCliqKeyConnection connection) {
    logger.info(String.format(Locale.ROOT, "onOnlineOpenSuccess(connection=[%s])", connection));
    final MacAddress macAddress = connection.getMacAddress();
    // requireDevice is used here, so this callback expects the connection to still hold its key.
    final BleCliqKey key = connection.requireDevice();

    bleKeyServiceListener.onBleKeyOnlineOpenSucceeded(macAddress, key);
  }

  @Override
  public void onOnlineOpenFailure(BleCliqKeyConnection connection, BleCliqKeyOnlineOpenError error) {
    logger.warning(String.format(Locale.ROOT, "onOnlineOpenFailure(connection=[%s], error=[%s])", connection, error));
    final MacAddress macAddress = connection.getMacAddress();
    final String errorMessage = CliqErrorFormatter.simpleFormat(error);

    switch (error.getType()) {
      case COMMAND_FAILED:
        // requireNonNull throws when a COMMAND_FAILED error has no command response, and the
        // service listener call below is then never reached.
        onOnlineOpenCommandFailedFailure(macAddress, Objects.requireNonNull(error.getCommandResponse()), errorMessage);
        break;
      case BLE_TIMEOUT:
        // A BLE timeout shows the PIN-timeout text, with the formatted error in parentheses as
        // subtext.
        EventBusProvider.post(new DialogEventBuilder()
            .withKeyId(macAddress.toString())
            .withText(ContextProvider.getString(R.string.notification_keys_pin_timeout))
            .withSubText("(" + errorMessage + ")")
            .buildError());
        break;
      case SERVER:
        // SERVER errors must carry a BackendError, whose endpoint and both HTTP codes go into the
        // error dialog.
        final BackendError backendError = Objects.requireNonNull(error.getBackendError());
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(
            KeyContainerId.forBleKey(macAddress),
            backendError.getEndpoint(),
            backendError.getHttpResponseCode(),
            backendError.getSecondaryHttpResponseCode(),
            errorMessage));        break;
      default:
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(KeyContainerId.forBleKey(macAddress), errorMessage));
        break;
    }

    // Runs after every case of the switch, so the service listener hears of each failure that got
    // this far, whatever dialog was shown.
    bleKeyServiceListener.onBleKeyOnlineOpenFailure(macAddress, errorMessage);

  }

  /**
   * Maps the acknowledgement code from a failed command to a cylinder open result. For example,
   * NOT_PRESENT is sent as NOT_IN_CYLINDER. Codes not matched by the four checks become
   * UNKNOWN_ERROR.
   */
  private void onOnlineOpenCommandFailedFailure(MacAddress macAddress, CliqAsicAcknowledgementCode ack, String errorMessage) {
    if (ack == CliqAsicAcknowledgementCode.KEY_NOT_AUTH) {
      LockOpenResultNotifier.notify(macAddress, BleCliqCylinderOpenResult.NOT_AUTHORIZED, errorMessage);
    }
    else if (ack == CliqAsicAcknowledgementCode.NOT_PRESENT) {
      LockOpenResultNotifier.notify(macAddress, BleCliqCylinderOpenResult.NOT_IN_CYLINDER, errorMessage);
    }
    else if (ack == CliqAsicAcknowledgementCode.BLE_UPDATE_FAILED) {
      LockOpenResultNotifier.notify(macAddress, BleCliqCylinderOpenResult.TIMEOUT, errorMessage);
    }
    else if (ack == CliqAsicAcknowledgementCode.NOT_IN_SCHED) {
      LockOpenResultNotifier.notify(macAddress, BleCliqCylinderOpenResult.NOT_VALID, errorMessage);
    }
    else {
      LockOpenResultNotifier.notify(macAddress, BleCliqCylinderOpenResult.UNKNOWN_ERROR, errorMessage);
    }
  }
}
