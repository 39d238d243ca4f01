/*
 * Matches GPS details to one device by IMEI; two null IMEIs, or a null device with null details,
 * also count as a match.
 */
package se.jalbemex.wehunt.map.dogpanel

import se.jalbemex.wehunt.devices.model.GPSDetails
import se.jalbemex.wehunt.devices.model.GPSDevice

internal class BottomSheetLayoutDeviceMatcher(private val device: GPSDevice?) : (GPSDetails?) -> Boolean {
    override fun invoke(details: GPSDetails?): Boolean {
        return device?.imei == details?.imei
    }
}
