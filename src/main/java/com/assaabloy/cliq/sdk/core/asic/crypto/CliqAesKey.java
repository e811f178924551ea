/*
 * Wraps a 16-byte AES key, rejecting any other length at construction. Keys compare by their
 * bytes, and toString keeps the bytes out of its output.
 */
package com.assaabloy.cliq.sdk.core.asic.crypto;

import com.assaabloy.stg.android.util.ImmutableByteArray;

import java.io.Serializable;

/**
 * A 16 byte AES key.
 */
public final class CliqAesKey implements Serializable {
    private static final long serialVersionUID = -3713499690671944250L;

    private final ImmutableByteArray keyBytes;

    /**
     * @param keyBytes 16 bytes for the AES-key.
     */
    public CliqAesKey(final ImmutableByteArray keyBytes) {
        if (keyBytes.length() != 16) {
            throw new IllegalArgumentException("AES key should be 16 bytes long!");
        }
        this.keyBytes = keyBytes;
    }

    /**
     * Turns the length check into a null return instead of an exception, so callers must test the
     * result for null.
     */
    public static CliqAesKey fromBytes(final byte[] bytes) {
        try {
            return new CliqAesKey(new ImmutableByteArray(bytes));
        } catch (final IllegalArgumentException e) {
            // Incorrect length
            return null;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || CliqAesKey.class != o.getClass()) return false;
        final CliqAesKey other = (CliqAesKey) o;
        return this.keyBytes.equals(other.keyBytes);
    }

    @Override
    public int hashCode() {
        return this.keyBytes.hashCode();
    }

    /**
     * CliqAesEncryptor uses these bytes to build its cipher key parameter.
     */
    public byte[] toBytes() {
        return this.keyBytes.getRaw();
    }

    @Override
    public String toString() {
        // Masks the key so that logging or concatenating a key never prints its bytes.
        return "CliqAesKey{bytes=[hidden]}";
    }
}
