/*
 * Handles the result of a report-frequency request by retrying failures on the main thread every 5
 * seconds. Success goes to onReportFrequencyUpdated, and the final failure goes to
 * onRequestFailed.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.os.Handler
import android.os.Looper
import com.briririx.connect.errorhandling.Error
import com.briririx.connect.utils.network.NetworkRequestHandler

class ReportFrequencyRequestDelegate(
    val attempt: Int,
    val fragment: DeviceInfoFragment,
    val frequency: String
) : NetworkRequestHandler.NetworkRequestHandlerDelegate {
    override fun doOnProgressUpdate(task: NetworkRequestHandler?, vararg progress: Float?) {}

    override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
        if (e != null) {
            // Attempts 0 through 9 schedule a retry with attempt+1; a failure on attempt 10 gives
            // up, so starting at 0 allows up to 10 retries.
            if (attempt < 10) {
                Handler(Looper.getMainLooper()).postDelayed({
                    retryReportFrequency(fragment, frequency, attempt)
                }, 5000)
            }
            else {
                fragment.onRequestFailed()
            }
            return
        }
        fragment.onReportFrequencyUpdated(task)
    }

    companion object {
        private fun retryReportFrequency(thisFragment: DeviceInfoFragment, frequency: String, attempt: Int) {
            val retryAttempt = attempt + 1
            try {
                thisFragment.setReportFrequency(frequency, retryAttempt)
            }
            catch (e: Exception) {
                thisFragment.onRequestFailed()
            }
        }
    }
}
