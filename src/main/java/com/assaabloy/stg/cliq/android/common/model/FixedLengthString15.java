/*
 * Fixes the wrapped string length at 15 chars: every constructor passes FIXED_LENGTH to the base
 * class, which rejects any other length, such as a 14-byte ASCII array.
 */
package com.assaabloy.stg.cliq.android.common.model;

import java.nio.charset.Charset;

public class FixedLengthString15 extends FixedLengthString {

  private static final int FIXED_LENGTH = 15;

  private static final long serialVersionUID = 995855611094160486L;

  public FixedLengthString15(final byte[] bytes) {
    super(FIXED_LENGTH, bytes);
  }

  public FixedLengthString15(final byte[] bytes, final Charset charset) {
    super(FIXED_LENGTH, bytes, charset);
  }

  public FixedLengthString15(final String value) {
    super(FIXED_LENGTH, value);
  }
}
