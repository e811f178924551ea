/*
 * OkHttp interceptor that copies each outgoing request with the User-Agent given at construction,
 * then passes the copy down the chain.
 */
package com.assaabloy.cliq.sdk.core.backend;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header on every request.
 */
public class UserAgentHeaderInterceptor implements Interceptor {
    private final String userAgent;

    public UserAgentHeaderInterceptor(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request rather than adding a second one.
        final Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
