package com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.ServerEndpoint;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPd;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnection;
import com.assaabloy.cliq.sdk.usb.pd.update.UsbCliqPdUpdateError;
import com.assaabloy.cliq.sdk.usb.pd.update.UsbCliqPdUpdateOperation;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdConversationFailed;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.keyupdater.util.BackgroundThreadHandler;
import com.assaabloy.stg.cliqconnect.main.error.ErrorDialogGenerator;

import java.util.Locale;

/**
 * Listener which will listen to events from the <em>CliqPdSDK</em> regarding <b>update operations</b>.
 * (Error-code prefix: AXU)
 */
class UsbCliqPdUpdateOperationListener implements UsbCliqPdUpdateOperation.Listener {

  /**
   * Kept at 23 characters, the Android log-tag length limit.
   */
  private static final String TAG = "UsbCliqPdUpdateOperatio";
  private final Logger logger = new Logger(this, TAG);
  private final Handler backgroundThreadHandler = BackgroundThreadHandler.getInstance();

  private final UnmodifiableRepository<String, UsbPd> repository = UsbPdRepositoryFactory.getRepository();

  /**
   * Default/Standard constructor
   */
  UsbCliqPdUpdateOperationListener() {
    super();
  }
  
  @Override
  public void onUpdateSuccess(UsbCliqPdConnection connection) {
    logger.info(String.format(Locale.ROOT, "onUpdateSuccess(connection=[%s])", connection));
    String usbPdSerialNumber = connection.getSerialNumber();

    // The key is copied into the repository entry only when the SDK reports both a device and a
    // key. Otherwise the stored key is left unchanged.
    if (connection.hasDevice()) {
      UsbCliqPd cliqPd = connection.requireDevice();
      UsbPd usbPd = repository.nullSafeGet(usbPdSerialNumber);
      if (cliqPd.hasKey()) {
        usbPd.setCliqKey(cliqPd.getKey());
      }
    }

    // Success is posted in every case, even when the connection has no device.
    EventBusProvider.post(new UsbPdUpdateSucceeded(usbPdSerialNumber));
  }

  @Override
  public void onUpdateFailure(UsbCliqPdConnection connection, UsbCliqPdUpdateError error) {
    logger.warning(String.format(Locale.ROOT, "onUpdateFailure(connection=[%s], error=[%s])", connection, error));
    String serialNumber = connection.getSerialNumber();

    UsbPd usbPd = repository.nullSafeGet(serialNumber);
    // A failure while the entry is DISCONNECTED or IDENTIFYING is dropped entirely: no ERROR
    // status, no message and no scheduled revert.
    if (AbstractKeyContainer.State.DISCONNECTED == usbPd.getStatus() || AbstractKeyContainer.State.IDENTIFYING == usbPd.getStatus()) {
      logger.warning(String.format("Device [%s] is disconnected (key removed prematurely?). Ignoring event...", usbPd));
      return;
    }

    // ERROR is set before anything else, so the delayed revert finds the entry in ERROR unless
    // something changed it in between.
    usbPd.setStatus(AbstractKeyContainer.State.ERROR);
    EventBusProvider.post(new CliqKeyStatusUpdated());

    // Codes are "AXU" plus a suffix, e.g. "AXUU0" or "AXUT2". For server errors the suffix is
    // endpoint letter, HTTP code and optional "H" plus secondary code, e.g. "AXUR500" or
    // "AXUD404H503".
    StringBuilder errorCode = new StringBuilder("AXU");

    switch (error.getType()) {
      // The licence check refused this app: reported as an unknown error is.
      case UNLICENSED_MKS:
      case UNKNOWN:
        onUsbError(serialNumber, R.string.error_unknown, errorCode.append("U0").toString());
        break;
      case USB_DISCONNECTED:
      case USB_TIMEOUT:
      case NO_KEY:
        onUsbError(serialNumber, R.string.error_usb_no_key, errorCode.append("T2").toString());
        break;
      case SERVER:
        BackendError backendError = requireBackendError(error);
        String extendedErrorCode = getServerErrorCode(errorCode, backendError);
        onServerFailure(usbPd, backendError, extendedErrorCode);
        break;
      // Other types leave the status at ERROR with no message, but the revert below still runs.
      default:
        /* no action */
        break;
    }

    // After 5000 ms the entry returns to IDENTIFIED, but only if it is still in ERROR at that
    // moment.
    backgroundThreadHandler.postDelayed(
        new UsbPdChangeStateFromErrorRunnable(usbPd, AbstractKeyContainer.State.IDENTIFIED),
        getStateTransitionTimeInMillis()
    );
  }

