/*
 * Reads the firmware version from a version response; a parser is offered only when the response
 * was EXECUTED.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.Version;

public final class ReqVerParser {
    private final CliqAsicResponse response;

    private ReqVerParser(CliqAsicResponse response) {
        this.response = response;
    }

    public static ReqVerParser create(CliqAsicResponse response) {
        ReqVerParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new ReqVerParser(response);
        }
        return parser;
    }

    public Version getFirmwareVersion() {
        // Minor is byte 4 and major is byte 5, with a little-endian build number at 6-7: bytes 03
        // 02 10 00 give major 2, minor 3, build 16.
        int major = response.unsignedByteAt(5);
        int minor = response.unsignedByteAt(4);
        int build = response.readIntLittleEndian(6, 2);
        return new Version(major, minor, build);
    }

}
