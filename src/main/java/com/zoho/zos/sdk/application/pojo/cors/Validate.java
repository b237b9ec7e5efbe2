/*
 * Static guards meant to be used inline, as in this.x = Validate.paramNotNull(x, "x"), because
 * each returns its checked argument. notNull is a plain alias of paramNotNull.
 */
package com.zoho.zos.sdk.application.pojo.cors;

/**
 * Argument checks for builders. Each returns its argument when it passes and throws
 * IllegalArgumentException, naming the parameter, when it does not.
 */
public final class Validate {

  private Validate() {}

  public static <T> T paramNotNull(T value, String name) {
    if (value == null) {
      throw new IllegalArgumentException(String.format("%s must not be null", name));
    }
    return value;
  }

  public static <T> T notNull(T value, String name) {
    return paramNotNull(value, name);
  }

  /**
   * Null, empty and whitespace-only strings all fail.
   */
  public static String paramNotBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(String.format("%s must not be blank", name));
    }
    return value;
  }

  /**
   * Zero fails as well as negatives; isPositive(0, "width") throws with the message "width must be
   * positive, was 0".
   */
  public static int isPositive(int value, String name) {
    if (value <= 0) {
      throw new IllegalArgumentException(String.format("%s must be positive, was %d", name, value));
    }
    return value;
  }
}