  /**
   * Get the complete and ready-to-use server-error code.
   *
   * @param errorCode    - StringBuilder instance which code will be added to.
   * @param backendError - BackendError instance to retrieve the Error-code from.
   * @return {@link StringBuilder#toString}
   */
  private String getServerErrorCode(StringBuilder errorCode, BackendError backendError) {
    // Appends to the caller's builder, so it must still hold only the "AXU" prefix.
    errorCode.append(getErrorCodePrefix(backendError.getEndpoint()));
    errorCode.append(backendError.getHttpResponseCode().getCode());
    HttpResponseCode httpResponseCode = backendError.getSecondaryHttpResponseCode();
    if (httpResponseCode != null) {
      errorCode.append("H").append(httpResponseCode.getCode());
    }
    return errorCode.toString();
  }

  /**
   * Returns the specific endpoint error-code prefix.
   *
   * @param endpoint - Used to determine the specific endpoint.
   * @return "D" for <em>URL lookup</em> or "R" for <em>Remote</em>.
   */
  private static String getErrorCodePrefix(ServerEndpoint endpoint) {
    switch (endpoint) {
      case URL_LOOKUP:
        return "D";
      case REMOTE:
        return "R";
      default:
        // An unmapped endpoint aborts onUpdateFailure here, before the revert is scheduled,
        // leaving the entry in ERROR.
        throw new UnsupportedOperationException("Unexpected endpoint: " + endpoint);
    }
  }

  /**
   * Method which will return the non null BackendError.
   *
   * @param cliqError - Update error that carries the backend error.
   * @return BackendError (non null)
   * @throws IllegalArgumentException if the backend error is missing.
   */
  private static BackendError requireBackendError(UsbCliqPdUpdateError cliqError) {
    BackendError error = cliqError.getBackendError();
    if (error == null) {
      throw new IllegalArgumentException("BackendError must not be null for a server error!");
    }
    return error;
  }

  /**
   * Report a routine <em>USB error</em>.
   *
   * @param serialNumber     - USB PD serial number.
   * @param errorMessageId   - {@code @StringRes} message ID.
   * @param errorMessageCode - Error code.
   */
  private void onUsbError(String serialNumber, int errorMessageId, String errorMessageCode) {
    EventBusProvider.post(new UsbPdConversationFailed(serialNumber, errorMessageId, errorMessageCode));
  }

  /**
   * Report an <em>error dialog</em> to the user.
   *
   * @param usbPd           - USB PD whose id the dialog is shown for.
   * @param backendError    - Backend error instance.
   * @param extendedErrCode - String containing the complete error-code.
   */
  private void onServerFailure(UsbPd usbPd, BackendError backendError, String extendedErrCode) {
    HttpResponseCode primaryHttpResponseCode = backendError.getHttpResponseCode();
    EventBusProvider.post(
        ErrorDialogGenerator.createDialogEvent(usbPd.getId(),
            backendError.getEndpoint(),
            primaryHttpResponseCode,
            backendError.getSecondaryHttpResponseCode(),
            extendedErrCode));
  }

  /**
   * Overridable, so the 5000 ms revert delay can be replaced.
   */
  long getStateTransitionTimeInMillis() {
    return SHOW_IN_MILLIS_BEFORE_REVERT;
  }

  private final static long SHOW_IN_MILLIS_BEFORE_REVERT = 5000;

}
