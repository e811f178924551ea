/*
 * Interprets a PIN check response from its acknowledgement code and the tries counter at position
 * 0. EXECUTED means success; AUTH_ERR with tries left means a wrong PIN, while AUTH_ERR with zero
 * tries counts as disabled, the same as PIN_DISABLED, so a wrong PIN and a disabled PIN never
 * overlap.
 */
package com.assaabloy.cliq.sdk.core.asic;

public final class AuthPinParser {
    private final CliqAsicResponse response;

    private AuthPinParser(CliqAsicResponse response) {
        this.response = response;
    }

    public static AuthPinParser create(CliqAsicResponse response) {
        return new AuthPinParser(response);
    }

    public int getNumTriesLeft() {
        return response.unsignedByteAt(0);
    }

    public boolean isResponseOk() {
        return response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.EXECUTED;
    }

    public boolean isResponsePinDisabled() {
        return (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.PIN_DISABLED) ||
               (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.AUTH_ERR && getNumTriesLeft() == 0);
    }

    public boolean isResponseWrongPin() {
        return response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.AUTH_ERR && getNumTriesLeft() != 0;
    }
}
