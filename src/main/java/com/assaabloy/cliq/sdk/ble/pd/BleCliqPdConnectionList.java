/*
 * Connection list specialized for PD connections, adding UI and background listeners that are told
 * when a connection is added or removed.
 */
package com.assaabloy.cliq.sdk.ble.pd;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionList;

public interface BleCliqPdConnectionList extends
        BleCliqConnectionList<BleCliqPdConnection, BleCliqPdConnectionList> {

    void registerUiListener(Listener l);
    void unregisterUiListener(Listener l);
    void registerBackgroundListener(Listener l);
    void unregisterBackgroundListener(Listener l);

    interface Listener {
        void onAdded(BleCliqPdConnection blePdConnection);

        void onRemoved(BleCliqPdConnection blePdConnection);

    }
}
