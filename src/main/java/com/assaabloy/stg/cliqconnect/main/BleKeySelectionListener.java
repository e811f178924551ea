/*
 * Callback that tells a listener which BLE key container the user selected.
 */
package com.assaabloy.stg.cliqconnect.main;

import com.assaabloy.stg.cliqconnect.keyupdater.services.BleKeyContainer;

public interface BleKeySelectionListener
{
    void onSelection(BleKeyContainer bleKeyContainer);
}
