/*
 * Handles the reply to a device-config request and copies the reporting interval into the
 * DeviceInfoFragment. It walks each config entry, keeps those with no actionId or an actionId
 * matching the device brand, reads "interval", shows it as formatted text and hides the spinner.
 * If the request failed, nothing changes.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.view.View
import com.briririx.connect.errorhandling.Error
import com.briririx.connect.utils.network.NetworkRequestHandler
import org.json.JSONException
import se.jalbemex.wehunt.devices.GetDeviceConfigsHandler
import se.jalbemex.wehunt.devices.Utils
import se.jalbemex.wehunt.devices.model.GPSDevice
import se.jalbemex.wehunt.utils.FormattingHelper

class DeviceConfigsRequestDelegate(
    val device: GPSDevice,
    val fragment: DeviceInfoFragment,
) : NetworkRequestHandler.NetworkRequestHandlerDelegate {
    override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {}

    override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
        if (e == null) {
            val response = (task as GetDeviceConfigsHandler).getJsonObject()
            val configs = response.length()
            // When several configs match, each one overwrites reportFrequency, so the last
            // matching entry wins.
            for (i in 0 ..< configs) {
                try {
                    val config = response.getJSONObject(i)
                    // Configs without an actionId apply regardless of the device brand
                    if (!config.has("actionId") || config.getString("actionId") == Utils.getActionId(device.brand)) {
                        val values = config.getJSONObject("values")
                        // An empty "values" object, e.g. {}, makes the code read the interval from
                        // "updatedValues" instead, e.g. {"interval": 60} sets 60.
                        if (values.length() == 0) {
                            val values = config.getJSONObject("updatedValues")
                            fragment.reportFrequency = values.getInt("interval")
                        }
                        else {
                            fragment.reportFrequency = values.getInt("interval")
                        }
                        val textView = fragment.frequencyText
                        textView?.text = FormattingHelper.getTimeFromSecondsTrail(fragment.reportFrequency)
                        val spinner = fragment.reportSpinner
                        spinner?.visibility = View.GONE
                    }
                } catch (e: JSONException) {
                    // A malformed entry leaves reportFrequency as it was and copies it into
                    // pendingFrequency; the loop then moves on to the next entry.
                    fragment.pendingFrequency = fragment.reportFrequency
                }
            }
        }
    }

}
