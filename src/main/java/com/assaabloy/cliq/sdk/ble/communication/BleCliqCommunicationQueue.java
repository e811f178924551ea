package com.assaabloy.cliq.sdk.ble.communication;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqBleCommandCode;
import com.assaabloy.cliq.sdk.core.asic.CliqBleResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implementation of BLE communication. This is automata that takes care of processing CLIQ
 * BLE communication using callback of provided BleCliqCommunicationReaderWriter.
 *
 * Currently handles one sync process at a time, with the possibility to receive a request.
 *
 * Sync and Async processes:
 *   SYNC:
 *     A written request that gets no sync response before the timeout is retried if the
 *     entry allows it, otherwise it fails.
 *
 *   ASYNC:
 *     An ASYNC request must be read before the timeout.
 *
 */

public class BleCliqCommunicationQueue {

    /**
     * These entries hold no per-request state such as a retry counter, so one static instance of
     * each serves every queue.
     */
    private final static BleControlEntry abortOnlineOpenEntry =
        new BleControlEntry(CliqBleCommandCode.ONLINE_OPEN);

    private final static BleControlEntry abortActivateEntry =
        new BleControlEntry(CliqBleCommandCode.ACTIVATE);

    private final static BleControlEntry abortActivateOnlineOpenEntry =
        new BleControlEntry(CliqBleCommandCode.ACTIVATE_AND_ONLINE_OPEN);

    private final static KeepAliveEntry keepAliveEntry =
        new KeepAliveEntry();

    private final Logger logger = new Logger(this,"BleCliqCommunicationQue");

    private final Handler handler;
    /**
     * State fields are only touched on the handler thread, which the public methods check.
     * threadSafeAbort is the exception. pendingEntries is concurrent so that method can clear it
     * from another thread.
     */
    private IoState ioState = IoState.IDLE;
    private SyncState syncState = SyncState.IDLE;
    private boolean asyncAfterSync = false;  // Async notified while SYNC_RECEIVED, read after the sync read
    /**
     * Never null. Before the first poll, a timeout sees canRetry false and a no-op onFailed.
     */
    private QueueEntry currentEntry = keepAliveEntry;  // Placeholder until the first entry is polled
    private final Queue<QueueEntry> pendingEntries = new ConcurrentLinkedQueue<>();
    private final BleCliqCommunicationReaderWriter readerWriter;
    private final Consumer<CliqBleCommand> commandConsumer;
    private final Consumer<CliqBleResponse> responseConsumer;

    public BleCliqCommunicationQueue(
        final Handler handler,
        final BleCliqCommunicationReaderWriter readerWriter,
        final Consumer<CliqBleCommand> commandConsumer,
        final Consumer<CliqBleResponse> responseConsumer
    ) {
        this.handler = handler;
        this.readerWriter = readerWriter;
        this.commandConsumer = commandConsumer;
        this.responseConsumer = responseConsumer;
    }

    /**
     * Advance state machine based on state of current IO and SYNC state.
     *
     * * States:
     *   - IO state: Describes current IO state to CLIQ key. Handles case where sync and async
     *       process catches each others tail (waits for each other).
     *   - SYNC state: Loosely describes current state of sync process
     */
    private void advance() {
        // Nothing starts while IO is in flight. Pending reads go before the next entry, and
        // AWAITING_SYNC waits for a notification or the timeout.
        if (ioState == IoState.IDLE) {
            switch (syncState) {
                case SYNC_RECEIVED: {
                    readSync();
                    break;
                }

                case ASYNC_RECEIVED: // FALLTHROUGH
                case ASYNC_RECEIVED_AWAITING_SYNC: {
                    readAsync();
                    break;
                }

                case IDLE: {
                    startNextEntry();
                    break;
                }

                case AWAITING_SYNC: // Fallthrough
                default: {
                    break;
                }
            }
        }
    }


    /**
     * An async notification during a sync wait is recorded as ASYNC_RECEIVED_AWAITING_SYNC. The
     * async data is read first, then the sync wait resumes. A second async notification in an
     * ASYNC state is ignored.
     */
    private void onAsyncReceived() {
        switch (syncState) {
            case IDLE: {
                armTimeout();
                syncState = SyncState.ASYNC_RECEIVED;
                break;
            }

            case AWAITING_SYNC: {
                armTimeout();
                syncState = SyncState.ASYNC_RECEIVED_AWAITING_SYNC;
                break;
            }

            case SYNC_RECEIVED: {
                asyncAfterSync = true;
                break;
            }

            default: {
                // Ignore for current state.
                break;
            }
        }
        advance();
    }

    /**
     * Sync notifications outside a wait are ignored, for example after a timeout has rolled the
     * state back.
     */
    private void onSyncReceived() {
        switch (syncState) {
            case AWAITING_SYNC:   // Fallthrough
            case ASYNC_RECEIVED_AWAITING_SYNC: {
                syncState = SyncState.SYNC_RECEIVED;
                armTimeout();
                advance();
                break;
            }

            default: {
                // Ignore for current state
                break;
            }
        }
    }

