/*
 * Delayed step that moves a USB PD out of the error state. UsbCliqPdUpdateOperationListener
 * schedules it after a failed update, with IDENTIFIED as the target and a 5000 ms delay, so the
 * error stays visible for that long first.
 */
package com.assaabloy.stg.cliqconnect.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;

/**
 * Runnable which will transition from the State.ERROR to any other state.
 */
class UsbPdChangeStateFromErrorRunnable implements Runnable {

  private static final String TAG = "UsbPdChangeStateFromErr";
  private final Logger logger = new Logger(this, TAG);
  private final UsbPd usbPd;
  private final AbstractKeyContainer.State state;
  
  UsbPdChangeStateFromErrorRunnable(UsbPd usbPd, AbstractKeyContainer.State state) {
    this.usbPd = usbPd;
    this.state = state;
  }

  @Override
  public void run() {
    // The change happens only if the PD is still in ERROR, so a status set in the meantime, such
    // as DISCONNECTED after the key was pulled, is not overwritten.
    if (usbPd.getStatus() == AbstractKeyContainer.State.ERROR) {
      usbPd.setStatus(state);
      logger.debug("Key status transition has been performed");
      EventBusProvider.post(new CliqKeyStatusUpdated(usbPd));
    }
  }
  
}
