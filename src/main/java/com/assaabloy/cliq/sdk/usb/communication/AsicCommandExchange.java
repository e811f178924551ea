/*
 * One step of the USB queue that sends an ASIC command and collects its reply. Incoming chunks are
 * appended until CliqAsicResponse.fromBytes can parse them. IN_PROGRESS replies are dropped and
 * collection starts again, and the final reply is posted to the consumer on the handler. Up to two
 * retries clear the buffer, and fail posts the completion callback.
 */
package com.assaabloy.cliq.sdk.usb.communication;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.function.Consumer;

class AsicCommandExchange implements UsbCommunicationStep {

	private final Handler handler;
	private final CliqAsicCommand command;
	private final Consumer<CliqAsicResponse> responseConsumer;
	private final Runnable completion;

	/**
	 * Holds the bytes gathered since the last complete or IN_PROGRESS response; it is cleared on
	 * each retry.
	 */
	private ImmutableByteArray receivedBytes = ImmutableByteArray.EMPTY;
	private int retryCount = 0;

	AsicCommandExchange(Handler handler, CliqAsicCommand command, Consumer<CliqAsicResponse> responseConsumer, Runnable completion) {
		this.handler = handler;
		this.command = command;
		this.responseConsumer = responseConsumer;
		this.completion = completion;
	}

	@Override
	public boolean onDataRead(ImmutableByteArray cliqData) {
		receivedBytes = receivedBytes.add(cliqData);
		final CliqAsicResponse response = CliqAsicResponse.fromBytes(receivedBytes);
		if (response == null) {
			// Don't have all bytes yet.
			return false;
		}

		if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.IN_PROGRESS) {
			// Reset so we can keep collecting for next response.
			receivedBytes = ImmutableByteArray.EMPTY;
			return false;
		}

		// Returning true tells the queue this step is finished; the consumer runs later on the
		// handler, after the queue has already moved on.
		handler.post(() -> deliverResponse(response));
		return true;
	}

	@Override
	public boolean retry() {
		// Two retries are allowed, so the command is written at most three times: the first write
		// and two more after timeouts.
		if(retryCount < 2) {
			retryCount++;
			receivedBytes = ImmutableByteArray.EMPTY;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ImmutableByteArray getRequestBytes() {
		return command.toBytes();
	}

	private void deliverResponse(CliqAsicResponse response) {
		responseConsumer.accept(response);
	}

	@Override
	public void fail() {
		handler.post(completion);
	}
}