    /**
     * method is invoked when process needs to be aborted. This can occur in following cases:
     *
     * * If a sync process has not received a SYNC response before the timeout.
     * * If an async process has not been read before the timeout.
     * * If reading or writing could not be started.
     */
    private void onTimeout() {
        // Also reached when readCliqData or writeCliqData reports failure, not only from the
        // posted timer.
        cancelTimeout();

        if (ioState == IoState.READING_ASYNC) {
            ioState = IoState.IDLE;

            if (syncState == SyncState.IDLE) {

                // No sync process pending.
                // Process next entry in queue
                startNextEntry();
            }
            else {
                // Re-arm timeout for the pending sync process before advancing.
                armTimeout();
                advance();
            }
        }
        else {
            // Likely sync process. Record failure and rollback state.
            ioState = IoState.IDLE;
            syncState = SyncState.IDLE;
            asyncAfterSync = false;

            // Each canRetry call uses up one retry. With MAX_ENTRY_RETRY_COUNT 5, a command entry
            // is written up to six times before onFailed.
            if (currentEntry.canRetry()) {
                writeCurrent();   // Retry if possible
            }
            else {
                currentEntry.onFailed();  // Notify of failure
                startNextEntry();    // Proceed to next entry
            }
        }
    }

    /**
     * Without both states idle, the entry stays queued, and advance() starts it once the current
     * exchange ends.
     */
    private void startNextEntry() {
        if (ioState == IoState.IDLE && syncState == SyncState.IDLE) {
            final QueueEntry entry = pendingEntries.poll();
            if (entry != null) {
                currentEntry = entry;
                writeCurrent();
            }
        }
    }

    private void readAsync() {
        armTimeout();
        ioState = IoState.READING_ASYNC;
        // Returning to AWAITING_SYNC after an interleaved async read means the later sync
        // notification is still honoured.
        syncState = syncState == SyncState.ASYNC_RECEIVED_AWAITING_SYNC ? SyncState.AWAITING_SYNC : SyncState.IDLE;
        if (!readerWriter.readCliqData()) {
            logger.warning("Could not read async");
            onTimeout();
        }
    }

    private void readSync() {
        armTimeout();
        ioState = IoState.READING_SYNC;
        // Cleared before reading, so advance() after handleSyncRead reads a pending async or
        // starts the next entry.
        syncState = asyncAfterSync ? SyncState.ASYNC_RECEIVED : SyncState.IDLE;
        asyncAfterSync = false;
        if (!readerWriter.readCliqData()) {
            logger.warning("Could not read sync.");
            onTimeout();
        }
    }

