/*
 * Carries one Boolean overriding SwitchEvent's on, and passes null to the superclass constructor.
 */
package se.jalbemex.wehunt.logging

data class ShowGPSIndicator(override val on: Boolean) : SwitchEvent(null)
