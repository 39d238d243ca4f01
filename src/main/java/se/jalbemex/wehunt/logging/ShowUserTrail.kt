/*
 * Carries one Boolean as SwitchEvent's on and passes null to the SwitchEvent constructor.
 */
package se.jalbemex.wehunt.logging

data class ShowUserTrail (override val on: Boolean) : SwitchEvent(null)
