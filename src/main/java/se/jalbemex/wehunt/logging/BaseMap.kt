package se.jalbemex.wehunt.logging

/**
 * Leaves `on` to SwitchEvent; only mapType ("Hybrid", "Satellite", "Standard") is set per event.
 */
data class BaseMap(val mapType: String) : SwitchEvent(null)
