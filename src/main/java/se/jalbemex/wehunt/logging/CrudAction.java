/*
 * Four CRUD actions, each described by its constant's own name.
 */
package se.jalbemex.wehunt.logging;

import org.jetbrains.annotations.NotNull;

public enum CrudAction {
    Create,
    Read,
    Update,
    Delete;

    @NotNull
   public final String getDescription() {
      return this.name();
   }
}
