/*
 * Returns obj if non-null, otherwise defaultObj, throwing NullPointerException when both are null.
 */
package se.jalbemex.wehunt.map.components;

import java.util.Objects;

public final class ObjectDefaults {
  public static <T> T firstNonNull(T obj, T defaultObj) {
    return obj!=null ? obj : Objects.requireNonNull(defaultObj, "defaultObj");
  }
}
