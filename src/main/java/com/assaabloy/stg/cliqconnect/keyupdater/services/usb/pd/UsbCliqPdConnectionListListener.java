/*
 * Turns connection-list callbacks from the CLIQ SDK into event-bus messages. A PD that appears in
 * the known list is announced as a scan result only when the repository does not yet hold its
 * serial number. A PD that leaves the list is always announced as detached, and UsbPdService
 * reacts to that message by disconnecting and forgetting the PD.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd;

import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnection;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnection;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdConnectionList;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbDeviceDetached;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.internal.usb.pd.UsbPdScanFound;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPdRepositoryFactory;

class UsbCliqPdConnectionListListener implements UsbCliqPdConnectionList.Listener {

  private static final String TAG = "UsbCliqPdConnectionList";
  private final Logger logger = new Logger(this, TAG);
  private final UnmodifiableRepository<String, UsbPd> usbPdRepository = UsbPdRepositoryFactory.getRepository();
  
  @Override
  public void onAdded(UsbCliqPdConnection connection) {
    logger.debug(String.format("onAdded(connection=[%s])", connection));
    // If the serial is already stored, nothing is posted, so re-adding a PD that is already known
    // does not produce a second scan result.
    if (isNewUsbPd(connection)) {
      EventBusProvider.post(new UsbPdScanFound(connection.getSerialNumber()));
    }
  }

  @Override
  public void onRemoved(UsbCliqPdConnection connection) {
    logger.debug(String.format("onRemoved(connection=[%s])", connection));
    String serialNumber = connection.getSerialNumber();
    // Posted for every removal, whether or not the repository or UsbPdService knows the serial.
    EventBusProvider.post(new UsbDeviceDetached(serialNumber));
  }

  private boolean isNewUsbPd(UsbCliqConnection connection) {
    // The lookup uses the serial number alone, and the repository is only read here.
    return !usbPdRepository.contains(connection.getSerialNumber());
  }
  
}
