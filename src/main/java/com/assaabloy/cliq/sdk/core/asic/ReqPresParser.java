/*
 * Decodes a presence response into the key's identity and an optional random value by reading
 * fixed payload offsets: 0 protocol version, 1-15 MKS name, 16 function code, 17-18 sequence
 * number, 19-20 status flags and 26-33 random value. create returns a parser only for EXECUTED
 * responses.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public final class ReqPresParser {
    private final Logger logger = new Logger(this, "ReqPresParser");

    private final CliqAsicResponse response;

    private ReqPresParser(CliqAsicResponse response) {
        this.response = response;
    }

    private int getProtocolVersion() {
        return response.unsignedByteAt(0);
    }

    private CliqFunctionCode getFunctionCode() {
        return CliqFunctionCode.fromByte(response.byteAt(16));
    }

    private int getSequenceNumber() {
        return response.readIntLittleEndian(17, 2);
    }

    public static ReqPresParser create(CliqAsicResponse response) {
        ReqPresParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new ReqPresParser(response);
        }
        return parser;
    }

    private PaddedMksName getMksName() {
        String rawMksName = response.readAscii(1, 15);
        return PaddedMksName.fromString(rawMksName);
    }

    private int getStatusFlags() {
        return response.readIntLittleEndian(19, 2);
    }

    public CliqIdentity getCliqIdentity() {
        CliqIdentity identity = null;
        // Logs and returns null when any reader or the CliqIdentity constructor throws
        // IllegalArgumentException.
        try {
            // The protocol version takes the first argument position, which ReadStatusParser fills
            // with its key version byte.
            identity = new CliqIdentity(
                    getProtocolVersion(),
                    getMksName(),
                    getFunctionCode(),
                    getSequenceNumber(),
                    getStatusFlags()
            );
        }
        catch (IllegalArgumentException e) {
            logger.warning("Unable to read CLIQ identity.", e);
        }
        return identity;
    }

    public ImmutableByteArray getRandomOne() {
        ImmutableByteArray randomOne;
        // Shorter responses carry no random number
        if (response.getDataAndMacLength() > 26) {
            // Takes eight bytes starting at offset 26. The length tested includes any MAC bytes,
            // and a length of exactly 26 still counts as too short and gives the empty array.
            randomOne = response.sliceBytes(26, 8);
        }
        else {
            randomOne = ImmutableByteArray.EMPTY;
        }
        return randomOne;
    }
}
