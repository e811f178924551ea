/*
 * Encodes a String request body as bytes in a fixed charset and sends it as text/plain naming that
 * charset.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import java.nio.charset.Charset;

import okhttp3.RequestBody;

import retrofit2.Converter;

class StringRequestBodyConverter implements Converter<String, RequestBody> {

    private final Charset charset;

    StringRequestBodyConverter(final Charset charset) {
        this.charset = charset;
    }

    @Override
    public RequestBody convert(final String string) {
        // Characters the charset cannot represent are replaced by that charset's default
        // replacement bytes.
        final byte[] bytes = string.getBytes(charset);
        return new PlainTextRequestBody(bytes, charset.name());
    }
}
