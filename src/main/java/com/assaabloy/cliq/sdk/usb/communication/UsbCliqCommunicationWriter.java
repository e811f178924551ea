/*
 * Sends request bytes to the USB device; the queue treats a false return the same as a timeout.
 */
package com.assaabloy.cliq.sdk.usb.communication;

import com.assaabloy.stg.android.util.ImmutableByteArray;

public interface UsbCliqCommunicationWriter {

	boolean writeCliqData(ImmutableByteArray requestBytes);
}
