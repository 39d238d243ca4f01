/*
 * Copies an array into a new ArrayList, failing with NullPointerException on the first null
 * element, then returns it wrapped unmodifiable; an empty array yields an empty list.
 */
package se.jalbemex.wehunt.datahandling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ListBuilder {

  public static List toUnmodifiableList(Object[] objects) {
    List list = new ArrayList(objects.length);
    for (Object object : objects) {
      list.add(Objects.requireNonNull(object));
    }
    return Collections.unmodifiableList(list);
  }
}
