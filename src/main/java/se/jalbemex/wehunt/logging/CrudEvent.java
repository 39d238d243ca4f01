/*
 * Pairs an object type with a CRUD action for the event logger. EventLoggerManager.logCrudEvent
 * names the tracked event from the two descriptions and records both as properties.
 */
package se.jalbemex.wehunt.logging;

import org.jetbrains.annotations.NotNull;

/**
 * One create/read/update/delete of an object of the given type.
 */
public final class CrudEvent implements MixedPanelEvent {
    @NotNull
    private final HCObjectType objectType;
    @NotNull
    private final CrudAction action;

    public CrudEvent(@NotNull HCObjectType objectType, @NotNull CrudAction action) {
        this.objectType = objectType;
        this.action = action;
    }

    @NotNull
    public final HCObjectType getObjectType() {
        return objectType;
    }

    @NotNull
    public final CrudAction getAction() {
        return action;
    }

    @Override
    @NotNull
    public String getType() {
        // Every CRUD event shares this type, which the logger writes as the "type" property.
        return "crudEvent";
    }
}
