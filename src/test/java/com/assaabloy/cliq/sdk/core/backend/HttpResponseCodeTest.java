/*
 * Checks HttpResponseCode.parseCode on numeric HTTP statuses and parseFromThrowable on network
 * exceptions.
 */
package com.assaabloy.cliq.sdk.core.backend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/**
 * HTTP statuses and transport failures map to the codes the error dialogs switch on.
 */
public class HttpResponseCodeTest {

    @Test
    public void parsesHttpStatus() {
        assertEquals(HttpResponseCode.OK, HttpResponseCode.parseCode(200));
        assertEquals(HttpResponseCode.CREATED, HttpResponseCode.parseCode(201));
        assertEquals(HttpResponseCode.NO_CONTENT, HttpResponseCode.parseCode(204));
        assertEquals(HttpResponseCode.NOT_FOUND, HttpResponseCode.parseCode(404));
        assertEquals(HttpResponseCode.REQUEST_TIMEOUT, HttpResponseCode.parseCode(408));
        // Status 500 maps to a constant whose code is 500; which constant it is does not matter
        // here.
        assertEquals(500, HttpResponseCode.parseCode(500).getCode());
        // A status with no matching constant, such as 418, falls back to UNKNOWN.
        assertEquals(HttpResponseCode.UNKNOWN, HttpResponseCode.parseCode(418));
        // Every constant must round-trip through its own code, so no two constants may share a
        // code, UNKNOWN included.
        for (HttpResponseCode code : HttpResponseCode.values()) {
            assertEquals(code, HttpResponseCode.parseCode(code.getCode()));
        }
    }

    @Test
    public void parsesThrowableKind() {
        assertEquals(HttpResponseCode.UNKNOWN_HOST,
                HttpResponseCode.parseFromThrowable(new UnknownHostException("host")));
        assertEquals(HttpResponseCode.SSL_HANDSHAKE,
                HttpResponseCode.parseFromThrowable(new SSLHandshakeException("handshake")));
        assertEquals(HttpResponseCode.SOCKET_TIMEOUT,
                HttpResponseCode.parseFromThrowable(new SocketTimeoutException("timeout")));
        // A timeout carried only as the cause of another IOException is still found, so the cause
        // chain is read and not just the outer type.
        assertEquals(HttpResponseCode.SOCKET_TIMEOUT,
                HttpResponseCode.parseFromThrowable(new IOException(new SocketTimeoutException())));
        // An IOException with no recognised type or cause gives UNKNOWN.
        assertEquals(HttpResponseCode.UNKNOWN, HttpResponseCode.parseFromThrowable(new IOException("other")));
    }
}
