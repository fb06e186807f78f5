/*
 * Throws IllegalArgumentException, naming the parameter, when a required argument is null.
 */
package org.pelnolor;

final class Preconditions {
  static void checkNotNull(final Object object, final String parameter) {
    if (object == null) {
      throw new IllegalArgumentException("Parameter '" + parameter + "' must not be null!");
    }
  }
}
