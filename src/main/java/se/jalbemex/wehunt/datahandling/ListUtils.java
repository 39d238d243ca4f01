package se.jalbemex.wehunt.datahandling;

import java.util.List;

/**
 * Utility class for {@code List} related logic.
 */
public final class ListUtils {

  /**
   * Returns an unmodifiable List containing the specified elements.
   */
  public static List unmodifiableListOf(
      Object e1, Object e2, Object e3, Object e4, Object e5) {
    // Throws NullPointerException if any of the five elements is null.
    return ListBuilder.toUnmodifiableList(new Object[] {e1, e2, e3, e4, e5});
  }
}
