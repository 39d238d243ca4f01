/*
 * Supplies SwitchEvent's on from its constructor and hands null to the superclass.
 */
package se.jalbemex.wehunt.logging

data class ShowDrives(override val on: Boolean) : SwitchEvent(null)
