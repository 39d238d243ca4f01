/*
 * Wraps a Boolean overriding SwitchEvent's on, with null given to its constructor.
 */
package se.jalbemex.wehunt.logging

data class ShowTerrainMaps(override val on: Boolean) : SwitchEvent(null)
