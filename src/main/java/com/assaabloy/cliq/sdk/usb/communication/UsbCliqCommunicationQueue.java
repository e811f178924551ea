/*
 * Serialises USB communication steps so that only one request is in flight. Steps wait in pending,
 * and sendNext starts one only when current is the idle placeholder, writing its bytes and arming
 * an 1100 ms timeout. Each data read re-arms the timeout; once the step reports completion, the
 * queue goes back to idle and starts the next step. A timeout or a failed write asks the step to
 * retry, or fails it and moves on. Every public method except threadSafeAbort must run on the
 * handler's thread.
 */
package com.assaabloy.cliq.sdk.usb.communication;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbCliqCommunicationQueue {
	private final Logger logger = new Logger(this, "UsbCliqCommunicationQue");

	private final UsbCliqCommunicationWriter writer;
	private final Handler handler;
	private final Queue<UsbCommunicationStep> pending = new ConcurrentLinkedQueue<>();
	/**
	 * IDLE_STEP means nothing is in flight; it ignores data, so bytes that arrive while idle are
	 * dropped.
	 */
	private UsbCommunicationStep current = IDLE_STEP;
	private final Runnable timeoutTask = () -> onTimeout();

	private static final UsbCommunicationStep IDLE_STEP = new IdleStep();

	public UsbCliqCommunicationQueue(Handler handler, UsbCliqCommunicationWriter writer) {
		this.handler = handler;
		this.writer = writer;
	}

	private void onTimeout() {
		cancelTimeout();
		// For an AsicCommandExchange, the first two timeouts rewrite the same request; the third
		// fails it and starts the next pending step.
		if (current.retry()) {
			writeCurrent();
		} else {
			current.fail();
			current = IDLE_STEP;
			sendNext();
		}
	}

	private void sendNext() {
		if(current == IDLE_STEP) {
			UsbCommunicationStep step = pending.poll();
			if(step != null) {
				current = step;
				writeCurrent();
			}
		}
	}

	private void scheduleTimeout() {
		cancelTimeout();
		handler.postDelayed(timeoutTask, 1100L);
	}

	private void cancelTimeout() {
		handler.removeCallbacks(timeoutTask);
	}

	private void checkHandlerThread() {
		boolean onCorrectThread = handler.getLooper().getThread() == Thread.currentThread();
		if (!onCorrectThread) {
			throw new UnsupportedOperationException("Method should be called on handler thread.");
		}
	}

	private void writeCurrent() {
		// The timeout is armed before writing so that a failed write can go straight to onTimeout,
		// which cancels it again before retrying.
		scheduleTimeout();
		if (!writer.writeCliqData(current.getRequestBytes())) {
			logger.warning("Could not write sync.");
			// A failed write counts like a timeout and uses up a retry; if writes keep failing, an
			// AsicCommandExchange passes through here three times, recursively, before it is
			// failed.
			onTimeout();
		}
	}

	public void abort() {
		checkHandlerThread();
		cancelTimeout();
		current = IDLE_STEP;
		pending.clear();
	}

	public void enqueueAsicCommand(CliqAsicCommand command, Consumer<CliqAsicResponse> responseConsumer, Runnable failedCommand) {
		checkHandlerThread();
		pending.add(new AsicCommandExchange(handler, command, responseConsumer, failedCommand));
		sendNext();
	}

	public void onCliqDataRead(ImmutableByteArray cliqData) {
		checkHandlerThread();
		// Every incoming chunk pushes the deadline out by another 1100 ms, so a multi-chunk
		// response or a run of IN_PROGRESS replies keeps the step alive.
		scheduleTimeout();
		if(current.onDataRead(cliqData)) {
			cancelTimeout();
			current = IDLE_STEP;
			sendNext();
		}
    }

	/**
	 * Clears pending and the timeout at once from any thread, then posts abort so that resetting
	 * current happens on the handler thread.
	 */
	public void threadSafeAbort() {
		cancelTimeout();
		pending.clear();
		handler.post(this::abort);
	}

	private static final class IdleStep implements UsbCommunicationStep {

		@Override
		public ImmutableByteArray getRequestBytes() {
			return ImmutableByteArray.EMPTY;
		}

		@Override
		public boolean onDataRead(ImmutableByteArray cliqData) {
			// Received garbage data.
			return false;
		}

		@Override
		public boolean retry() {
			// Can't retry idle.
			return false;
		}

		@Override
		public void fail() {
			// Can't fail the current; nothing in progress.
		}
	}
}
