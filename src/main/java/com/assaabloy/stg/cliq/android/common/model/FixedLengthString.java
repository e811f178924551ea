/*
 * Wraps one String whose length in chars is checked once, at construction, against a length the
 * subclass supplies, and exposes it read-only as a CharSequence. The byte-array constructors
 * decode first, using US-ASCII unless a charset is given, and getBytes encodes back the same way.
 * Equality, hashing and ordering depend only on the wrapped text.
 */
package com.assaabloy.stg.cliq.android.common.model;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable string with a fixed length.
 */
abstract class FixedLengthString implements CharSequence, Serializable, Comparable<FixedLengthString> {

  private static final long serialVersionUID = 6193203515289464561L;

  private static final Charset DEFAULT_CHARSET = StandardCharsets.US_ASCII;

  private final String string;

  FixedLengthString(final int fixedLength, final byte[] bytes) {
    this(fixedLength, new String(Validate.notNull(bytes), DEFAULT_CHARSET));
  }

  FixedLengthString(final int fixedLength, final byte[] bytes, final Charset charset) {
    this(fixedLength, new String(Validate.notNull(bytes), charset));
  }

  /**
   * The length is checked after decoding and counts chars, so with a multi-byte charset the byte
   * count can differ. A 14-char value for length 15 fails with "The string length is 14 but should
   * be 15."
   */
  FixedLengthString(final int fixedLength, final String value) {
    Validate.isTrue(fixedLength > 0, "The length needs to be positive.");
    Validate.notNull(value);
    Validate.isTrue(value.length() == fixedLength,
        String.format(Locale.ROOT, "The string length is %d but should be %d.", value.length(), fixedLength));

    this.string = value;
  }

  public final byte[] getBytes() {
    return getBytes(DEFAULT_CHARSET);
  }

  public final byte[] getBytes(final Charset charset) {
    return string.getBytes(charset);
  }

  /**
   * The result is a plain String and may be shorter than the fixed length.
   */
  public final String trim() {
    return string.trim();
  }

  @Override
  public int length() {
    return string.length();
  }

  @Override
  public char charAt(int index) {
    return string.charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return string.subSequence(start, end);
  }

  @Override
  public final String toString() {
    return string;
  }

  /**
   * Orders by String.compareTo, that is, lexicographically by UTF-16 code unit.
   */
  @Override
  public final int compareTo(final FixedLengthString o) {
    return this.string.compareTo(o.string);
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    // The instanceof test lets instances of different subclasses with the same text compare equal,
    // and making the method final stops subclasses from breaking symmetry.
    if (!(o instanceof FixedLengthString)) {
      return false;
    }

    final FixedLengthString that = (FixedLengthString) o;
    return Objects.equals(this.string, that.string);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(string);
  }
}
