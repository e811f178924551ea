/*
 * Holds one programming-session reply from the remote service: the session id, the commands to run
 * and an optional key, plus an HTTP response code that is set after parsing. A second constructor
 * builds an empty reply that carries only a response code.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model for communication (a successful programming session response) from the remote
 * server
 */
public class RpResponse {
    /**
     * Stays UNKNOWN until the response callback stores the real status through
     * setHttpResponseCode, after the body has been converted.
     */
    private HttpResponseCode httpResponseCode = HttpResponseCode.UNKNOWN;

    private final String sessionId;
    private final List<CliqAsicCommand> cliqCommands;
    private final CliqAesKey kConnect;

    protected RpResponse(final String sessionId,
                      final List<CliqAsicCommand> cliqCommands,
                      final CliqAesKey kConnect) {
        this.sessionId = sessionId;
        // Copied, so the caller's list cannot change this reply; getCliqCommands hands out only a
        // read-only view.
        this.cliqCommands = new ArrayList<>(cliqCommands);
        this.kConnect = kConnect;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals an RpResponse. kConnect is
        // left out of both equals and hashCode, which keeps the two consistent.
        if (o == null || RpResponse.class != o.getClass()) return false;

        RpResponse that = (RpResponse)o;

        return this.httpResponseCode == that.httpResponseCode
                && this.sessionId.equals(that.sessionId)
                && this.cliqCommands.equals(that.cliqCommands);
    }

    public List<CliqAsicCommand> getCliqCommands() {
        return Collections.unmodifiableList(cliqCommands);
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    public CliqAesKey getKConnect() {
        return kConnect;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        int result = httpResponseCode.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + cliqCommands.hashCode();
        return result;
    }

    protected void setHttpResponseCode(final HttpResponseCode httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    @Override
    public String toString() {
        return "RpResponse{"
                + "httpResponseCode=" + httpResponseCode
                + ", sessionId='" + sessionId + '\''
                + ", cliqCommands=" + cliqCommands
                + ", kConnect=" + kConnect
                + '}';
    }

    protected RpResponse(HttpResponseCode httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
        this.sessionId = "";
        this.cliqCommands = new ArrayList<>();
        // An empty session id and no key. The response callback uses this form when a 2xx reply
        // arrives without a body.
        this.kConnect = null;
    }
}
