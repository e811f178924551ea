/*
 * Wraps a raw frame that is accepted only when the inherited parser reports a RESPONSE frame type,
 * and gives command-specific parsers offset-based reads over its data-and-MAC bytes.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.nio.charset.StandardCharsets;

public class CliqAsicResponse extends AsicFrame {

    private static final long serialVersionUID = -2891355070888817720L;

    /**
     * Turns the constructor's IllegalArgumentException into null, so callers must check the result
     * for null.
     */
    public static CliqAsicResponse fromBytes(ImmutableByteArray bytes) {
        try {
            return new CliqAsicResponse(bytes);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    CliqAsicResponse(ImmutableByteArray raw) {
        super(raw);
        if (super.getFrameType() != FrameType.RESPONSE) {
            throw new IllegalArgumentException("Raw command was not a response.");
        }
    }

    byte byteAt(int index) {
        return dataAndMac.get(index);
    }

    ImmutableByteArray sliceBytes(int offset, int length) {
        return dataAndMac.getRange(offset, offset + length);
    }

    int readIntLittleEndian(int offset, int length) {
        return ByteUtil.bytesToIntLittleEndian(sliceBytes(offset, length).getRaw());
    }

    /**
     * True when any bit of the mask is set, not all of them: mask 0x06 against byte 0x04 gives
     * true.
     */
    boolean hasBits(int index, int mask) {
        return (byteAt(index) & mask) != 0;
    }

    @Override
    public CliqAsicAcknowledgementCode getAcknowledgementCode() {
        return super.getAcknowledgementCode();
    }

    /**
     * US-ASCII decoding replaces bytes above 0x7F with the replacement character rather than
     * failing.
     */
    String readAscii(int offset, int length) {
        byte[] bytes = sliceBytes(offset, length).getRaw();
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    int unsignedByteAt(int index) {
        return ByteUtil.byteToInt(byteAt(index));
    }
}
