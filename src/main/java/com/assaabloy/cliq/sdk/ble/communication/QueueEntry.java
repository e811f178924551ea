package com.assaabloy.cliq.sdk.ble.communication;

import com.assaabloy.stg.android.util.ImmutableByteArray;

/**
 * Contract for one request in BleCliqCommunicationQueue; the queue calls these methods only on its
 * handler thread.
 */
interface QueueEntry {

    /**
     * Retries after the first attempt. At 5, an entry is written at most six times before
     * onFailed.
     */
    int MAX_ENTRY_RETRY_COUNT = 5;

    /**
     * @return whether or not SYNC response should be expected after request bytes
     *         is sent to CLIQ key.
     */
    boolean expectsResponse();

    /**
     * @return input request for this queue entry.
     */
    ImmutableByteArray getRequestBytes();

    /**
     * @return whether the request may be retried; each call counts as one retry.
     */
    boolean canRetry();

    /**
     * Called when a request has failed
     */
    void onFailed();

    /**
     * Handles data read as sync response.
     *
     * @param response the data read
     * @return true if the response was accepted
     */
    boolean handleResponse(ImmutableByteArray response);
}
