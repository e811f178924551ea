/*
 * Callback interface through which a selected UsbPd is passed to onSelection.
 */
package com.assaabloy.stg.cliqconnect.main;

import com.assaabloy.stg.cliqconnect.keyupdater.services.UsbPd;

public interface UsbPdSelectionListener {
    void onSelection(UsbPd usbPd);
}
