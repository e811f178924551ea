/*
 * Wraps a byte array as an OkHttp request body labelled text/plain with the given charset, so the
 * reported length, the media type and the written content all come from the same bytes.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

class PlainTextRequestBody extends RequestBody {

    private final byte[] bytes;
    private final String contentType;

    PlainTextRequestBody(final byte[] bytes, final String charsetName) {
        // Copied so that later changes to the caller's array cannot alter what is sent or make it
        // disagree with contentLength.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
        this.contentType = buildContentType(charsetName);
    }

    private static String buildContentType(final String charsetName) {
        return String.format("text/plain; charset=%s", charsetName);
    }

    @Override
    public long contentLength() {
        return bytes.length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        sink.write(bytes);
    }
}
