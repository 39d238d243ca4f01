/*
 * SwitchEvent is a sealed family of map-panel toggle events that all log under the type
 * "switchEvent". Subclasses may override the nullable on flag and poiType, and description maps
 * each subclass to a fixed key string. The when has no else branch, so every new subclass must get
 * its own branch there or the file stops compiling.
 */
package se.jalbemex.wehunt.logging

import se.jalbemex.wehunt.datahandling.pois.PoIType

sealed class SwitchEvent : MixedPanelEvent {
    override fun getType(): String = "switchEvent"
    /**
     * Defaults to null, so a subclass that does not override it reports no on/off state.
     */
    open val on: Boolean? = null
    open val poiType: PoIType? = null

    /**
     * The only value a Nothing? parameter can take is null, so subclasses call this as
     * super(null); the value is never read.
     */
    constructor(@Suppress("UNUSED_PARAMETER") marker: Nothing?)

    val description: String
        get() = when (this) {
            is PublishMyPosition -> "publishMyPosition"
            is DistanceCircles -> "distanceCircles"
            is ShowUnSafeDirection -> "unSafeDirection"
            is ShowGPSIndicator -> "GPSIndicator"
            is RangeFinder -> "rangeFinder"
            is ScentCone -> "scentCone"
            is Compass -> "compass"
            is ShowForbiddenArea -> "showForbiddenArea"
            is ShowDrives -> "showDrives"
            is ShowLabels -> "showLabels"
            is BackgroundOpacity -> "backgroundOpacity"
            is ShowUserTrail -> "showUserTrail"
            is ShowTrails -> "showTrails"
            is ShowPoiType -> "showPoiType"
            is ShowMapPins -> "showMapPins"
            is ShowTerrainMaps -> "showTerrainMaps"
            is ShowPremiumMaps -> "showPremiumMaps"
            is ShowPropertyBorders -> "showPropertyBorders"
            is BaseMap -> "baseMap"
            is PremiumMap -> "premiumMap"
        }
}
