/*
 * Reads the battery level from a diagnostics response; a parser is offered only for EXECUTED
 * responses.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.Percentage;

public final class ReqDiagParser {
    private final CliqAsicResponse response;

    private ReqDiagParser(CliqAsicResponse response) {
        this.response = response;
    }

    public static ReqDiagParser create(CliqAsicResponse response) {
        ReqDiagParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new ReqDiagParser(response);
        }
        return parser;
    }

    public Percentage getBatteryLevel() {
        // Reads the unsigned byte at 14 and maps it through the same table used for the status
        // response's battery byte.
        int condensedPercentage = response.unsignedByteAt(14);
        return PercentageLookup.lookup(condensedPercentage);
    }


}
