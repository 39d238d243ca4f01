/*
 * Holds a map type string, keeps SwitchEvent's own on value, and passes null upward.
 */
package se.jalbemex.wehunt.logging

data class PremiumMap(val mapType: String) : SwitchEvent(null)
