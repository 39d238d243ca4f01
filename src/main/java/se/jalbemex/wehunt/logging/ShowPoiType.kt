/*
 * Overrides both on and poiType from SwitchEvent, so equality compares the flag and PoIType
 * together.
 */
package se.jalbemex.wehunt.logging

import se.jalbemex.wehunt.datahandling.pois.PoIType

data class ShowPoiType(override val on: Boolean,
                       override val poiType: PoIType) : SwitchEvent(null)
