/*
 * Overrides the inherited on value with a constructor flag and hands null upward.
 */
package se.jalbemex.wehunt.logging

data class ShowPropertyBorders(override val on: Boolean) : SwitchEvent(null)
