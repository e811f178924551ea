/*
 * Reads the marking text from a read-marking response; a parser is offered only when the response
 * was acknowledged as EXECUTED.
 */
package com.assaabloy.cliq.sdk.core.asic;

public final class ReadMarkingParser {
    private final CliqAsicResponse response;

    private ReadMarkingParser(CliqAsicResponse response) {
        this.response = response;
    }

    /**
     * Returns null for any other acknowledgement, so callers must check the result before using
     * it.
     */
    public static ReadMarkingParser create(CliqAsicResponse response) {
        ReadMarkingParser parser = null;
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED) {
            parser = new ReadMarkingParser(response);
        }
        return parser;
    }

    public String getMarking() {
        // Takes the first ten payload bytes as ASCII and trims surrounding whitespace padding.
        return response.readAscii(0, 10).trim();
    }

}
