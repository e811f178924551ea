/*
 * Converts a PIN to stored text by writing each digit's decimal form in order, and converts it
 * back by parsing exactly six characters into one byte each.
 */
package com.assaabloy.stg.cliqconnect.biometrics.pin;

import com.assaabloy.cliq.sdk.core.model.PinCode;
import com.assaabloy.stg.cliqconnect.biometrics.BiometricsData;

/**
 * Class providing the functionality to convert between PIN code and biometrics data.
 */
final class PinCodeBiometricsDataConverter {

    private PinCodeBiometricsDataConverter() {
    }

    /* default */
    static BiometricsData toBiometricsData(final PinCode pinCode) {
        int[] intArray = pinCode.getDigits();
        StringBuilder sb = new StringBuilder();
        for (int i : intArray) {
            sb.append(i);
        }
        return new BiometricsData(sb.toString());
    }

    /* default */
    static PinCode toPinCode(final BiometricsData biometricsData) {
        char[] charArray = biometricsData.getString().toCharArray();
        // Only six-character text is accepted: "123456" passes, while "12345" throws
        // IllegalStateException.
        if (charArray.length != 6) {
            throw new IllegalStateException("Biometrics data is not properly formatted!");
        }

        final byte[] bytes = new byte[6];
        for (int i = 0; i < 6; ++i) {
            // Byte.parseByte throws NumberFormatException for a character that is not a digit,
            // such as '-'.
            bytes[i] = Byte.parseByte(String.valueOf(charArray[i]));
        }
        return PinCode.fromBytes(bytes);
    }
}
