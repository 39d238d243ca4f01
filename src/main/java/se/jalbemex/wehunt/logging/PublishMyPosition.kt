/*
 * Overrides SwitchEvent's on flag with a constructor value and passes null upward.
 */
package se.jalbemex.wehunt.logging

data class PublishMyPosition(override val on: Boolean) : SwitchEvent(null)
