/*
 * Callback for connection state transitions, poll calls and connection errors, each reported as
 * its own method.
 */
package com.assaabloy.cliq.sdk.usb.pd;

import com.assaabloy.cliq.sdk.usb.model.UsbCliqConnectionState;

interface ConnectionCallback
{
    void onStateChanged(final UsbCliqConnectionState oldState,
                        final UsbCliqConnectionState newState);

    void onPoll();

    void onError(UsbCliqPdConnectionError error);
}
