/*
 * One request/response unit driven by the queue: the bytes to send, received chunks until a true
 * return marks completion, a retry on timeout, and fail once retries run out.
 */
package com.assaabloy.cliq.sdk.usb.communication;

import com.assaabloy.stg.android.util.ImmutableByteArray;

interface UsbCommunicationStep {
	ImmutableByteArray getRequestBytes();
	boolean onDataRead(ImmutableByteArray cliqData);
	boolean retry();
	void fail();
}
