/*
 * Queue entry for one ASIC command. The command's bytes are the request, and a sync read is
 * accepted only when it parses as a CliqAsicResponse. Both the parsed response and the failure
 * callback are posted to the handler rather than called inline.
 */
package com.assaabloy.cliq.sdk.ble.communication;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.function.Consumer;

class AsicCommandEntry implements QueueEntry {

    private final Handler handler;
    private final CliqAsicCommand command;
    private final Consumer<CliqAsicResponse> consumer;
    private int retryCount = 0;
    private final Runnable failureCallback;

    AsicCommandEntry(
        final Handler handler,
        final CliqAsicCommand command,
        final Consumer<CliqAsicResponse> consumer,
        final Runnable failureCallback
    ) {
        this.handler = handler;
        this.command = command;
        this.consumer = consumer;
        this.failureCallback = failureCallback;
    }

    @Override
    public boolean canRetry() {
        // Each true result uses up one of MAX_ENTRY_RETRY_COUNT (5) retries; the queue calls this
        // on every timeout, so the command is written at most six times before onFailed.
        if (retryCount < QueueEntry.MAX_ENTRY_RETRY_COUNT) {
            retryCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean handleResponse(ImmutableByteArray received) {
        final CliqAsicResponse response = CliqAsicResponse.fromBytes(received);
        if (response == null) {
            // On a false return the queue leaves its timeout armed, and that timeout later retries
            // or fails this entry.
            return false;
        }
        else {
            // Posting lets the queue finish its state change and move on before the consumer runs.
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
        return true;   // A response is always expected
    }

    private void deliverResponse(final CliqAsicResponse response) {
        consumer.accept(response);
    }
}
