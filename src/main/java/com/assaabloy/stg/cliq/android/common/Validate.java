package com.assaabloy.stg.cliq.android.common;

/**
 * Assists in validating arguments of methods and constructors.
 *
 * <h3>Using Validate</h3>
 * <pre>
 *      // Validates an argument and throws a NullPointerException with a custom exception message if the argument is null
 *      Validate.notNull(parameter, "Parameter cannot be null");
 *
 *      // Validates an argument and throws a NullPointerException or IllegalArgumentException if the argument is null or empty
 *      Validate.notEmpty(parameter);
 *
 *      // Validates an expression and throws an IllegalArgumentException with a default exception message if the expression is false
 *      Validate.isTrue(parameter.startsWith("0x"));
 * </pre>
 */
public class Validate {

  /**
   * Static helper only; the private constructor stops instances.
   */
  private Validate() {
  }

  /**
   * Validates that the argument isn't null.
   *
   * @param <T> The type of the object to check.
   * @param object The object to check.
   * @param message Message to be used for a NullPointerException, if thrown.
   *
   * @return The validated object, never null.
   *
   * @throws NullPointerException If the object is null.
   */
  public static <T> T notNull(final T object, final String message) {
    // Returns the argument so a check can sit inline, as in a constructor chain passing
    // Validate.notNull(bytes) straight on.
    if (object == null) {
      throw new NullPointerException(message);
    }

    return object;
  }

  /**
   * Validates that the argument isn't null.
   *
   * <pre>Validate.notNull(parameter);</pre>
   *
   * <p>The message of the exception is "The validated object is null".</p>
   *
   * @param <T> The type of the object to check.
   * @param object The object to check.
   *
   * @return The validated object, never null.
   *
   * @throws NullPointerException If the object is null.
   */
  public static <T> T notNull(final T object) {
    // Same check with a fixed default message.
    return notNull(object, "The validated object is null");
  }

  /**
   * Validates that the argument expression is {@code true}.
   *
   * <pre>Validate.isTrue(expArg, "Message");</pre>
   *
   * @param expression The boolean expression to check.
   * @param message The exception message if invalid.
   *
   * @throws IllegalArgumentException If expression is false.
   */
  public static void isTrue(final boolean expression, final String message) {
    // A false expression always throws, so callers fold any condition into one boolean. The
    // message is built by the caller before this call, even when the check passes.
    if (!expression) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Validates that the argument expression is {@code true}.
   *
   * <pre>Validate.isTrue(expArg);</pre>
   *
   * <p>The message of the exception is "The validated expression is false".</p>
   *
   * @param expression The boolean expression to check.
   *
   * @throws IllegalArgumentException If expression is false.
   */
  public static void isTrue(final boolean expression) {
    isTrue(expression, "The validated expression is false");
  }

  /**
   * Validates that the character sequence isn't null or empty.
   *
   * <pre>Validate.notEmpty(parameter);</pre>
   *
   * @param <T> The type of the character sequence to check.
   * @param sequence The character sequence to check.
   *
   * @return The validated character sequence, never null.
   *
   * @throws NullPointerException If the sequence is null.
   * @throws IllegalArgumentException If the character sequence is empty.
   */
  public static <T extends CharSequence> T notEmpty(final T sequence) {
    // Null is tested first so length() is never called on null. Null gives NullPointerException
    // and empty gives IllegalArgumentException, so callers can tell the two cases apart.
    if (sequence == null) {
      throw new NullPointerException("The validated character sequence is empty");
    }

    if (sequence.length() == 0) {
      throw new IllegalArgumentException("The validated character sequence is empty");
    }

    // Returns the same reference with its static type kept, so it can be used inline.
    return sequence;
  }
}
