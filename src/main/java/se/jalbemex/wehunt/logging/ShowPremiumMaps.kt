/*
 * Carries one Boolean as SwitchEvent's on and passes null to the superclass constructor.
 */
package se.jalbemex.wehunt.logging

data class ShowPremiumMaps(override val on: Boolean) : SwitchEvent(null)
