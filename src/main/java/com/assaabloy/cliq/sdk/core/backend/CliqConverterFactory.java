/*
 * Gives Retrofit string forms for three SDK types used as request parameters: padded MKS names,
 * trimmed MKS names, and function codes as the hex of their single byte. Any other type falls
 * through to the base factory.
 */
package com.assaabloy.cliq.sdk.core.backend;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.MksName;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;
import com.assaabloy.stg.android.util.ByteUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class CliqConverterFactory extends Converter.Factory {

    private static String functionCodeToHex(final CliqFunctionCode value) throws IOException {
        return ByteUtil.bytesToHexString(value.toByte());
    }

    @Override
    public Converter<?, String> stringConverter(final Type type, final Annotation[] annotations, final Retrofit retrofit) {
        if (type.equals(PaddedMksName.class)) {
            return (Converter<PaddedMksName, String>) PaddedMksName::toPaddedString;
        } else if (type.equals(MksName.class)) {
            return (Converter<MksName, String>) MksName::toTrimmedString;
        } else if (type.equals(CliqFunctionCode.class)) {
            return (Converter<CliqFunctionCode, String>) CliqConverterFactory::functionCodeToHex;
        }

        // The base Converter.Factory returns null here, which lets Retrofit try the next factory
        // or use its default toString conversion.
        return super.stringConverter(type, annotations, retrofit);
    }
}
