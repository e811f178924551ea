/*
 * Queue entry for one CLIQ BLE command. The command's bytes are the request, and a sync read is
 * accepted only when it parses as a CliqBleResponse. The response and the failure callback both
 * reach the caller through handler posts, never inline.
 */
package com.assaabloy.cliq.sdk.ble.communication;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.function.Consumer;

class BleCommandEntry implements QueueEntry {

    private final Handler handler;
    private final CliqBleCommand command;
    private final Consumer<CliqBleResponse> consumer;
    private int retryCount = 0;
    private final Runnable failureCallback;

    BleCommandEntry(
        final Handler handler,
        final CliqBleCommand command,
        final Consumer<CliqBleResponse> consumer,
        final Runnable failureCallback
    ) {
        this.handler = handler;
        this.command = command;
        this.consumer = consumer;
        this.failureCallback = failureCallback;
    }

    @Override
    public boolean canRetry() {
        // Counts retries up to MAX_ENTRY_RETRY_COUNT; after five true results every further call
        // returns false, and the queue then calls onFailed.
        if (retryCount < QueueEntry.MAX_ENTRY_RETRY_COUNT) {
            retryCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean handleResponse(ImmutableByteArray received) {
        final CliqBleResponse response = CliqBleResponse.fromBytes(received);
        if (response == null) {
            // Unparseable data is rejected, so the queue keeps waiting until its timeout retries
            // or fails the entry.
            return false;
        }
        else {
            // Delivered by a later post, so the consumer runs after the queue has reset its IO
            // state and advanced.
            handler.post(() -> deliverResponse(response));
            return true;
        }
    }

    @Override
    public void onFailed() {
        handler.post(failureCallback);
    }

    @Override
    public ImmutableByteArray getRequestBytes() {
        return command.toBytes();
    }

    @Override
    public boolean expectsResponse() {
        return true;   // CLIQ Ble response is always expected
    }

    private void deliverResponse(final CliqBleResponse response) {
        consumer.accept(response);
    }
}
