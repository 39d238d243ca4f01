/*
 * Overrides SwitchEvent's on with a constructor flag, so copies and equality follow that flag.
 */
package se.jalbemex.wehunt.logging

data class ShowLabels(override val on: Boolean) : SwitchEvent(null)