    private void armTimeout() {
        cancelTimeout();
        // Every write, read and wait re-arms a fresh 5100 ms. The limit therefore bounds a single
        // step, not a whole exchange.
        handler.postDelayed(timeoutTask, 5100);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    private void checkHandlerThread() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new UnsupportedOperationException("Method should be called on handler thread.");
        }
    }

    private void writeCurrent() {
        armTimeout();
        ioState = IoState.WRITING_SYNC;
        // Entries that expect no response finish when onCliqDataWritten arrives.
        syncState = currentEntry.expectsResponse() ? SyncState.AWAITING_SYNC : SyncState.IDLE;
        if (!readerWriter.writeCliqData(currentEntry.getRequestBytes())) {
            logger.warning("Could not write sync.");
            onTimeout();
        }
    }

    /**
     * Aborts all current process and clear all pending entries.
     */
    public void abort() {
        // Pending entries are dropped without onFailed, so their error callbacks never run.
        // currentEntry is left as is.
        checkHandlerThread();
        cancelTimeout();
        ioState = IoState.IDLE;
        syncState = SyncState.IDLE;
        asyncAfterSync = false;
        pendingEntries.clear();
    }

    public void enqueueAbortActivate() {
        checkHandlerThread();
        // Abort and keep-alive requests are only queued when nothing is pending; otherwise they
        // are dropped. An entry already in flight does not count as pending.
        if (pendingEntries.isEmpty()) {
            pendingEntries.add(abortActivateEntry);
            startNextEntry();
        }
    }

    public void enqueueAbortActivateOnlineOpen() {
        checkHandlerThread();
        if (pendingEntries.isEmpty()) {
            pendingEntries.add(abortActivateOnlineOpenEntry);
            startNextEntry();
        }
    }

    public void enqueueAbortOnlineOpen() {
        checkHandlerThread();
        if (pendingEntries.isEmpty()) {
            pendingEntries.add(abortOnlineOpenEntry);
            startNextEntry();
        }
    }

    public void enqueueAsicCommand(
        final CliqAsicCommand command,
        final Consumer<CliqAsicResponse> responseCallback,
        final Runnable errorCallback
    ) {
        checkHandlerThread();
        // Commands are always queued and run in FIFO order, one at a time.
        pendingEntries.add(new AsicCommandEntry(handler, command, responseCallback, errorCallback));
        startNextEntry();
    }

    public void enqueueBleCommand(
        final CliqBleCommand command,
        final Consumer<CliqBleResponse> responseCallback,
        final Runnable errorCallback
    ) {
        checkHandlerThread();
        pendingEntries.add(new BleCommandEntry(handler, command, responseCallback, errorCallback));
        startNextEntry();
    }

    public void enqueueKeepAlive() {
        checkHandlerThread();
        if (pendingEntries.isEmpty()) {
            pendingEntries.add(keepAliveEntry);
            startNextEntry();
        }
    }

    public void onCliqDataAvailable(final ImmutableByteArray notification) {
        checkHandlerThread();
        // Only the first byte of the notification selects the type. Empty or unrecognised
        // notifications are logged and change no state.
        final DataNotificationType type = DataNotificationType.fromNotification(notification);
        switch(type) {
            case KEY_ASYNC_RESPONSE_AVAILABLE: // Fallthrough intended
            case KEY_ASYNC_COMMAND_AVAILABLE: {
                onAsyncReceived();
                break;
            }

            case PD_SYNC_RESPONSE_AVAILABLE: // Fallthrough intended
            case KEY_SYNC_RESPONSE_AVAILABLE: {
                onSyncReceived();
                break;
            }

            default: {
                this.logger.warning(String.format("Received unexpected notification %s (%s)", type, notification));
                break;
            }
        }
    }

    /**
     * Invoked when CLIQ data has been read
     */
    public void onCliqDataRead(final ImmutableByteArray data) {
        checkHandlerThread();
        // Data read when no read is outstanding is dropped.
        if (ioState == IoState.READING_SYNC) {
            handleSyncRead(data);
        }
        else if (ioState == IoState.READING_ASYNC) {
            handleAsyncRead(data);
        }
    }

    public void onCliqDataWritten() {
        checkHandlerThread();
        // A write completion only counts while a sync write is in flight.
        if (ioState == IoState.WRITING_SYNC) {
            ioState = IoState.IDLE;
            if (syncState == SyncState.IDLE) {
                cancelTimeout();  // Ending sync after write, no response expected. Success!
            }
            else {
                armTimeout();    // Wait for reply until timeout
            }
            advance();
        }
    }

    /**
     * Can be safely aborted from any thread (not only the handler thread).
     */
    public void threadSafeAbort() {
        // Handler.removeCallbacks and ConcurrentLinkedQueue.clear may be called from any thread.
        // Resetting the state machine is deferred to abort on the handler thread.
        cancelTimeout();
        pendingEntries.clear();
        handler.post(this::abort);
    }

    private void handleSyncRead(final ImmutableByteArray data) {
        // If the entry rejects the data, the queue stays in READING_SYNC until the timeout retries
        // or fails the entry.
        if (currentEntry.handleResponse(data)) {
            cancelTimeout();
            ioState = IoState.IDLE;
            advance();
        }
    }

    /**
     * Data is parsed as a command first, then as a response; data that is neither is dropped.
     * Delivery is posted, so consumers run after this step finishes.
     */
    private void parseAndDispatch(final ImmutableByteArray data) {
        final CliqBleCommand command = CliqBleCommand.fromBytes(data);
        if (command == null) {
            final CliqBleResponse response = CliqBleResponse.fromBytes(data);
            if (response != null) {
                handler.post(() -> deliverResponse(response));
            }
        }
        else {
            handler.post(() -> deliverCommand(command));
        }
    }

    private void handleAsyncRead(final ImmutableByteArray data) {
        parseAndDispatch(data);
        ioState = IoState.IDLE;
        if (syncState == SyncState.IDLE) {
            cancelTimeout();
        }
        else {
            armTimeout();
        }
        advance();
    }

    private void deliverResponse(final CliqBleResponse response) {
        responseConsumer.accept(response);
    }

    private void deliverCommand(final CliqBleCommand command) {
        commandConsumer.accept(command);
    }

    /**
     * post and removeCallbacks match by instance, so this one Runnable must be used for both.
     */
    private final Runnable timeoutTask = this::onTimeout;

    private enum SyncState {
        IDLE,                    // Sync process is currently idle
        AWAITING_SYNC,           // Waiting for a sync reply
        SYNC_RECEIVED,           // PD Sync or Key sync received. Waiting for processing to make
                                 // state-transition to advance
        ASYNC_RECEIVED,          // An ASYNC command was received
        ASYNC_RECEIVED_AWAITING_SYNC, // Special state which handles case where sync and async process
                                 // collide with each other.
    }

    private enum IoState {
        IDLE,
        WRITING_SYNC,
        READING_SYNC,
        READING_ASYNC
    }
}
