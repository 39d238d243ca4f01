/*
 * Supplies the inherited on flag from its constructor and passes null to SwitchEvent.
 */
package se.jalbemex.wehunt.logging

data class ShowMapPins(override val on: Boolean) : SwitchEvent(null)
