/*
 * Event contract whose only requirement is a non-null type string.
 */
package se.jalbemex.wehunt.logging;

import org.jetbrains.annotations.NotNull;

public interface MixedPanelEvent {
    @NotNull
    String getType();
}
