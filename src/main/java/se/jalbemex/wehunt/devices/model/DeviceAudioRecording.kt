package se.jalbemex.wehunt.devices.model

import java.util.Date

/**
 * A sound recording made by a device, as the recordings list shows it: its id, the recording's
 * status (INITIALIZING, RECORDING_STARTED, RECORDING_FINISHED, RECORDING_AVAILABLE or one of the
 * failure statuses) and when that status last changed.
 */
data class DeviceAudioRecording(
    val entityId: String?,
    val status: String?,
    val statusUpdatedAt: Date?
) {
    /** Only an available recording can be played. */
    val isAvailable: Boolean
        get() = status == STATUS_AVAILABLE

    val isFailed: Boolean
        get() = status in FAILED_STATUSES

    companion object {
        const val STATUS_AVAILABLE = "RECORDING_AVAILABLE"
        private val FAILED_STATUSES = setOf("RECORDING_UNAVAILABLE", "INITIALIZATION_FAILED",
            "RECORDING_UPLOAD_FAILED", "RECORDING_FAILED")
    }
}
