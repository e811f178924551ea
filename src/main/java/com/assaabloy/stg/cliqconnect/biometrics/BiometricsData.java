/*
 * Wraps a byte array that is copied both on the way in and on the way out, so callers cannot
 * change the stored bytes. Strings convert through US-ASCII. Equality and hashing use the array
 * contents, and toString never shows them.
 */
package com.assaabloy.stg.cliqconnect.biometrics;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BiometricsData {

    private final byte[] bytes;



    public BiometricsData(byte[] bytes) {
        // A null array throws NullPointerException when bytes.length is read.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public BiometricsData(String string) {
        this.bytes = stringToBytes(string);
    }



    public String getString() {
        return bytesToString(bytes);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }



    private static byte[] stringToBytes(String string) {
        // Characters outside US-ASCII are replaced by '?', so such a string does not round-trip
        // through getString.
        return string.getBytes(StandardCharsets.US_ASCII);
    }

    private static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BiometricsData that = (BiometricsData) o;

        // EqualsBuilder compares arrays element by element, not by reference.
        return new EqualsBuilder()
                .append(bytes, that.bytes)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(bytes)
                .toHashCode();
    }

    @Override
    public String toString() {
        // A fixed text keeps the contents out of logs; the manager's debug line prints this value.
        return "[hidden]";
    }

}
