/*
 * Parses an authentication response: create yields null unless the acknowledgement is EXECUTED, so
 * any parser it returns reads its sixteen-byte code from an executed response.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.stg.android.util.ImmutableByteArray;

public final class AuthParser {
    private final CliqAsicResponse response;

    private AuthParser(CliqAsicResponse response) {
        this.response = response;
    }

    public static AuthParser create(CliqAsicResponse response) {
        if (response.getAcknowledgementCode() != CliqAsicAcknowledgementCode.EXECUTED) {
            return null;
        }
        return new AuthParser(response);
    }

    public ImmutableByteArray getAuthenticationCodeTwo() {
        return response.sliceBytes(0, 16);
    }
}
