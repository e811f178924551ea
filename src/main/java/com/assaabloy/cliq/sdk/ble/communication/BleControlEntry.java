/*
 * Fire-and-forget control entry: the request is a fixed four-byte message built once from the
 * command code, written without waiting for a reply, never retried, and failures are ignored.
 */
package com.assaabloy.cliq.sdk.ble.communication;

import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;

class BleControlEntry implements QueueEntry {

    private final CliqBleResponse response;

    BleControlEntry(final CliqBleCommandCode commandCode) {
        final ImmutableByteArray commandBytes = new ImmutableByteArray(
            (byte) 0x04, (byte)0x04,
            (byte) 0x11,
            commandCode.toByte()
        );
        // The bytes are parsed once as a CliqBleResponse, and getRequestBytes re-serializes that
        // response on each write.
        this.response = CliqBleResponse.fromBytes(commandBytes);
    }

    @Override
    public ImmutableByteArray getRequestBytes() {
        return response.toBytes();
    }

    @Override
    public boolean handleResponse(ImmutableByteArray received) {
        return true;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void onFailed() {
        // Ignore, nothing to do
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
