/*
 * Supplies SwitchEvent's on from one flag and passes null to the superclass.
 */
package se.jalbemex.wehunt.logging

data class ShowTrails(override val on: Boolean) : SwitchEvent(null)
