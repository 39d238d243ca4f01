/*
 * Shows one audio recording in a single-row RecyclerView with play/pause, select and new-recording
 * buttons. setRecording stores the recording and its selected flag, then rebinds the row, and bind
 * reads those fields to set text, enabled state and click handlers. Clicks go back to the adapter,
 * where the isPlaying flag drives the icon and a main-thread Handler loop. That loop rebinds the
 * row every 100 ms while playing. Call release when the adapter is done to stop the loop and free
 * the player.
 */
package se.jalbemex.wehunt.adapters

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import se.jalbemex.wehunt.R
import se.jalbemex.wehunt.devices.model.DeviceAudioRecording
import se.jalbemex.wehunt.utils.toAudioRecordingTime

import timber.log.Timber

/**
 * Simple single-item adapter for audio recording with play/pause functionality
 */
class AudioRecordingAdapter(
    private val context: Context?,
    private val onSelectAudioClick: () -> Unit,
    private val onNewRecordingClick: () -> Unit
) : RecyclerView.Adapter<AudioRecordingAdapter.AudioRecordingViewHolder>() {

    /**
     * Stays null until setRecording is called; bind then shows the "no recording" text and
     * disables play/pause.
     */
    private var recording: DeviceAudioRecording? = null
    /**
     * Only an exact true picks the selected layout in bind; null and false both take the other
     * branch.
     */
    private var recordingSelected: Boolean? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is the only playback state the UI reads: updatePlayPauseIcon and the progress runnable
     * both check it.
     */
    private var isPlaying = false
    /**
     * Written by the progress runnable on each tick and reset to 0 by stopPlayback.
     */
    private var playbackPosition = 0
    private var progressUpdater: Runnable? = null
    /**
     * Bound to the main looper, so progress ticks and the notifyDataSetChanged calls they make run
     * on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Replaces both fields together and rebinds the one row, so the text and select label follow
     * the new values at once.
     */
    fun setRecording(recording: DeviceAudioRecording?, recordingSelected: Boolean?) {
        this.recording = recording
        this.recordingSelected = recordingSelected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioRecordingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_audio_recording_simple, parent, false)
        return AudioRecordingViewHolder(view)
    }

    /**
     * position is ignored because there is only ever one row, bound from the adapter-level
     * recording.
     */
    override fun onBindViewHolder(holder: AudioRecordingViewHolder, position: Int) {
        holder.bind(recording)
    }

    override fun getItemCount() = 1 // Always show just one item

    inner class AudioRecordingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        val playPauseButton: MaterialCardView = itemView.findViewById(R.id.play_pause_button)
        val playPauseIcon: ImageView = itemView.findViewById(R.id.play_pause_icon)
        val recordingInfo: TextView = itemView.findViewById(R.id.recording_info)
        val selectButton: MaterialCardView = itemView.findViewById(R.id.select_button)
        val selectButtonText: TextView = itemView.findViewById(R.id.select_button_text)
        val newRecordingButton: MaterialCardView = itemView.findViewById(R.id.new_recording_button)

        /**
         * Every rebind, including each progress tick, reassigns the click listeners and texts.
         */
        fun bind(recording: DeviceAudioRecording?) {
            if (recording == null) {
                recordingInfo.text = context?.getString(R.string.no_audio_recording_available) ?: ""
                setPlayPauseEnabled(false)
                return
            }

            when {
                recording.isAvailable -> {
                    setPlayPauseEnabled(true)
                }
                recording.isFailed -> {
                    setPlayPauseEnabled(false)
                }
                else -> {
                    setPlayPauseEnabled(false)
                }
            }

            // Set up play/pause button (alpha is handled by setPlayPauseEnabled)
            playPauseButton.setOnClickListener {
                // Checks the recording captured at bind time, while togglePlayback then acts on
                // the adapter's current recording field.
                if (recording.isAvailable) {
                    this@AudioRecordingAdapter.togglePlayback()
                }
            }

            // Set up select button
            selectButton.setOnClickListener {
                onSelectAudioClick()
            }

            // When selected, the select button shows the "selected" label and the timestamp moves
            // to the info text; otherwise the timestamp sits on the select button and the info
            // text is cleared.
            if (this@AudioRecordingAdapter.recordingSelected == true) {
                selectButtonText.text =
                    this@AudioRecordingAdapter.context?.getString(R.string.recording_selected) ?: ""
                recordingInfo.text = recording.statusUpdatedAt?.toAudioRecordingTime() ?: ""
            } else {
                selectButtonText.text = recording.statusUpdatedAt?.toAudioRecordingTime() ?: ""
                recordingInfo.text = ""
            }

            // Rebinding after each toggle refreshes this icon from isPlaying.
            updatePlayPauseIcon()

            // Set up new recording button
            newRecordingButton.setOnClickListener {
                onNewRecordingClick()
            }
        }

        private fun setPlayPauseEnabled(enabled: Boolean) {
            playPauseButton.isEnabled = enabled
            // Change alpha to show visual disabled state
            playPauseButton.alpha = if (enabled) 1.0f else 0.5f
        }
        
        private fun updatePlayPauseIcon() {
            if (isPlaying) {
                playPauseIcon.setImageResource(android.R.drawable.ic_media_pause)
            } else {
                playPauseIcon.setImageResource(R.drawable.ic_play_pause)
            }
        }
    }
    
    /**
     * Toggle play/pause for the current recording
     */
    private fun togglePlayback() {
        // Decides from the isPlaying flag alone, not from the MediaPlayer's own state.
        if (isPlaying) {
            pausePlayback()
        } else {
            startPlayback()
        }
    }
    
    /**
     * Start playback of the current recording
     */
    private fun startPlayback() {
        // Does nothing when no recording is set.
        recording?.let { rec ->
            if (!rec.isAvailable) {
                Timber.w("Cannot play recording: not available")
                return
            }
            
            try {
                // Created lazily once and reused until release sets it back to null.
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer()
                }
                
                // No data source is set on the player; only the playback state is tracked
                isPlaying = true
                startProgressUpdates()
                notifyDataSetChanged()
                
                Timber.d("Started playback for recording: ${rec.entityId}")
            } catch (e: Exception) {
                Timber.e(e, "Error starting playback")
                isPlaying = false
                notifyDataSetChanged()
            }
        }
    }
    
    /**
     * Pause playback of current recording
     */
    private fun pausePlayback() {
        try {
            // isPlaying is cleared even when no player exists, because the safe call just skips
            // pause.
            mediaPlayer?.pause()
            isPlaying = false
            stopProgressUpdates()
            notifyDataSetChanged()
            
            Timber.d("Paused playback")
        } catch (e: Exception) {
            Timber.e(e, "Error pausing playback")
        }
    }
    
    /**
     * Stop playback completely
     */
    private fun stopPlayback() {
        try {
            // reset after stop returns the player to its idle state so the same instance can be
            // prepared again.
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            isPlaying = false
            playbackPosition = 0
            stopProgressUpdates()
            notifyDataSetChanged()
            
            Timber.d("Stopped playback")
        } catch (e: Exception) {
            Timber.e(e, "Error stopping playback")
        }
    }
    
    /**
     * Start updating playback progress
     */
    private fun startProgressUpdates() {
        progressUpdater = object : Runnable {
            override fun run() {
                // Once isPlaying is false or the player is null, the runnable does not repost, so
                // the loop ends even without removeCallbacks.
                if (isPlaying && mediaPlayer != null) {
                    try {
                        // MediaPlayer reports currentPosition in milliseconds.
                        playbackPosition = mediaPlayer?.currentPosition ?: 0
                        
                        // Update UI on main thread
                        notifyDataSetChanged()
                        
                        // Schedule next update
                        handler.postDelayed(this, 100) // Update every 100ms
                    } catch (e: Exception) {
                        // After an exception the repost is skipped, which ends the update loop.
                        Timber.e(e, "Error updating progress")
                    }
                }
            }
        }
        // The first tick runs on a later main-loop pass, not inside this call.
        handler.post(progressUpdater!!)
    }
    
    /**
     * Stop updating playback progress
     */
    private fun stopProgressUpdates() {
        // Removes only pending posts of the latest runnable, since each startProgressUpdates call
        // overwrites the reference.
        progressUpdater?.let {
            handler.removeCallbacks(it)
        }
    }
    
    /**
     * Clean up resources when adapter is no longer needed
     */
    fun release() {
        // Stops before release so the player is reset and the UI rebinds with isPlaying false.
        stopPlayback()
        mediaPlayer?.release()
        mediaPlayer = null
        // Repeated here because stopPlayback skips its own stopProgressUpdates call if stop or
        // reset throws.
        stopProgressUpdates()
    }
    
    /**
     * Describe the status of a recording
     */
    private fun describeStatus(recording: DeviceAudioRecording): String {
        // Several failure statuses share one "failed" string, and the literal fallbacks are used
        // only when context is null. An unmatched status is returned as-is, or "Unknown" when it
        // is null.
        return when (recording.status) {
            "INITIALIZING" -> context?.getString(R.string.recording_status_initializing) ?: "Initializing..."
            "RECORDING_UNAVAILABLE" -> context?.getString(R.string.recording_status_failed) ?: "Failed"
            "INITIALIZATION_FAILED" -> context?.getString(R.string.recording_status_failed) ?: "Failed"
            "RECORDING_STARTED" -> context?.getString(R.string.recording_status_started) ?: "Recording..."
            "RECORDING_FINISHED" -> context?.getString(R.string.recording_status_finished) ?: "Uploading..."
            "RECORDING_UPLOAD_FAILED" -> context?.getString(R.string.recording_status_failed) ?: "Failed"
            "RECORDING_AVAILABLE" -> context?.getString(R.string.recording_status_available) ?: "Available"
            "RECORDING_FAILED" -> context?.getString(R.string.recording_status_failed) ?: "Failed"
            else -> recording.status ?: "Unknown"
        }
    }
}
