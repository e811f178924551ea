/*
 * Builds text from parts, inserting a fixed delimiter before each appended part once the builder
 * holds any text. Each append method first calls appendDelimiterIfNecessary and then writes the
 * part, returning this so calls chain. The CharSequence methods read the accumulated text.
 */
package com.assaabloy.stg.cliq.android.common.model;

import com.assaabloy.stg.cliq.android.common.Validate;

import java.io.Serializable;

/**
 * Fluent API to conveniently build delimited strings.
 */
public class DelimitedStringBuilder implements Serializable, Appendable, CharSequence {

  private static final long serialVersionUID = -8574660735232332928L;

  /**
   * The delimiter is kept as an immutable String taken at construction, so later changes to a
   * mutable CharSequence passed in have no effect.
   */
  private final String delimiter;
  private final StringBuilder stringBuilder;

  /**
   * Create instance of DelimitedStringBuilder, setting up supplied String object as delimiter for each future string part addition.
   */
  public DelimitedStringBuilder(final CharSequence delimiter) {
    Validate.notNull(delimiter);
    this.delimiter = delimiter.toString();
    this.stringBuilder = new StringBuilder();
  }

  @Override
  public DelimitedStringBuilder append(final char c) {
    // Example with delimiter ", ": append('a') then append("bc") yields "a, bc".
    appendDelimiterIfNecessary();
    stringBuilder.append(c);
    return this;
  }

  @Override
  public DelimitedStringBuilder append(final CharSequence csq) {
    appendDelimiterIfNecessary();
    stringBuilder.append(csq);
    return this;
  }

  @Override
  public DelimitedStringBuilder append(final CharSequence csq, final int start, final int end) {
    // The delimiter goes in before the range is written, even when start equals end.
    appendDelimiterIfNecessary();
    stringBuilder.append(csq, start, end);
    return this;
  }

  @Override
  public int length() {
    return stringBuilder.length();
  }

  @Override
  public char charAt(final int index) {
    return stringBuilder.charAt(index);
  }

  @Override
  public CharSequence subSequence(final int start, final int end) {
    return stringBuilder.subSequence(start, end);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    DelimitedStringBuilder that = (DelimitedStringBuilder) obj;
    // Two builders are equal only with the same delimiter and the same text; hashCode mixes both,
    // which keeps it consistent with equals.
    return delimiter.equals(that.delimiter) && stringBuilder.toString().equals(that.stringBuilder.toString());
  }

  @Override
  public int hashCode() {
    return 31 * delimiter.hashCode() + stringBuilder.toString().hashCode();
  }

  @Override
  public String toString() {
    return stringBuilder.toString();
  }

  private void appendDelimiterIfNecessary() {
    // The test looks at the current length, so an empty first part leaves the builder empty:
    // append("") then append("x") yields "x" with no leading delimiter.
    if (stringBuilder.length() > 0) {
      stringBuilder.append(delimiter);
    }
  }

  // Static inner class for tests.
  static final class CallFromTestsOnly {

    private CallFromTestsOnly() {
    }

    /**
     * Returns the stored String form of the delimiter, not the CharSequence passed in.
     */
    static String getDelimiter(final DelimitedStringBuilder builder) {
      return builder.delimiter;
    }
  }
}
