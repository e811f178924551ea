/*
 * Runs UserAgentHeaderInterceptor inside a real OkHttpClient; a second interceptor after it
 * records the outgoing request and returns an empty 204 itself, so no network is used.
 */
package com.assaabloy.cliq.sdk.core.backend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every request leaves with the given User-Agent, replacing any earlier one.
 */
public class UserAgentHeaderInterceptorTest {

    @Test
    public void setsUserAgent() throws Exception {
        AtomicReference<Request> sent = new AtomicReference<>();
        // Application interceptors run in the order they were added, so the recording one sees the
        // request after the User-Agent interceptor has rewritten it.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new UserAgentHeaderInterceptor("CliqApp/1.0"))
                .addInterceptor(chain -> {
                    sent.set(chain.request());
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(204).message("No Content").body(ResponseBody.create("", null)).build();
                })
                .build();

        // The request already carries a different User-Agent, which shows the interceptor
        // replacing a header rather than only filling a gap.
        client.newCall(new Request.Builder().url("http://localhost/").header("User-Agent", "other").build())
                .execute().close();

        assertEquals("CliqApp/1.0", sent.get().header("User-Agent"));
        // A single value proves the header was replaced, not added next to the old one.
        assertEquals(1, sent.get().headers("User-Agent").size());
    }
}
