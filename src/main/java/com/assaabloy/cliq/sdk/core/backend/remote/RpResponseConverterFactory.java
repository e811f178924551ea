/*
 * Supplies Retrofit converters for the remote service in US-ASCII. Request bodies are encoded as
 * plain text, and only responses declared as RpResponse are parsed by RpResponseBodyConverter.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.backend.CliqConverterFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

class RpResponseConverterFactory extends CliqConverterFactory {

    private static final Charset charset = StandardCharsets.US_ASCII;

    @Override
    public Converter<?, RequestBody> requestBodyConverter(
            Type type,
            Annotation[] annotations,
            Annotation[] methodAnnotations,
            Retrofit retrofit) {

        return new StringRequestBodyConverter(charset);
    }

    @Override
    public Converter<ResponseBody, RpResponse> responseBodyConverter(
            Type type,
            Annotation[] annotations,
            Retrofit retrofit) {

        if (RpResponse.class.equals(type)) {
            return new RpResponseBodyConverter(charset);
        }

        // Returning null tells Retrofit to try the next registered factory, such as the Gson one
        // that RpConnection adds for discovery responses.
        return null;
    }
}
