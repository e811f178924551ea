/*
 * Manages USB PD connections by joining two input paths: SDK callbacks on each connection (state
 * changes and errors), and asynchronous event-bus requests to connect, start an update or handle a
 * detach. Both paths update the shared UsbPd entries in the repository and post CliqKeyIdentified,
 * status or dialog events for the UI. A connect request registers this service as the connection's
 * listener and records it in connectionMap; the resulting state changes then flow through
 * onChanged. A detach event disconnects the PD, asks for its removal, and drops both the mapping
 * and the listener.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd;

import android.content.Context;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionState;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPd;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnection;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionError;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionList;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionManager;
import com.assaabloy.cliq.sdk.usb.pd.update.UsbCliqPdUpdateOperation;
import com.assaabloy.stg.android.util.Version;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyIdentified;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.RequestUsbPdRemoval;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbDeviceDetached;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdRequestConnect;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliqconnect.main.KeyActions;
import com.assaabloy.stg.cliqconnect.main.dialog.event.DialogEventBuilder;
import com.assaabloy.stg.cliqconnect.main.dialog.event.GenericDialogEvent;
import com.assaabloy.stg.cliqconnect.main.settings.GeneralSettings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UsbPdService implements UsbCliqPdConnection.Listener {

  private static final String TAG = "UsbPdService";
  private final Logger logger = new Logger(this, TAG);
  private final UnmodifiableRepository<String, UsbPd> repository = UsbPdRepositoryFactory.getRepository();
  /**
   * Maps serial number to connection for each PD this service has registered on. It is concurrent
   * because the event handlers are ASYNC subscribers that may run on different threads.
   * disconnectAndForget can only act on serials that appear here.
   */
  private final Map<String, UsbCliqPdConnection> connectionMap = new ConcurrentHashMap<>();
  private final GeneralSettings generalSettings;
  private final UsbCliqPdConnectionManager usbCliqPdConnectionManager;
  /**
   * Assigned once in each constructor from the manager's known list.
   */
  private UsbCliqPdConnectionList usbCliqPdConnectionList;
  private final KeyActions keyActions;

  /**
   * Constructor instance used for general implementation.
   */
  public UsbPdService() {
    super();
    generalSettings = new GeneralSettings();
    usbCliqPdConnectionManager = UsbCliqPdConnectionManager.getInstance();
    usbCliqPdConnectionList = usbCliqPdConnectionManager.getKnown();
    // The list listener is registered before start() subscribes this service to the event bus.
    usbCliqPdConnectionList.registerBackgroundListener(new UsbCliqPdConnectionListListener());
    keyActions = new KeyActions(ContextProvider.getApplicationContext());
    start();
  }

  /**
   * Reached through CallFromTestsOnly. It takes the collaborators as arguments instead of creating
   * them, but still reads the known list from the given manager and calls start().
   */
  private UsbPdService(GeneralSettings generalSettings,
      UsbCliqPdConnectionManager usbCliqPdConnectionManager,
      UsbCliqPdConnectionList.Listener cliqPdListListener,
      KeyActions keyActions) {
    this.generalSettings = generalSettings;
    this.usbCliqPdConnectionManager = usbCliqPdConnectionManager;
    usbCliqPdConnectionList = usbCliqPdConnectionManager.getKnown();
    usbCliqPdConnectionList.registerBackgroundListener(cliqPdListListener);
    this.keyActions = keyActions;
    start();
  }

  private void start() {
    logger.debug("start()");
    EventBusProvider.register(this);
  }
  
  //////////////
  /// CALLBACK
  //////////////

  @Override
  public void onChanged(UsbCliqPdConnection connection) {
    logger.debug(String.format("onChanged(connection=[%s]", connection));
    String usbPdId = connection.getSerialNumber();
    // Unlike the nullSafeGet calls elsewhere, this lookup may yield null, which the next branch
    // handles.
    UsbPd usbPd = repository.get(usbPdId);

    if (usbPd == null) {
      logger.warning("Event for unknown key. Unregistering listener + ignoring...");
      // Only stops further callbacks for this connection; the connection itself is neither
      // disconnected nor removed from connectionMap.
      connection.unregisterBackgroundListener(this);
    } else {
      UsbCliqConnectionState currentState = connection.getState();
      switch (currentState) {
        case CONNECTED:
          // Throws IllegalStateException out of the callback if the PD is no longer attached; the
          // same check guards the CONNECTING and IDENTIFYING cases.
          validateIsAttached(connection);
          onChangedConnected(connection, usbPd);
          break;
        case CONNECTING:
          validateIsAttached(connection);
          // CONNECTING falls into the DISCONNECTED branch of onUsbPdStatusChanged, which sets the
          // status to DISCONNECTED, clears the key and dismisses any dialog.
          onUsbPdStatusChanged(usbPdId, usbPd, UsbPdStatus.CONNECTING);
          break;
        case DISCONNECTING:
          // Nothing to do
          break;
        case DISCONNECTED:
          // Only a PD that is physically gone raises UsbDeviceDetached; a disconnect while the PD
          // is still attached is ignored.
          if (!connection.isAttached()) {
            EventBusProvider.post(new UsbDeviceDetached(connection.getSerialNumber()));
          }
          break;
        case IDENTIFYING:
          validateIsAttached(connection);
          onUsbPdStatusChanged(usbPdId, usbPd, UsbPdStatus.IDENTIFYING);
          break;
        default:
          // Any state not listed above throws, so a new SDK state needs its own case here.
          throw new UnsupportedOperationException("Unsupported state: " + currentState);
      }
    }
  }

  /**
   * Method which validates that the connection is attached and will throw an exception otherwise.
   * @param connection
   * @throws IllegalStateException            - In case the connection is <b>not</b> attached.
   */
  private void validateIsAttached(UsbCliqPdConnection connection) {
    if (!connection.isAttached()) {
      throw new IllegalStateException("Connection is not attached!");
    }
  }

  /**
   * Handles a key being inserted into or removed from a connected USB PD.
   * @param connection
   * @param usbPd
   */
  private void onChangedConnected(UsbCliqPdConnection connection, UsbPd usbPd) {
    // A missing device is treated the same as a device without a key.
    UsbCliqPd usbCliqPd = connection.getDevice();
    CliqKey cliqKey = null;
    if (usbCliqPd != null) {
      cliqKey = usbCliqPd.getKey();
    }
    
    // Key removed...
    if (cliqKey == null && usbPd.hasCliqKey()) {
      onUsbPdKeyIdentified(usbPd, null, null);
    }
    // Valid key -> key does not exist with PD...
    else if (cliqKey != null && !usbPd.hasCliqKey()) {
      // usbCliqPd is non-null here because cliqKey came from it.
      onUsbPdKeyIdentified(usbPd, usbCliqPd.getFirmwareVersion(), usbCliqPd.getKey());
    } else {
      logger.debug("No key change event. Ignoring...");
    }
  }

  @Override
  public void onConnectionError(UsbCliqPdConnection connection, UsbCliqPdConnectionError error) {
    logger.warning(String.format("onConnectionError(connection=[%s],error=[%s])", connection, error));
    String serialNumber = connection.getSerialNumber();
    UsbCliqPdConnectionError.Type type = error.getType();

    // Error code format: AXC<ERROR-CODE>
    StringBuilder errorCode = new StringBuilder("AXC");
    UsbPd usbPd = repository.nullSafeGet(serialNumber);
    if (type == UsbCliqPdConnectionError.Type.PERMISSION_DENIED) {
      // Permission denied clears the key, sets IDENTIFYING, shows a generic error dialog and stops
      // listening to this connection.
      onUsbPdKeyIdentified(usbPd, null, null);
      EventBusProvider.post(
          new DialogEventBuilder()
              .withKeyId(serialNumber)
              .withText(getString(R.string.error_unknown))
              .buildError());
      connection.unregisterBackgroundListener(this);
    } else if (type == UsbCliqPdConnectionError.Type.BROKEN_KEY) {
      EventBusProvider.post(
          new DialogEventBuilder()
              .withKeyId(serialNumber)
              .withText(getString(R.string.error_key_broken))
              .withSubText("(" + errorCode.append("S0").toString() + ")")
              .buildError());
      connection.unregisterBackgroundListener(this);
      // The result is only logged; the entry in connectionMap stays either way.
      if (connection.disconnect()) {
        logger.info("Successfully disconnected broken key.");
      } else {
        logger.warning("Could not disconnect broken key.");
      }
    } else if (type == UsbCliqPdConnectionError.Type.USB_TIMEOUT) {
      logger.info("User most likely removed the key from the PD. Updating key status...");
      onUsbPdKeyIdentified(usbPd, null, null);
      // Unregistering first, then reconnecting, leaves the listener registered again only if
      // connectToUsbDevice succeeds, and on success the mapping is replaced.
      connection.unregisterBackgroundListener(this);
      // Reconnect to the PD.
      connectToUsbDevice(serialNumber);
    } else {
      // Any other error type.
      logger.warning(String.format("The USB PD was most likely detached. Error code: %s", errorCode.append("U0")));
      // This service's own UsbDeviceDetached subscriber picks this up and runs
      // disconnectAndForget.
      EventBusProvider.post(new UsbDeviceDetached(serialNumber));
    }
  }
  
  private void connectToUsbDevice(String serialNumber) {
    logger.debug("Trying to connect to USB PD...");
    // Looks up the connection through the manager rather than connectionMap, so serials that are
    // not yet mapped work too.
    UsbCliqPdConnection connection = usbCliqPdConnectionManager.get(serialNumber);
    if (connection == null) {
      logger.warning("Connection not available. Ignoring...");
      return;
    }
    // The listener is registered and the mapping stored only after connect returns true; on
    // failure both stay as they were.
    if (connection.connect()) {
      connection.registerBackgroundListener(this);
      connectionMap.put(serialNumber, connection);
      logger.debug(String.format("Mapped serial number %s to connection instance: %s", serialNumber, connection));
    } else {
      logger.error("Failed to initiate connection!");
    }
  }
  
  //////////////
  /// EVENTS
  //////////////
  
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(UsbPdRequestStartUpdate requestStartUpdate) {
    logger.debug(String.format("onEvent(event=[%s])", requestStartUpdate));
    String usbPdSerialNumber = requestStartUpdate.getSerialNumber();
    UsbCliqPdConnection connection = usbCliqPdConnectionManager.get(usbPdSerialNumber);
    if (connection != null) {
      Context context = ContextProvider.getApplicationContext();
      UsbPd usbPd = repository.nullSafeGet(usbPdSerialNumber);
      // An update needs an identified key on the PD; without one this throws NullPointerException
      // on the async event thread.
      CliqKey cliqKey = Objects.requireNonNull(usbPd.getCliqKey());
      // The remote URL is chosen by the key's MKS id; a null URL makes getNewUpdateOperation use
      // the constructor that takes no URL.
      String url = generalSettings.getRemoteUrl(cliqKey.getMksId());
      // A new listener is made for each update. On failure it sets ERROR and schedules the revert
      // to IDENTIFIED.
      UsbCliqPdUpdateOperationListener listener = new UsbCliqPdUpdateOperationListener();
      UsbCliqPdUpdateOperation operation = getNewUpdateOperation(context, connection, listener, url);
      // UPDATING only posts a progress dialog; the UsbPd status itself is not changed here.
      if (operation.execute()) {
        onUsbPdStatusChanged(usbPdSerialNumber, usbPd, UsbPdStatus.UPDATING);
      } else {
        logger.warning("Operation cannot be started. Busy?");
        EventBusProvider.post(
            new DialogEventBuilder().withKeyId(usbPdSerialNumber).withText(
                getString(R.string.error_operation_cannot_be_started)).buildError());
      }
    } else {
      logger.warning("Request to update key with a missing connection. Ignoring...");
    }
  }

  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(UsbDeviceDetached event) {
    logger.debug(String.format("onEvent(event=[%s])", event));
    String serialNumber = event.getSerialNumber();
    disconnectAndForget(serialNumber);
  }
  
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEvent(UsbPdRequestConnect connect) {
    logger.debug(String.format("onEvent(event=[%s])", connect));
    String serialNumber = connect.getSerialNumber();
    UsbCliqPdConnection connection = connectionMap.get(serialNumber);
    if (connection == null) {
      logger.debug("Connection not known. Adding to connection map.");
      // Throws NullPointerException if the manager has no connection for this serial.
      connection = Objects.requireNonNull(usbCliqPdConnectionManager.get(serialNumber));
      connection.registerBackgroundListener(this);
      connectionMap.put(serialNumber, connection);
    }
    connectToUsbDevice(serialNumber);
  }

  //////////////
  /// PRIVATE
  //////////////

  private void onUsbPdStatusChanged(String serialNumber, UsbPd usbPd, UsbPdStatus status) {
    // Only CONNECTING or DISCONNECTED clears the key. IDENTIFYING changes the status only, and
    // UPDATING leaves the status alone.
    switch (status) {
      case CONNECTING:
      case DISCONNECTED:
        usbPd.setStatus(AbstractKeyContainer.State.DISCONNECTED);
        usbPd.setCliqKey(null);
        // Closes any dialog still open for this PD, such as an update progress dialog.
        EventBusProvider.post(GenericDialogEvent.createDismissDialog(serialNumber));
        EventBusProvider.post(new CliqKeyIdentified());
        break;
      case IDENTIFYING:
        usbPd.setStatus(AbstractKeyContainer.State.IDENTIFYING);
        EventBusProvider.post(new CliqKeyStatusUpdated(usbPd));
        break;
      case UPDATING:
        EventBusProvider.post(
            new DialogEventBuilder()
                .withKeyId(serialNumber)
                .withText(getString(R.string.generic_updating)).buildProgress()
        );
        break;
    }
  }

  /**
   * Method which will disconnect and forget about the connection.
   * @param serialNumber
   */
  private void disconnectAndForget(String serialNumber) {
    UsbCliqPdConnection connection = connectionMap.get(serialNumber);
    if (connection == null) {
      logger.warning("Request to disconnectAndForget and forget with missing connection. Ignoring...");
      return;
    }
    
    // The PD is disconnected first. Only if that succeeds is removal requested, the mapping
    // dropped and the listener unregistered; on failure everything stays in place and an assertion
    // is logged.
    if (connection.disconnect()) {
      EventBusProvider.post(new RequestUsbPdRemoval(serialNumber));
      connectionMap.remove(serialNumber);
      connection.unregisterBackgroundListener(this);
    } else {
      logger.assertion("Could not disconnectAndForget USB device!");
    }
  }

  private static String getString(int resId) {
    return ContextProvider.getString(resId);
  }
  
  private void onUsbPdKeyIdentified(UsbPd usbPd, Version usbPdFirmwareVersion, CliqKey cliqKey) {
    // The firmware version is overwritten only when one is supplied; key-removal calls pass null
    // and keep the stored version.
    if (usbPdFirmwareVersion != null) {
      usbPd.setPdFirmwareVersion(usbPdFirmwareVersion);
    }
    
    // A null key means the PD is empty: the stored key is cleared and the status becomes
    // IDENTIFYING, which waits for a new key.
    if (cliqKey == null) {
      usbPd.setCliqKey(null);
      usbPd.setStatus(AbstractKeyContainer.State.IDENTIFYING);
    } else {
      usbPd.setCliqKey(cliqKey);
      usbPd.setStatus(AbstractKeyContainer.State.IDENTIFIED);
      // Only a newly identified key triggers keyActions.update.
      keyActions.update(usbPd);
    }

    // Posted on both paths so listeners refresh after a key is added or cleared.
    EventBusProvider.post(new CliqKeyIdentified());
  }

  //////////////
  /// MOCK-ABILITY
  //////////////

  UsbCliqPdUpdateOperation getNewUpdateOperation(Context context, UsbCliqPdConnection connection, UsbCliqPdUpdateOperationListener listener, String uri) {
    // Passing a null URL selects the SDK constructor without an endpoint; tests can override this
    // method to supply a mock operation.
    return (uri == null)
        ? new UsbCliqPdUpdateOperation(context, connection, listener)
        : new UsbCliqPdUpdateOperation(context, connection, uri, listener);
  }

  /**
   * Class which will only be accessed from the tests package of this module.
  */
  static final class CallFromTestsOnly{

    /**
     * Private constructor, so the class is only a holder for the static factory.
     */
    private CallFromTestsOnly(){}

    static UsbPdService getNewInstance(
          GeneralSettings generalSettings,
          UsbCliqPdConnectionManager usbCliqPdConnectionManager,
          UsbCliqPdConnectionList.Listener cliqPdListListener,
          KeyActions keyActions
    ){
      // The instance still registers itself on the event bus through start().
      return new UsbPdService(generalSettings, usbCliqPdConnectionManager, cliqPdListListener, keyActions);
    }

  }

  
}
