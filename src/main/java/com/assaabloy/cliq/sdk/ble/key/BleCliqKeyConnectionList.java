/*
 * Declares the list of key connections, with background and UI listener registration for
 * connections added and removed.
 */
package com.assaabloy.cliq.sdk.ble.key;

import com.assaabloy.cliq.sdk.ble.model.BleCliqConnectionList;

public interface BleCliqKeyConnectionList extends
        BleCliqConnectionList<BleCliqKeyConnection, BleCliqKeyConnectionList> {

    void registerBackgroundListener(Listener listener);

    void registerUiListener(Listener listener);

    void unregisterBackgroundListener(Listener listener);

    void unregisterUiListener(Listener listener);


    /**
     * Receives each connection as it is added to or removed from the list.
     */
    interface Listener {
        void onAdded(BleCliqKeyConnection connection);

        void onRemoved(BleCliqKeyConnection connection);
    }
}
