/*
 * Entry carrying a keep-alive command that is created once and shared; it is written without
 * expecting a reply, never retried, and its failures are ignored. The queue also uses one instance
 * as its initial current entry and enqueues it only when nothing else is pending.
 */
package com.assaabloy.cliq.sdk.ble.communication;

import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandFactory;
import com.assaabloy.stg.android.util.ImmutableByteArray;

class KeepAliveEntry implements QueueEntry {

    private static final CliqBleCommand keepAliveCommand =
        new CliqBleCommandFactory().createKeepAlive();

    @Override
    public ImmutableByteArray getRequestBytes() {
        return keepAliveCommand.toBytes();
    }

    @Override
    public boolean canRetry() {
        return false;      // No retry for keep alive
    }

    @Override
    public boolean handleResponse(ImmutableByteArray received) {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public void onFailed() {
        // Ignore
    }
}
