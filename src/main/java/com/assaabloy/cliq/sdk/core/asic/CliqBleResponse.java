/*
 * Wraps a raw BLE frame that is accepted only when its message type is REPLY, and requires each
 * accepted reply to carry a response code when that code is read.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.util.Objects;

public class CliqBleResponse extends BleRawCommand {

    private static final long serialVersionUID = 6845292422969826006L;

    public static CliqBleResponse fromBytes(ImmutableByteArray bytes) {
        try {
            return new CliqBleResponse(bytes);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    CliqBleResponse(ImmutableByteArray raw) {
        super(raw);
        if (super.getMessageType() != BleMessageType.REPLY) {
            throw new IllegalArgumentException("Raw command was not a reply.");
        }
    }

    @Override
    public CliqAsicAcknowledgementCode getResponseCode() {
        // requireNonNull turns a missing code into a NullPointerException at the call. toString
        // calls this method too, so printing a reply without a code also throws.
        return Objects.requireNonNull(super.getResponseCode());
    }

    @Override
    public String toString() {
        return "CliqBleResponse{" +
            "commandCode=" + getCommandCode() +
            ", responseCode=" + getResponseCode() +
            ", data=" + getData() +
            '}';
    }
}
