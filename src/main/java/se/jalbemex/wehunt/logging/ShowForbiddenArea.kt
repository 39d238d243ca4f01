/*
 * Overrides the inherited on flag with the given Boolean and passes null upward.
 */
package se.jalbemex.wehunt.logging

data class ShowForbiddenArea(override val on: Boolean) : SwitchEvent(null)
