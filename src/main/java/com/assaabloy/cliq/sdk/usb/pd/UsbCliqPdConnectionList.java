package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionList;

/**
 * A list of {@link UsbCliqPdConnection}s that notifies listeners when connections are added or
 * removed.
 *
 */
public interface UsbCliqPdConnectionList extends UsbCliqConnectionList<UsbCliqPdConnection, UsbCliqPdConnectionList>
{

    void registerUiListener(Listener listener);
    void registerBackgroundListener(Listener listener);

    void unregisterUiListener(Listener listener);
    void unregisterBackgroundListener(Listener listener);

    /**
     * In ConnectionRegistry these fire only when membership actually changes, not on every
     * connection update.
     */
    interface Listener
    {
        void onAdded(UsbCliqPdConnection connection);

        void onRemoved(UsbCliqPdConnection connection);
    }
}
