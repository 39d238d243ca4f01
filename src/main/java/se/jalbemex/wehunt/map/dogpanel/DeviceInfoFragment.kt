/*
 * Shows a bottom-panel card for one GPS device that belongs to a dog: live position, battery, GSM
 * and GPS readings. It also lets the user change the report interval, trail length, trail reset
 * and whistle commands. The dog and device ids come from the fragment arguments.
 * reloadDogAndDevice resolves them on a one-second poll that runs between onStart and onStop, and
 * again on object-store notifications; it then calls setDevice, which redraws the readings, the
 * details and the bottom sheet. Four action cards share one optionsContainer: each click rebuilds
 * its content, hideActionPanel toggles it open or closed, and selectedButton records which card
 * owns it. For tracker devices, interval changes start a second poll (schedulePolling) that
 * re-reads device configs until reportFrequency matches pendingFrequency, while a rotating spinner
 * marks the pending state.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.badoo.mobile.util.WeakHandler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.briririx.connect.errorhandling.Error
import com.briririx.connect.security.SecurityManager
import com.briririx.connect.utils.network.NetworkRequestHandler
import com.briririx.connect.utils.network.NetworkRequestQueue
import com.briririx.connect.v2.HCEntity
import com.briririx.lmmap.CurrentUserIds
import com.briririx.utils.UIUtils

import java.util.EnumSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit

import net.wotonomy.foundation.NSNotification
import net.wotonomy.foundation.NSNotificationCenter
import net.wotonomy.foundation.NSSelector

import org.joda.time.DateTime
import org.joda.time.Duration
import org.json.JSONException
import org.json.JSONObject

import se.jalbemex.wehunt.R
import se.jalbemex.wehunt.adapters.Command
import se.jalbemex.wehunt.adapters.CommandAdapter
import se.jalbemex.wehunt.adapters.CustomCommandAdapter
import se.jalbemex.wehunt.adapters.OnItemClick
import se.jalbemex.wehunt.datahandling.DogProfile
import se.jalbemex.wehunt.datahandling.ObjectsStore
import se.jalbemex.wehunt.devices.DevicesManager
import se.jalbemex.wehunt.devices.GetDeviceConfigsHandler
import se.jalbemex.wehunt.devices.SendTrackerCommandHandler
import se.jalbemex.wehunt.devices.SendTrackerWhistleCommandHandler
import se.jalbemex.wehunt.devices.UpdateGPSReportFrequencyRequestHandler
import se.jalbemex.wehunt.devices.Utils
import se.jalbemex.wehunt.devices.model.GPSDetails
import se.jalbemex.wehunt.devices.model.GPSDevice
import se.jalbemex.wehunt.devices.model.LocalGPSDevice
import se.jalbemex.wehunt.location.HunterLocationManager
import se.jalbemex.wehunt.map.OnResultListener
import se.jalbemex.wehunt.map.components.DistanceRuler
import se.jalbemex.wehunt.mydogs.DogDetailsActivity
import se.jalbemex.wehunt.utils.DogUtils
import se.jalbemex.wehunt.utils.FormattingHelper
import se.jalbemex.wehunt.utils.Permissions

import timber.log.Timber

/**
 * Fragment shown inside a parent fragment. In onAttach it finds its host callbacks (PosPressed on
 * the context), touch forwarding (TouchPass on the parent) and panel state
 * (DogPanelBottomSheetState on the grandparent); any of them may stay null, so every use goes
 * through a safe call.
 */
class DeviceInfoFragment : Fragment() {
    /**
     * Callbacks into the hosting activity, picked up in onAttach only when the context implements
     * this interface. The info-layout clicks call openInfoView, the pan card calls panToDevice and
     * the slide-down detector on the info frame calls slideDownDetected.
     */
    interface PosPressed {
        fun openInfoView()

        fun selectDevice(profile: DogProfile, l: OnResultListener)

        fun panToDevice(deviceId: String)

        fun slideDownDetected()

        fun addDevice(dogProfile: DogProfile)
    }

    private var infoView: LinearLayout? = null
    private var infoLayout: LinearLayout? = null
    private var posListener: PosPressed? = null
    private var optionsList: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var touchSpace: Space? = null
    private var dogIcon: ImageView? = null
    private var infoFrame: FrameLayout? = null
    private var distanceText: TextView? = null
    private var timeText: TextView? = null
    private var dogNameText: TextView? = null
    private var hunterDistanceText: TextView? = null
    private var brandText: TextView? = null
    private var speedText: TextView? = null
    private var timeAgoText: TextView? = null

    private var statusText: TextView? = null
    private var panCard: MaterialCardView? = null
    /**
     * Toggle for the pan card: while true the next tap pans to the current user's entity id and
     * sets it false; while false it pans to the device and sets it true, so taps alternate between
     * the two targets.
     */
    private var panned = true
    private var contentLayout: LinearLayout? = null
    private var bottomFrame: FrameLayout? = null
    private var actionLayout: LinearLayout? = null
    private var batteryText: TextView? = null
    private var batteryIcon: ImageView? = null
    private var gsmIcon: ImageView? = null
    private var gpsIcon: ImageView? = null
    private var imeiText: TextView? = null
    private var resetTrailCard: MaterialCardView? = null
    private var trailLengthCard: MaterialCardView? = null
    private var dogDetailsCard: MaterialCardView? = null
    /**
     * Parent fragment that receives raw touch events from touchSpace through forwardTouch; it is
     * set only when the parent implements TouchPass.
     */
    private var touchPass: TouchPass? = null
    private var trailAdapter: CustomCommandAdapter? = null
    private var commandAdapter: CommandAdapter? = null
    private var intervalCard: MaterialCardView? = null
    private var whistleCard: MaterialCardView? = null
    private var phoneCard: MaterialCardView? = null
    /**
     * Each "whistle" entry from the device's allowedFeatures JSON. bottomSheetLayout clears and
     * refills it, onCommandClick reads the "values" arrays from it, and when it is empty the
     * whistle layout is hidden and whistle clicks are ignored.
     */
    private val whistleSettings: MutableSet<JSONObject> = LinkedHashSet()
    private var optionsContainer: ViewGroup? = null
    /**
     * Which action card currently owns optionsContainer. Null means no card is selected;
     * resetCardTints with shouldClearHighlights clears it, so the next click on any card toggles
     * the panel instead of only swapping its content.
     */
    private var selectedButton: ButtonType? = null
    var frequencyText: TextView? = null
    private var dogId: String? = null
    private var dogProfile: DogProfile? = null
    /**
     * True when more than one device in DevicesManager has this dog as its active profile. It
     * controls whether touchSpace is visible to pass touches to the parent.
     */
    private var hasMultipleDevices = false
    private var callLayout: LinearLayout? = null
    private var trailText: TextView? = null

    /**
     * Paints each given card with the primaryWhite tint. Nothing is repainted when the fragment
     * has no context, but selectedButton is still cleared when asked.
     */
    fun resetCardTints(views: List<MaterialCardView?>, shouldClearHighlights: Boolean = true) {
        context?.let { ctx ->
            for (card in views) {
                card?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primaryWhite))
            }
        }
        //Clear highlight to enable closing all options
        if (shouldClearHighlights) {
            // With selectedButton null, the next card click takes the toggle branch in its
            // handler, so an open panel can be closed from any card.
            selectedButton = null
        }
    }

    /**
     * Marks a card as selected with the lightGray tint; it does nothing while the fragment is
     * detached from a context.
     */
    fun highlightCard(card: MaterialCardView?) {
        context?.let { ctx ->
            card?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.lightGray))
        }
    }

    /**
     * Rebuilds optionsContainer with the two reset cards from R.layout.spinner_button. The
     * reset-all card calls onResetTrailConfirm; the second card undoes a reset through
     * onRemoveResetConfirm. Both handlers call this method again, so the cards reflect the new
     * reset state right away.
     */
    fun showResetTrailOptions() {
        optionsContainer?.removeAllViews()
        val view = layoutInflater.inflate(R.layout.spinner_button, optionsContainer, false)
        val card = view.findViewById<MaterialCardView>(R.id.reset_all_card)
        val card2 = view.findViewById<MaterialCardView>(R.id.reset_card)
        val text1 = card.findViewById<TextView>(R.id.reset_all_text)
        val text2 = card2.findViewById<TextView>(R.id.reset_trail__text)

        text1.setText(R.string.reset_all)

        // When the stored reset length equals the trail-length preference there is no reset to
        // remove. The second card is then disabled, its label becomes the disabled string, and its
        // text is painted in the card colour.
        if (DevicesManager.instance().getResetTrailLengthForDevice(device?.entityId) == DevicesManager.instance().getTrailLengthPreferenceForDevice(device?.entityId)) {
            card2.isEnabled = false
            text2.text = getString(R.string.reset_disabled)
            context?.let { ctx ->
                text2.setTextColor(ContextCompat.getColor(ctx, R.color.primaryWhite))
            }
            // resetText is the hint next to the reset card on the main layout; it is shown only
            // while a reset is active. onResume applies the same equality test.
            resetText?.visibility = View.GONE
        } else {
            // The trail-length preference is kept in milliseconds and the formatter takes seconds,
            // hence the division by 1000; for example 7,200,000 ms becomes 7200 s. The !! on
            // resetText assumes initViews has already run.
            text2.text = getString(R.string.reset_changes, FormattingHelper.getTimeFromSecondsTrail((DevicesManager.instance().getTrailLengthPreferenceForDevice(device?.entityId) / 1000).toInt()))
            resetText!!.visibility = View.VISIBLE
            resetText!!.text = getString(R.string.removeReset)
            context?.let { ctx ->
                text2.setTextColor(ContextCompat.getColor(ctx, R.color.orange))
            }
        }

        // Listeners go through companion functions that take the fragment explicitly; the lambdas
        // capture this fragment as it is at inflation time.
        card.setOnClickListener { v: View? -> onResetTrailConfirm(this, v) }
        card2.setOnClickListener { v: View? -> onRemoveResetConfirm(this, v) }

        optionsContainer?.addView(view)
    }

    /**
     * Chooses the interval list by vendor: vendors starting with "tracker" get presets from
     * populateIntervalView, all others get the two fixed choices from showFrequencyOptions. The
     * content is rebuilt before the panel is toggled.
     */
    fun toggleIntervalOptions() {
        if (device?.vendor?.startsWith("tracker") == true) {
            populateIntervalView()
        } else {
            showFrequencyOptions()
        }

        // Toggle rule shared by all four cards. If no card or this same card is selected, the
        // panel's visibility flips; if another card owned it, only the content is swapped and the
        // panel stays open. Example: closed panel, tap interval, so it opens; tap interval again,
        // so it closes; with it open, tap whistle, so the whistle content replaces it and it stays
        // open.
        if (selectedButton == null || selectedButton === ButtonType.INTERVAL) {
            hideActionPanel()
        }
        // Check if options are currently visible
        selectedButton = ButtonType.INTERVAL
        // The highlight follows the resulting visibility. When the panel is open, this card is
        // tinted and the others are reset without clearing selectedButton; when it is closed, all
        // four are reset and selectedButton goes back to null.
        if (optionsContainer != null && optionsContainer!!.visibility == View.VISIBLE) {
            // Options are open, highlight interval button
            highlightCard(intervalCard)
            resetCardTints(listOf(whistleCard, trailLengthCard, resetTrailCard), false)
        } else {
            // Options are closed, clear highlights
            resetCardTints(listOf(whistleCard, trailLengthCard, resetTrailCard, intervalCard))
        }
    }

    /**
     * The "trackingInterval" entry from the device's allowedFeatures, found by bottomSheetLayout
     * for tracker devices. populateIntervalView reads the duration member's maxValue from it.
     */
    var intervalSetting: JSONObject? = null
    var reportSpinner: ImageView? = null
    var refreshIcon: ImageView? = null
    var refreshDoneIcon: ImageView? = null
    var refreshTimer: Timer? = null
    var whistleLayout: LinearLayout? = null
    var resetText: TextView? = null
    private var statusIcon: ImageView? = null
    private var garminLayout: LinearLayout? = null
    /**
     * Interval the device currently reports with, as last confirmed by a config fetch, a
     * successful update or the stored device value. It is passed to FormattingHelper's seconds
     * formatters for display.
     */
    var reportFrequency = 0
    /**
     * Interval the user last asked for. While it differs from reportFrequency the change is still
     * in flight: the spinner shows and config polling continues.
     */
    var pendingFrequency = 0

    /**
     * Shows the requested interval either way. The spinner starts only while pendingFrequency and
     * reportFrequency disagree, and stops once a config fetch brings them into line.
     */
    private fun updateFrequencyText() {
        if (pendingFrequency != reportFrequency) {
            frequencyText?.text = FormattingHelper.convertSeconds(pendingFrequency)
            startFrequencySpinner()
        } else {
            frequencyText?.text = FormattingHelper.convertSeconds(pendingFrequency)
            stopFrequencySpinner()
        }
    }

    /**
     * Tests bit value 8 of the flags number after truncating it to Int; null counts as 0. Example:
     * 12.0 gives 12 and 8 = 8, so true; 5.0 gives 5 and 8 = 0, so false.
     */
    fun isBarkFlagSet(flags: Double?): Boolean {
        return ((flags?.toInt() ?: 0) and 8) > 0
    }

    /**
     * Handler behind the tracker config poll. It is created on demand by schedulePolling and set
     * back to null by stopPolling, so a non-null value means a poll loop may still be posted.
     */
    private var configHandler: WeakHandler? = null
    /**
     * True once the poll loop has sent at least one config request and keeps re-posting itself;
     * stopPolling resets it. Error callbacks check it so they don't start a second loop.
     */
    private var configPending = false
    /**
     * Time of the last config request sent by checkTrackerDeviceConfigs; it drives the five-second
     * throttle here and the ten-second retry check in the poll loop.
     */
    private var lastRequestTime: DateTime? = null

    /**
     * Fetches the device's configs and reconciles the confirmed interval with the requested one.
     * Calls within five seconds of the previous request return at once. On error it only ensures
     * polling is scheduled. On success it reads the interval, updates the trail adapter and text,
     * then either keeps polling (mismatch) or stops (match). updateFrequencyText runs at the end
     * in both cases.
     */
    fun checkTrackerDeviceConfigs(reqTimeStamp: DateTime) {
        // Skip if a request was made within the last five seconds
        if (lastRequestTime != null && lastRequestTime!!.isAfter(DateTime.now().toInstant().minus(Duration.standardSeconds(5)))) return

        // The caller's timestamp is stored before the request is queued, so a second call arriving
        // before the response is already throttled.
        lastRequestTime = reqTimeStamp

        // The request is only built when a device is set; with no device this method records the
        // timestamp and does nothing else.
        device?.let { trackedDevice ->
            val handler: GetDeviceConfigsHandler = GetDeviceConfigsHandler(object : NetworkRequestHandler.NetworkRequestHandlerDelegate {
                override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
                    if (e != null) {
                        //Schedule polling again
                        if (!configPending) {
                            schedulePolling()
                        }
                    } else {
                        val configs = (task as GetDeviceConfigsHandler).jsonObject
                        val length = configs.length()
                        for (i in 0 until length) {
                            try {
                                val config = configs.getJSONObject(i)
                                //Skip configs whose action id does not refer to this device
                                if (config.has("actionId")) {
                                    val actionId = config.getString("actionId")
                                    if (actionId != Utils.getActionId(trackedDevice.brand)) {
                                        continue
                                    }
                                }

                                // A non-empty "values" object holds an applied interval, which
                                // also refreshes the adapter selection and text and hides the
                                // spinner. Otherwise the interval is read from "updatedValues". If
                                // that key is missing, a JSONException is thrown.
                                if (config.has("values") && config.getJSONObject("values").length() != 0) {
                                    val values = config.getJSONObject("values")
                                    reportFrequency = values.getInt("interval")

                                    if (trailAdapter != null) {
                                        trailAdapter?.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(reportFrequency))
                                        trailAdapter?.notifyDataSetChanged()
                                    }
                                    frequencyText?.text = FormattingHelper.getTimeFromSecondsTrail(reportFrequency)
                                    reportSpinner?.visibility = View.GONE
                                } else {
                                    val values = config.getJSONObject("updatedValues")
                                    reportFrequency = values.getInt("interval")
                                }
                            } catch (e: JSONException) {
                                // On any parse failure the request is treated as settled:
                                // pendingFrequency is made equal to reportFrequency, so the check
                                // below stops polling.
                                pendingFrequency = reportFrequency
                            }
                        }
                        // Mismatch means the device has not applied the new interval yet, so the
                        // loop continues. A match removes the posted runnable and clears
                        // configPending.
                        if (reportFrequency != pendingFrequency) {
                            if (!configPending) schedulePolling()
                        } else {
                            stopPolling()
                        }
                    }
                    // Runs on the error path too, so the text and spinner always reflect the
                    // current pending and confirmed values after each response.
                    updateFrequencyText()
                }

                override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {
                }
            }, trackedDevice)

            NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH)
        }
    }

    /**
     * Starts the tracker config loop. The runnable is posted at once; it sends a request when none
     * is pending or the last one is older than ten seconds, marks configPending, and re-posts
     * itself every 16 s while configPending holds. With the 16 s spacing, each later run passes
     * the ten-second check and sends a new request.
     */
    private fun schedulePolling() {
        if (configHandler == null) {
            configHandler = WeakHandler()
        }

        // Each call posts another runnable, so callers guard on configPending to avoid running two
        // loops on the same handler.
        configHandler?.post(object : Runnable {
            override fun run() {
                try {
                    // Requests are sent only when none is pending, or when the last one is older
                    // than ten seconds. The first run therefore always sends, and later runs send
                    // again once 16 s have passed.
                    if (!configPending || (lastRequestTime != null && lastRequestTime!!.isBefore(DateTime.now().toInstant().minus(Duration.standardSeconds(10))))) {
                        checkTrackerDeviceConfigs(DateTime.now())
                        configPending = true
                    }
                } finally {
                    // Re-posting sits in finally, so the loop continues even if the request call
                    // throws. It ends only when stopPolling nulls the handler and clears
                    // configPending.
                    if (configHandler != null && configPending) {
                        configHandler?.postDelayed(this, 16000)
                    }
                }
            }
        })
    }

    /**
     * Cancels every queued config-poll runnable and resets the loop state. It runs when the
     * intervals match and in onPause; with no handler it changes nothing.
     */
    private fun stopPolling() {
        configHandler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
            configPending = false
            configHandler = null
        }
    }

    /**
     * Starts the one-second refresh loop. The first reload happens after 1000 ms, and pollRunnable
     * then re-posts itself.
     */
    fun startPolling() {
        if (pollHandler == null) {
            pollHandler = WeakHandler()
        }
        pollHandler?.postDelayed(this.pollRunnable, 1000)
    }

    /**
     * Stops the refresh loop. Nulling pollHandler also stops a runnable already in flight, because
     * pollRunnable checks that field before reloading.
     */
    fun stopRefreshTimer() {
        pollHandler?.removeCallbacks(this.pollRunnable)
        pollHandler = null
    }

    var pollHandler: WeakHandler? = null

    var configPosted = false

    /**
     * Reloads the dog and device every second while pollHandler exists and the fragment is added.
     * This is what keeps the readings live between object-store notifications.
     */
    private val pollRunnable: Runnable = object : Runnable {
        override fun run() {
            val calculate = listOf(10, 20, 30).minOrNull()

            // Both conditions must hold. After stopRefreshTimer or detach, the runnable neither
            // reloads nor re-posts, which ends the loop.
            if (pollHandler != null && isAdded) {
                reloadDogAndDevice()
                pollHandler?.postDelayed(this, 1000)

                configPosted = true
            }
        }
    }

    /**
     * True while a spin may be started. The animation listener sets it false on start and true on
     * end, and a delayed reset sets it true after one duration. A call made while a spin runs
     * therefore doesn't restart it.
     */
    private var reportSpinning: Boolean = true

    /**
     * Makes sure the interval text is visible, then handles the spinner in two steps. If the
     * spinner is hidden this call only shows it; if it is already visible, a centred 0–360°
     * rotation is built (1 s per turn, 10 repeats, kept at its end state) and started.
     */
    fun startFrequencySpinner() {
        if (frequencyText?.visibility != View.VISIBLE) {
            frequencyText?.visibility = View.VISIBLE
        }
        // The visibility test is what splits the two steps: a call on a hidden spinner shows it,
        // and a later call, such as a retry or poll result, animates it.
        if (reportSpinner != null && reportSpinner!!.visibility == View.VISIBLE) {
            val anim = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    reportSpinning = false
                }

                override fun onAnimationEnd(animation: Animation) {
                    reportSpinning = true
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            anim.interpolator = LinearInterpolator()
            anim.repeatCount = 10
            anim.fillAfter = true
            anim.duration = 1000


            // After one animation duration the flag is set back to true and the animation is reset
            // from the main looper, so a later call can start a new spin.
            Handler(Looper.getMainLooper()).postDelayed({
                reportSpinning = true
                anim.reset()
            }, anim.duration)

            // Skipped while the listener reports a running spin. A second call during a spin
            // builds a new animation but does not start it.
            if (reportSpinning) reportSpinner!!.startAnimation(anim)
        } else {
            // First call on a hidden spinner: show it without animating. The rotation starts on
            // the next call.
            if (reportSpinner != null) {
                reportSpinner!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the interval text and hides the spinner, clearing any running rotation. Returns early
     * when the spinner is already gone, so repeated stops do nothing.
     */
    fun stopFrequencySpinner() {
        if (frequencyText?.visibility != View.VISIBLE) {
            frequencyText?.visibility = View.VISIBLE
        }
        // Only an existing spinner marked GONE returns early; a null spinner falls through to the
        // safe calls below, which do nothing.
        if (reportSpinner != null && reportSpinner!!.visibility == View.GONE) {
            return
        }

        reportSpinner?.clearAnimation()
        reportSpinner?.visibility = View.GONE
    }

    /**
     * Same start guard as reportSpinning, used for the whistle refresh icon.
     */
    private var whistleSpinning: Boolean = true

    /**
     * Shows the refresh icon spinning and hides the done icon while a whistle command is in
     * flight. The rotation settings match the interval spinner: 1 s per turn, 10 repeats, end
     * state kept.
     */
    fun startWhistleSpin() {
        refreshIcon?.visibility = View.VISIBLE
        refreshDoneIcon?.visibility = View.GONE
        val anim = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                whistleSpinning = false
            }

            override fun onAnimationEnd(animation: Animation) {
                whistleSpinning = true
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = 10
        anim.fillAfter = true
        anim.duration = 1000

        // After one animation duration the guard is re-armed and the animation reset, so the next
        // whistle command can spin again.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            whistleSpinning = true
            anim.reset()
        }, anim.duration)

        if (whistleSpinning) refreshIcon?.startAnimation(anim)
    }

    /**
     * Ends the whistle request display: stops and hides the refresh icon and shows the done icon.
     * sendWhistleCommand calls it on both success and failure.
     */
    fun stopWhistleSpin() {
        refreshIcon?.clearAnimation()
        refreshIcon?.visibility = View.GONE
        refreshDoneIcon?.visibility = View.VISIBLE
    }

    /**
     * Shared failure path for interval requests: stops the spinner and shows the request_failed
     * message. pendingFrequency is left as it was.
     */
    fun onRequestFailed() {
        stopFrequencySpinner()
        UIUtils.showMessage(R.string.request_failed, context)
    }

    /**
     * Success path for a non-local interval update. The confirmed value comes from the request
     * handler, so the cast assumes it was created by setReportFrequency. The value is stored,
     * shown in the trail adapter and text, then written to the device and saved with background,
     * high-priority and overwrite options.
     */
    fun onReportFrequencyUpdated(handler: NetworkRequestHandler?) {
        stopFrequencySpinner()
        val frequency = (handler as UpdateGPSReportFrequencyRequestHandler).reportFrequency
        reportFrequency = frequency.toInt()
        val selectedTime = reportFrequency
        if (trailAdapter != null) {
            trailAdapter?.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(selectedTime))
            trailAdapter?.notifyDataSetChanged()
        }

        val context: Context? = getContext()
        if (context != null) {
            // A value of "50" shows the trail_frequency label and any other value the
            // interval_frequency label, matching the two choices in showFrequencyOptions.
            frequencyText?.text = if (frequency == "50") context.getString(R.string.trail_frequency) else context.getString(R.string.interval_frequency)
        }

        device?.reportFrequency = frequency
        device?.speedOverrideModeActivated = false
        // Both the success and the error callback of the save only stop the spinner; a failed save
        // doesn't roll back the device fields set just above.
        device?.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
                HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
                { entity: HCEntity?, success: Boolean ->
                    onSaveSuccess(
                            this,
                            entity,
                            success
                    )
                },
                { entity: HCEntity?, error: Error? ->
                    onSaveError(
                            this,
                            entity,
                            error
                    )
                })
    }

    /**
     * Sends a report-frequency change for non-tracker devices. Null input does nothing. A value
     * equal to the device's current one after trimming returns before any request. LocalGPSDevice
     * instances are skipped entirely, so no spinner starts. On success onReportFrequencyUpdated
     * applies the result; on error onRequestFailed stops the spinner.
     */
    fun setReportFrequency(frequency: String?, mode: Int) {
        val currentFrequency = device?.reportFrequency
        if (frequency != null) {
            // Trimming drops leading and trailing characters up to and including a space, so " 300
            // " matches a stored "300" and sends nothing.
            if (frequency.trim { it <= ' ' } == currentFrequency) {
                return
            }
            // The spinner starts before the request is queued and stays until one of the two
            // callbacks stops it.
            if (device !is LocalGPSDevice) {
                startFrequencySpinner()
                val handler = UpdateGPSReportFrequencyRequestHandler(device?.imei, frequency, object : NetworkRequestHandler.NetworkRequestHandlerDelegate {
                    override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
                        if (e != null) {
                            onRequestFailed()
                        } else {
                            onReportFrequencyUpdated(task)
                        }
                    }

                    override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {
                    }
                })
                NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH)
            }
        }
    }

    private var device: GPSDevice? = null
    private var deviceDetails: GPSDetails? = null

    /**
     * Shows the trail-length preference on the trail card. The value is stored in milliseconds and
     * shown in seconds, so 14,400,000 ms is passed to the formatter as 14400. Any exception from
     * the manager or formatter is logged and the text keeps its old value.
     */
    fun updateTrailLengthText() {
        try {
            if (device?.entityId != null) {
                var trailLength = DevicesManager.instance().getTrailLengthPreferenceForDevice(device?.entityId)

                // Values of zero or below are passed through unchanged instead of being divided.
                if (trailLength > 0) {
                    trailLength /= 1000
                }

                trailText?.text = FormattingHelper.getTimeFromSecondsTrail(trailLength.toInt())
            }
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))
        }
    }

    /**
     * Toggles the options container and resets the card tints
     */
    fun hideActionPanel() {
        // Without a context nothing toggles or repaints; only the outer setInfoViewY call runs.
        // selectedButton is left untouched, so callers clear it through resetCardTints when the
        // panel ends up closed.
        context?.let { ctx ->
            optionsContainer?.let { container ->
                if (container.visibility == View.VISIBLE) {
                    container.visibility = View.GONE
                } else {
                    container.visibility = View.VISIBLE
                }
            }
            setInfoViewY(true)
            trailLengthCard?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primaryWhite))
            resetTrailCard?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primaryWhite))
            intervalCard?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primaryWhite))
            whistleCard?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.primaryWhite))
        }

        setInfoViewY(true)
    }

    /**
     * Re-applies the stored fraction; passing true forces the recalculation after height changes,
     * even when the fraction is the same.
     */
    fun setInfoViewY(layoutChanged: Boolean) {
        setInfoViewY(infoViewY, layoutChanged)
    }

    /**
     * Converts dp to pixels with the system display density, truncating the result; for example 20
     * dp at density 2.625 gives 52.
     */
    fun getDp(dp: Int): Int {
        val r = Resources.getSystem()
        return (dp * r.displayMetrics.density).toInt()
    }

    /**
     * Builds the interval list for tracker-like vendors. The duration member's maxValue is read
     * from intervalSetting as maxDuration. The presets come from TrackingIntervalsKt for the
     * device name. A chosen value becomes pendingFrequency and is sent either as a tracker command
     * or as a plain report-frequency change.
     */
    fun populateIntervalView() {
        var maxDuration: Int? = null
        if (intervalSetting != null) {
            try {
                val members = intervalSetting!!.getJSONArray("members")
                for (i in 0 until members.length()) {
                    // Members are matched by their "id" string. A JSON error stops the scan, and
                    // maxDuration keeps whatever was read before the error, possibly null.
                    if (members.getJSONObject(i).has("id") && members.getJSONObject(i).get("id") == "interval") {
                        val interval = members.getJSONObject(i)
                        val presets = interval.getJSONArray("presets")
                        if (interval.has("minValue")) interval.getInt("minValue") else if (presets.length() > 0) presets.getInt(0)
                    } else if (members.getJSONObject(i).has("id") && members.getJSONObject(i).get("id") == "duration") {
                        // maxDuration is handed to SendTrackerCommandHandler unchanged, including
                        // null when no duration member was found.
                        maxDuration = members.getJSONObject(i).getInt("maxValue")
                    }
                }
            } catch (e: JSONException) {
                Timber.e(Log.getStackTraceString(e))
            }
        }

        // The list view is reused across the action cards, so its layout manager and adapter are
        // replaced each time before it is added back into the emptied container.
        optionsContainer?.removeAllViews()
        // Horizontal with reverseLayout true, so the first entry sits at the end edge of the row.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        optionsList?.layoutManager = layoutManager
        val container = TrackingIntervalsKt.getTrackingIntervals(device?.name)
        val finalMaxDuration = maxDuration
        // The click callback ends with hideActionPanel. Because the panel is open at that point,
        // the toggle closes it after every choice, whether or not the send succeeded.
        commandAdapter = CommandAdapter(container, { ft: Int ->
            try {
                pendingFrequency = ft
                // Only the exact vendor "tracker" takes the command path. Other vendors that
                // merely start with "tracker" reach setReportFrequency with the chosen value as
                // text.
                if (device?.vendor != null && device?.vendor == "tracker") {
                    sendTrackerCommand(device, ft, finalMaxDuration)
                } else {
                    setReportFrequency(ft.toString(), 3)
                }
            } catch (e: Exception) {
                Timber.e(Log.getStackTraceString(e))
            }
            hideActionPanel()
        }, context)

        // Preselects the entry whose label matches the confirmed interval formatted by the trail
        // formatter.
        commandAdapter!!.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(reportFrequency))
        optionsList?.adapter = commandAdapter
        optionsContainer?.addView(optionsList)
    }

    /**
     * Builds the trail-length chooser from five fixed labels. The selection is taken from the
     * stored preference before the adapter is attached.
     */
    fun showTrailLengthOptions() {
        optionsContainer?.removeAllViews()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        optionsList?.layoutManager = layoutManager
        // onTrailLengthSelected parses these labels by their leading number, so a new entry must
        // keep the "<number> <unit>" form.
        trailAdapter = CustomCommandAdapter(arrayOf("48 h", "12 h", "4 h", "2 h", "10 min"),
                OnItemClick { value -> onTrailLengthSelected(this, value) }, context)
        updateTrailSelection()
        optionsList?.adapter = trailAdapter
        optionsContainer?.addView(optionsList)
    }

    /**
     * Sends an interval and optional duration to a tracker device. A successful send does not mean
     * the device has applied the value. The spinner starts and the config poll runs until a
     * fetched interval equals pendingFrequency.
     */
    fun sendTrackerCommand(device: GPSDevice?, interval: Int, duration: Int?) {
        val handler = SendTrackerCommandHandler(object : NetworkRequestHandler.NetworkRequestHandlerDelegate {
            override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
                if (e != null) {
                    Timber.e(e.toString())
                    onRequestFailed()
                } else {
                    // schedulePolling is called here without the configPending guard used
                    // elsewhere, so a send while a loop is running posts an extra runnable on the
                    // same handler.
                    startFrequencySpinner()
                    schedulePolling()
                }
            }

            override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {
            }
        }, device, interval, duration)

        // Initiate the request
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH)
    }

    /**
     * Sends a whistle command with the chosen value. The refresh icon spins until the response
     * arrives, and a failure also shows the request_failed message.
     */
    fun sendWhistleCommand(device: GPSDevice?, i: Int) {
        startWhistleSpin()

        val handler = SendTrackerWhistleCommandHandler(object : NetworkRequestHandler.NetworkRequestHandlerDelegate {
            override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
                if (e != null) {
                    Timber.e(e.toString())
                    stopWhistleSpin()
                    UIUtils.showMessage(R.string.request_failed, context)
                } else {
                    stopWhistleSpin()
                }
            }

            override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {
            }
        }, device, i)

        // Initiate the request
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH)
    }

    /**
     * Builds the whistle option list. Every integer from the "values" arrays of all whistle
     * settings is collected, and one command is offered for each of the values 0, 1 and 3 that
     * appears. Tapping one calls sendWhistleCommand. The panel toggle and highlight rules then
     * match the other cards.
     */
    fun onCommandClick() {
        // A LinkedHashSet drops duplicates when several whistle settings list the same value; only
        // membership is tested below.
        val whistleList = LinkedHashSet<Int>()
        try {
            // Stops at the first setting without a "values" array; values collected before the
            // JSONException stay in the set.
            val settings = whistleSettings.map { jsonObject: JSONObject -> jsonObject.getJSONArray("values") }
            for (values in settings) {
                for (i in 0 until values.length()) {
                    whistleList.add(values.getInt(i))
                }
            }
        } catch (e: JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }

        // Only 0, 1 and 3 map to labels; any other value in the settings is ignored.
        val whistles = ArrayList<Command>()
        if (whistleList.contains(0)) {
            val command = Command(getString(R.string.device_whistle_0), 0)
            whistles.add(command)
        }
        if (whistleList.contains(1)) {
            val command = Command(getString(R.string.device_whistle_1), 1)
            whistles.add(command)
        }
        if (whistleList.contains(3)) {
            val command = Command(getString(R.string.device_whistle_3), 3)
            whistles.add(command)
        }

        // Every option sends with the device field as it is at click time, not at list-build time.
        val action = { i: Int ->
            sendWhistleCommand(device, i)
        }

        optionsContainer?.removeAllViews()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        optionsList?.layoutManager = layoutManager
        // The list is reversed to [3, 1, 0] and shown in a reverse-layout row, so on screen it
        // reads 0, 1, 3 from the start edge.
        whistles.reverse()
        commandAdapter = CommandAdapter(whistles.toTypedArray(), action, context)
        optionsList?.adapter = commandAdapter
        optionsContainer?.addView(optionsList)
        // Same toggle rule as toggleIntervalOptions: the panel flips only when no card or this
        // card was selected; coming from another card it just swaps content.
        if (selectedButton == null || selectedButton === ButtonType.COMMAND) {
            hideActionPanel()
        }
        // Check if options are currently visible
        selectedButton = ButtonType.COMMAND
        if (optionsContainer != null && optionsContainer!!.visibility == View.VISIBLE) {
            // Options are open, highlight whistle button
            highlightCard(whistleCard)
            resetCardTints(listOf(trailLengthCard, resetTrailCard, intervalCard), false)
        } else {
            // Options are closed, clear highlights
            resetCardTints(listOf(whistleCard, trailLengthCard, resetTrailCard, intervalCard))
        }
    }

    /**
     * Null hides the panel views; otherwise the top details are redrawn, then the vendor-specific
     * bottom sheet.
     */
    fun updateDeviceViews(devie: GPSDevice?) {
        if (devie == null) {
            hideInfoViews()
            return
        }
        updateDeviceDetails(devie)
        bottomSheetLayout(devie)
    }

    /**
     * Hides the info view and the action row but leaves the options container as it is.
     */
    fun hideInfoViews() {
        infoView?.visibility = View.GONE
        actionLayout?.visibility = View.GONE
    }

    /**
     * Two-choice interval list for non-tracker vendors. The labels come from resources, and
     * onFrequencySelected maps them back to 300 or 50 by comparing label text. A detached fragment
     * gets empty labels. The !! calls assume initViews has set the list and container.
     */
    fun showFrequencyOptions() {
        optionsContainer?.removeAllViews()
        val context: Context? = getContext()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        optionsList!!.layoutManager = layoutManager
        val value300 = context?.getString(R.string.interval_frequency) ?: ""
        val value50 = context?.getString(R.string.trail_frequency) ?: ""

        val options = arrayOf(
                context?.getString(R.string.interval_frequency) ?: "",
                context?.getString(R.string.trail_frequency) ?: "")
        val listener = OnItemClick { selected ->
            onFrequencySelected(value300, value50, this, selected)
        }

        trailAdapter = CustomCommandAdapter(options, listener, context)

        // Only a reportFrequency of exactly 50 selects the trail label; every other value,
        // including 0, selects the interval label.
        trailAdapter!!.setSelectedString(if (reportFrequency == 50) value50 else value300)
        optionsList?.adapter = trailAdapter
        optionsContainer!!.addView(optionsList)
    }

    /**
     * Last vertical position of the info view as a fraction: 0 when collapsed and 1 when expanded,
     * set from the bottom-sheet state in onResume.
     */
    private var infoViewY = 0f
    fun setInfoViewY(yPercent: Float) {
        setInfoViewY(yPercent, false)
    }

    /**
     * Positions infoView for a fraction of the panel height and skips the work when nothing
     * changed unless forced. The view's top is the frame height minus the view height, both scaled
     * by the fraction, plus 20 dp of padding that shrinks to zero at full height. Example: frame
     * 1000 px, view 400 px, padding 60 px, fraction 0.5 gives 500 − 200 + 30 = 330.
     */
    fun setInfoViewY(yPercent: Float, layoutChanged: Boolean) {
        if (layoutChanged || infoViewY != yPercent) {
            infoViewY = yPercent
            // Both views must be laid out before this runs. A zero height gives an offset of only
            // the padding, and a null view throws because of the !!.
            val wy = infoFrame!!.height * yPercent
            val py = infoView!!.height * yPercent
            var newY = wy - py
            val padding = DistanceRuler.convertDpToPixel(20F, context)
            val remainingHeight = padding * (1 - yPercent)
            newY += remainingHeight
            infoView?.y = newY
            Log.v("DogInfoFragment", "setInfoViewY: $newY")
        }
    }

    /**
     * Observer for "objectsStoreUpdatedNotification", registered in onStart. It asks the store to
     * cache the user's dog profiles, then reloads only if the notification carries a change map
     * for the current user.
     */
    fun handleObjectsStoreUpdated(notification: NSNotification?) {
        ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile::class.java,
                EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY))
        val userId = SecurityManager.defaultSecurityManager().user.entityId
        val map = ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, userId)
        // A null map means the notification did not carry a change for this user, so nothing is
        // redrawn.
        if (map != null) {
            reloadDogAndDevice()
        }
    }

    /**
     * Redraws the battery, GPS and GSM readings. Each block is wrapped in its own try, so a
     * missing or bad reading is logged and only that icon keeps its old image. The trail distance
     * is refreshed in between. Nothing happens once the fragment is detached.
     */
    fun updateDeviceInfo(device: GPSDevice?) {
        if (!isAdded) {
            return
        }
        if (device?.vendor != null && device.vendor == "wehunt") {
            timeText?.visibility = View.INVISIBLE
        }
        // A null battery clears the text; otherwise the value gets a percent sign.
        batteryText?.text = if (device?.battery != null) "${device.battery}%" else null
        val loc = device?.location
        if (loc != null) {
            val l = loc.extras
            // The time text changes only when the location extras carry this key; the value is
            // rounded to whole seconds for the formatter.
            if (l != null && l.containsKey("brktm")) {
                val bs = l.getDouble("brktm")
                timeText!!.text = FormattingHelper.getTimeFromSeconds(Math.round(bs).toInt())
            }
        }
        updateTrailDistance()
        try {
            // A null battery throws here and is caught below, so the icon keeps its previous
            // image.
            val battery = device?.battery!!.toInt()
            // Integer division first, then times ten, so the level is rounded down to a tens step:
            // 87 gives 8 and then 80. Values under 10 give 0 and keep battery_0; values of 110 or
            // more match no case and also keep battery_0.
            val batteryLevel = Math.round((battery / 10).toFloat()) * 10
            var batteryImage = R.drawable.battery_0
            when (batteryLevel) {
                10 -> batteryImage = R.drawable.battery_10
                20 -> batteryImage = R.drawable.battery_20
                30 -> batteryImage = R.drawable.battery_30
                40 -> batteryImage = R.drawable.battery_40
                50 -> batteryImage = R.drawable.battery_50
                60 -> batteryImage = R.drawable.battery_60
                70 -> batteryImage = R.drawable.battery_70
                80 -> batteryImage = R.drawable.battery_80
                90 -> batteryImage = R.drawable.battery_90
                100 -> batteryImage = R.drawable.battery_100
            }
            context?.let { ctx ->
                this.batteryIcon?.setImageDrawable(ContextCompat.getDrawable(ctx, batteryImage))
            }
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))
        }
        try {
            // A null GPS reading throws and is caught, so the icon keeps its old image. A numeric
            // reading is truncated to Int before it is mapped to a level.
            val gpsSignal = device?.gpsSignal?.toDouble()!!.toInt()

            // The level from gpsSignalLevel picks gps_0 to gps_4. Example: a raw 15 gives level 2
            // and gps_2.
            val level = gpsSignalLevel(gpsSignal).toDouble()
            var signal = R.drawable.gps_0
            if (level <= 0) {
                signal = R.drawable.gps_0
            } else if (level == 1.0) {
                signal = R.drawable.gps_1
            } else if (level == 2.0) {
                signal = R.drawable.gps_2
            } else if (level == 3.0) {
                signal = R.drawable.gps_3
            } else if (level == 4.0) {
                signal = R.drawable.gps_4
            }
            context?.let { ctx ->
                gpsIcon?.setImageDrawable(ContextCompat.getDrawable(ctx, signal))
            }
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))
        }

        try {
            val g = device?.gsmSignal?.toDouble()

            if (g != null) {
                // Scales the reading to percent of 32 and rounds up to a multiple of 20. Example:
                // 20 gives 62.5 %, then 3.125, up to 4, so 80 and gsm_3. 16 gives 60 and gsm_2. 10
                // gives 40 and gsm_1.
                val level = Math.ceil(g / 32 * 100 / 20.0) * 20.0
                var gsmSignal = 0
                // Readings above 32 always take gsm_4. A reading of exactly 32 gives level 100 and
                // takes gsm_3.
                if (g > 32) {
                    gsmSignal = R.drawable.gsm_4

                } else if (level >= 80) {
                    gsmSignal = R.drawable.gsm_3

                } else if (level >= 50) {
                    gsmSignal = R.drawable.gsm_2

                } else {
                    gsmSignal = R.drawable.gsm_1
                }
                context?.let { ctx ->
                    gsmIcon?.setImageDrawable(ContextCompat.getDrawable(ctx, gsmSignal))
                }
            }
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))
        }
    }

    /**
     * Maps a raw GPS value to a level from 4 down to 0, with smaller values scoring higher.
     * Exactly 1 gives 4, anything else up to 11 (including 0 and negatives) gives 3, 12–21 gives
     * 2, 22–50 gives 1, and above 50 gives 0.
     */
    fun gpsSignalLevel(signal: Int): Int {
        if (signal == 1) {
            return 4
        }
        if (signal <= 11) {
            return 3
        }
        if (signal <= 21) {
            return 2
        }
        if (signal <= 50) {
            return 1
        }
        return 0
    }

    /**
     * Sums the straight-line distances between consecutive recent locations, limited to the reset
     * trail length as the maximum age. Example: legs of 100 m and 50 m show 150 m. With no device
     * nothing changes; with fewer than two locations the text shows 0.
     */
    fun updateTrailDistance() {
        if (device != null) {
            val resetLength = DevicesManager.instance()
                    .getResetTrailLengthForDevice(device?.entityId)
            val deviceLocationsManager = DevicesManager.instance()
                    .getDeviceLocationsManagerForDeviceId(device?.entityId)

            // Calculate Distance between deviceLocation points.
            val locations: ArrayList<Location>? = deviceLocationsManager.getMostRecentLocationsWithMaxAge(resetLength, false)
            var distance = 0.0
            var lastLoc: Location? = null
            // A single point has no leg, so at least two locations are needed before any distance
            // is added.
            if (locations != null && locations.size > 1) {
                for (loc: Location in locations) {
                    if (lastLoc != null) {
                        distance += loc.distanceTo(lastLoc)
                    }
                    lastLoc = loc
                }
            }
            // The distance is shown in metres as formatted by FormattingHelper.
            distanceText?.text = FormattingHelper.formatDistanceMeters(distance)
        }
    }

    /**
     * Marks the stored trail length in the trail adapter. The preference is in milliseconds, so
     * two hours (7,200,000) becomes 7200 s before formatting; values of zero or below are not
     * divided.
     */
    fun updateTrailSelection() {
        var selectedTime = DevicesManager.instance().getTrailLengthPreferenceForDevice(device?.entityId)

        // Only positive values are converted to seconds; zero and negatives pass through
        // unchanged.
        if (selectedTime > 0) {
            selectedTime /= 1000
        }
        trailAdapter?.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(selectedTime.toInt()))
        trailAdapter?.notifyDataSetChanged()
    }

    /**
     * Stores the id, but reloadDogAndDevice looks up the dog and device from the fragment
     * arguments, not from this field.
     */
    fun init(dogId: String) {
        this.dogId = dogId
        reloadDogAndDevice()
    }

    /**
     * Resolves the dog profile and device from the fragment arguments and pushes the device
     * through setDevice. It runs from onCreateView, onResume, each refresh tick and object-store
     * updates.
     */
    fun reloadDogAndDevice() {
        dogProfile = DogUtils.dogProfilesForDogPanel()
                .firstOrNull { dogProfile: DogProfile -> dogProfile.entityId == getDogIdArg() }

        val devices = DevicesManager.instance().devices
        // Counts every device whose active profile is this dog. With two or more, the touch strip
        // is shown so gestures reach the parent through TouchPass.
        val dogDevices = devices.filter { gpsDevice: GPSDevice -> gpsDevice.activeDogProfileId == getDogIdArg() }
        hasMultipleDevices = dogDevices.size > 1
        touchSpace?.visibility = if (hasMultipleDevices) View.VISIBLE else View.GONE
        // An unknown device id goes through setDevice like any other value, and a null device
        // hides the info views.
        setDevice(DevicesManager.instance().getDeviceById(deviceIdArg))
    }

    fun setDogId(dogId: String?) {
        this.dogId = dogId
    }

    fun setDogProfile(profile: DogProfile?) {
        dogProfile = profile
    }

    /**
     * Order matters: the readings are drawn first, then the details and bottom sheet.
     * updateDeviceInfo returns early when the fragment is not added; updateDeviceViews does not.
     */
    fun setDevice(device: GPSDevice?) {
        this.device = device
        updateDeviceInfo(device)
        updateDeviceViews(device)
    }

    fun setFollower(isFollower: Boolean) {
        follower = isFollower
    }

    /**
     * Dog id from the arguments set by newInstance.
     */
    private fun getDogIdArg(): String {
        return arguments?.getString(ARG_DOG_ID) ?: ""
    }

    /**
     * Device id from the arguments, read on each access.
     */
    private val deviceIdArg: String
        get() = arguments?.getString(ARG_DEVICE_ID) ?: ""

    private var follower = false

    /**
     * Binds the views and their listeners from the inflated layout, then fills the interval text.
     * Tracker devices get a one-time config fetch; others get the label derived from the stored
     * reportFrequency. onCreateView calls this before reloadDogAndDevice, so the device-dependent
     * steps here see the device field as it stood before that reload.
     */
    fun initViews(view: View) {
        touchSpace = view.findViewById(R.id.touch_space)
        // forwardTouch passes every event on to TouchPass and returns true, so the strip consumes
        // the touch itself.
        touchSpace?.setOnTouchListener { v, event -> forwardTouch(this, v, event) }

        dogIcon = view.findViewById(R.id.dog_image)
        dogNameText = view.findViewById(R.id.dog_name_text_view)
        brandText = view.findViewById(R.id.device_brand_text_view)
        timeAgoText = view.findViewById(R.id.time_ago_text_view)
        hunterDistanceText = view.findViewById(R.id.hunter_distance_text_view)
        speedText = view.findViewById(R.id.speed_text_view)

        statusText = view.findViewById(R.id.status_text)
        imeiText = view.findViewById(R.id.imei)
        panCard = view.findViewById(R.id.pan_card)
        panCard?.setOnClickListener { v -> onDeviceCardClick(this, v) }
        infoLayout = view.findViewById(R.id.infoLayout)
        infoLayout?.setOnClickListener { v: View? -> onInfoClick(this, v) }
        contentLayout = view.findViewById(R.id.content_layout)
        statusIcon = view.findViewById(R.id.status_image)
        infoFrame = view.findViewById(R.id.info_frame_layout)
        // Any layout change of the frame re-applies the stored fraction with force, because the
        // offset depends on the new heights.
        infoFrame?.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int -> onInfoLayoutChange(this, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) }
        // Attaches the slide-down gesture detector to the info frame; a detected slide is reported
        // to the host through posListener.
        infoFrame?.let { frame ->
            SlideDownDetector(frame) {
                posListener?.slideDownDetected()
            }
        }
        bottomFrame = view.findViewById(R.id.bottom_frame_layout)
        actionLayout = view.findViewById(R.id.actionLayout)
        infoLayout = view.findViewById(R.id.infoLayout)
        infoLayout?.setOnClickListener { v: View? -> onPosClick(this, v) }
        infoView = view.findViewById(R.id.posInfoLayout)
        infoView?.setOnClickListener { v: View? -> onPosAltClick(this, v) }
        batteryText = view.findViewById(R.id.battery_precentage_text_view)
        batteryIcon = view.findViewById(R.id.battery_image_view)
        gsmIcon = view.findViewById(R.id.gsm_image_view)
        distanceText = view.findViewById(R.id.distance_text_view)
        gpsIcon = view.findViewById(R.id.gps_image_view)

        callLayout = view.findViewById(R.id.call_layout)
        garminLayout = view.findViewById(R.id.garmin_layout)

        timeText = view.findViewById(R.id.battery_time_text_view)
        callLayout?.visibility = View.GONE
        garminLayout?.visibility = View.VISIBLE

        phoneCard = view.findViewById(R.id.phone_card)
        // The phone card listener is set only when an activity is present, because the confirm
        // dialog needs it.
        activity?.let { activity ->
            phoneCard?.setOnClickListener { v: View? -> onPhoneCardClick(activity, this, v) }
        }
        dogDetailsCard = view.findViewById(R.id.dog_details_card)

        optionsContainer = view.findViewById(R.id.optionsContainer)
        optionsList = view.findViewById(R.id.optionsList)

        dogDetailsCard?.setOnClickListener { v -> openDogDetails(this, v) }

        resetTrailCard = view.findViewById(R.id.reset_trail_card)
        resetText = view.findViewById(R.id.reset_text)
        resetTrailCard?.setOnClickListener { v: View? -> onResetTrailClick(this, v) }
        trailLengthCard = view.findViewById(R.id.trail_length_card)
        trailText = view.findViewById(R.id.trail_time)
        updateTrailLengthText()
        trailLengthCard?.setOnClickListener { v: View? -> onTrailLengthClick(this, v) }
        intervalCard = view.findViewById(R.id.interval_card)

        // The spinner starts hidden. startFrequencySpinner shows it on its first call and animates
        // it on later ones.
        reportSpinner = view.findViewById(R.id.report_spinner)
        if (reportSpinner != null) reportSpinner!!.visibility = View.GONE

        frequencyText = view.findViewById(R.id.interval_text)

        intervalCard?.setOnClickListener { v: View? -> onIntervalClick(this, v) }

        // Exact vendor "tracker" asks for the live config once; others show the interval label
        // from the stored report frequency when one is set.
        if (device != null && device?.vendor != null && device?.vendor == "tracker") {
            checkTrackerDeviceConfigsOnce()
        } else {
            if (device?.reportFrequency != null) {
                val context: Context? = getContext()
                if (context != null) {
                    frequencyText?.text = if (device?.reportFrequency == "50") context.getString(R.string.trail_frequency) else context.getString(R.string.interval_frequency)
                }
            }
        }

        whistleLayout = view.findViewById(R.id.whistle_layout)
        whistleCard = view.findViewById(R.id.whistle_card)
        refreshIcon = view.findViewById(R.id.refresh_icon)
        refreshDoneIcon = view.findViewById(R.id.refresh_complete_icon)
        whistleCard?.setOnClickListener { v: View? -> onWhistleCardClick(this, v) }
        updateDeviceInfo(device)
    }

    /**
     * Fetches the device configs once without throttle, spinner or polling. It only sets
     * reportFrequency and the interval text from a matching config with non-empty "values". Errors
     * are logged and the current values are left as they are.
     */
    fun checkTrackerDeviceConfigsOnce() {
        device?.let { device ->
            val getDeviceConfigsHandler = GetDeviceConfigsHandler(object : NetworkRequestHandler.NetworkRequestHandlerDelegate {
                override fun doOnExecutionFinished(task: NetworkRequestHandler, e: Error?) {
                    if (e != null) {
                        Timber.e(e.toString())
                        return
                    }
                    val configs = (task as GetDeviceConfigsHandler).jsonObject
                    for (i in 0 until configs.length()) {
                        try {
                            val config = configs.getJSONObject(i)
                            // Same actionId filter as checkTrackerDeviceConfigs: tagged configs
                            // for another brand are skipped, and untagged ones are read.
                            if (config.has("actionId") && config.getString("actionId") != Utils.getActionId(device.brand)) {
                                continue
                            }
                            if (config.has("values") && config.getJSONObject("values").length() != 0) {
                                reportFrequency = config.getJSONObject("values").getInt("interval")
                                frequencyText?.text = FormattingHelper.getTimeFromSecondsTrail(reportFrequency)
                            }
                        } catch (ex: JSONException) {
                            Timber.e(Log.getStackTraceString(ex))
                        }
                    }
                }

                override fun doOnProgressUpdate(handler: NetworkRequestHandler?, vararg progress: Float?) {
                }
            }, device)
            // Initiate the request
            NetworkRequestQueue.instance().scheduleRequestHandler(getDeviceConfigsHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH)
        }
    }

    /**
     * Redraws the header and status from the device: icon, last four characters of the IMEI,
     * brand, dog name, time since the last fix, distance to the hunter, speed, and status text and
     * colour. It also shows the info view and action row and re-applies the panel offset.
     */
    fun updateDeviceDetails(devie: GPSDevice?) {
        touchSpace?.visibility = if (hasMultipleDevices) View.VISIBLE else View.GONE
        infoView?.visibility = View.VISIBLE
        setInfoViewY(true)
        actionLayout?.visibility = View.VISIBLE
        dogIcon?.let { i ->
            i.setImageBitmap(
                    if (devie != null) devie.activeDeviceConfiguration?.getIcon(devie) else null)
        }
        // Shows only the tail of the IMEI: "123456789012345" becomes "2345". Values of four
        // characters or fewer are shown whole.
        val imei = if (devie?.imei != null) devie.imei else ""
        var subImei = imei
        if (subImei != null && subImei.length > 4) {
            subImei = subImei.substring(subImei.length - 4)
        }
        imeiText?.text = subImei
        // A null brand falls back to the vendor, with one vendor value replaced by its display
        // name.
        brandText?.let { t ->
            val brand = if (devie?.brand == null) {
                if (devie?.vendor == "wehunt") "WeHunt" else devie?.vendor
            } else devie.brand
            t.text = brand
        }

        ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile::class.java,
                EnumSet.of(
                        HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY))

        dogProfile?.let { d ->
            dogNameText?.text = d.name
        }

        val loc = devie?.location
        val myloc = HunterLocationManager.instance().mostRecentHunterLocation
        if (loc != null) {
            // A fix time later than now is clamped to now, so the relative-time text never reads
            // as a future time.
            val now: DateTime = DateTime()
            var lastUpdate: DateTime = DateTime(loc.time)
            if (lastUpdate.isAfter(now)) lastUpdate = now
            var hunterDist = 0.0f
            if (myloc != null) {
                hunterDist = loc.distanceTo(myloc)
            }

            // Adding 0.5 before truncating rounds to the nearest metre: 734.6 gives "735 m". Above
            // 1000 m the distance switches to kilometres with two decimals in US format, so 1523
            // gives "1.52 km"; exactly 1000 stays "1000 m".
            var hunterDistance = (hunterDist + 0.5).toInt().toString() + " m"
            if (hunterDist > 1000) {
                hunterDistance = String.format(Locale.US, "%.02f", hunterDist.toDouble() / 1000) + " km"
            }

            val speedField = Math.round(loc.speed).toString() + " km/h"

            var brkinfo = ""
            val l = loc.extras
            if (l != null) {
                // Tracker devices of the "Bark" brand show only a barking or not-barking label
                // from the flags bit. Other devices show a formatted time plus a rounded count in
                // parentheses.
                if (devie?.vendor != null && devie.vendor == "tracker" && (devie.brand != null && devie.brand == "Bark")) {
                    if (l.containsKey("flags")) {
                        // The same flags bit picks both the label and the colour: the bark colour
                        // when set and the resting colour when clear, applied to the status icon
                        // and text.
                        val barkStatus = if (isBarkFlagSet(l.getDouble("flags"))) {
                            getString(R.string.device_barking)
                        } else {
                            getString(R.string.not_barking)
                        }
                        brkinfo = barkStatus

                        context?.let { ctx ->
                            if (isBarkFlagSet(l.getDouble("flags"))) {
                                statusIcon?.setColorFilter(ContextCompat.getColor(ctx, R.color.bark), PorterDuff.Mode.SRC_IN)
                                statusText?.setTextColor(ctx.getColor(R.color.bark))
                            } else {
                                statusIcon?.setColorFilter(ContextCompat.getColor(ctx, R.color.resting), PorterDuff.Mode.SRC_IN)
                                statusText?.setTextColor(ctx.getColor(R.color.resting))
                            }
                        }
                    }
                } else {
                    val brktimed = l.getDouble("brk")
                    val brkis = l.getDouble("brkis")
                    // The time and count are combined only when both keys exist, for example the
                    // formatted time followed by "(3)".
                    if (l.containsKey("brk") && l.containsKey("brkis")) {
                        brkinfo = FormattingHelper.getTimeFromSeconds(Math.round(brktimed).toInt()) + "(" + Math.round(brkis).toString() + ")"
                    }
                    if (l.containsKey("flags")) {
                        context?.let { ctx ->
                            if (isBarkFlagSet(l.getDouble("flags"))) {
                                statusIcon?.setColorFilter(ContextCompat.getColor(ctx, R.color.bark), PorterDuff.Mode.SRC_IN)
                                statusText?.setTextColor(ctx.getColor(R.color.bark))
                            } else {
                                statusIcon?.setColorFilter(ContextCompat.getColor(ctx, R.color.resting), PorterDuff.Mode.SRC_IN)
                                statusText?.setTextColor(ctx.getColor(R.color.resting))
                            }
                        }
                    }
                }
            }
            if (activity != null) {
                try {
                    // When nothing was set above, the status shows "0(0)".
                    if (brkinfo == "") {
                        brkinfo = "0(0)"
                    }

                    // Relative span from the fix time to now, abbreviated, with 0 as the minimum
                    // resolution; the two listed substrings are then removed from the text.
                    val fixedSpan = DateUtils.getRelativeTimeSpanString(lastUpdate.millis, now.millis, 0L, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
                            .replace("sen", "").replace("För", "")
                    timeAgoText?.text = fixedSpan
                    hunterDistanceText?.text = hunterDistance
                    speedText?.text = speedField
                    statusText?.text = brkinfo
                } catch (e: Exception) {
                    Timber.e(Log.getStackTraceString(e))
                }
            }
        }
    }

    /**
     * Configures the vendor-specific parts: the call layout when the stored details have a phone
     * number, intervalSetting for tracker devices, and the garmin_layout row hidden for the third
     * vendor value. For every vendor it then rebuilds whistleSettings and shows the whistle row
     * only when at least one whistle setting exists.
     */
    fun bottomSheetLayout(devie: GPSDevice?) {
        if (devie == null) {
            return
        }
        // deviceDetails is assigned only in this branch; for other vendors it keeps its previous
        // value.
        if (devie.vendor == "wehunt") {
            var d: GPSDetails? = null
            try {
                // Loads the cached details for this IMEI and keeps the first whose IMEI matches.
                // Any failure, including the cast, leaves d null.
                val details = ObjectsStore.getInstance().getObjects(devie.imei, GPSDetails::class.java) as Collection<GPSDetails?>
                d = details.stream().filter { gpsDetails -> gpsDetails?.imei == devie.imei }
                        .findFirst().orElse(null)
            } catch (e: Exception) {
                Timber.e(Log.getStackTraceString(e))
            }
            deviceDetails = d
            if (d != null) {
                // The call layout is only ever made visible here. initViews hides it, so it stays
                // hidden without a non-empty phone number.
                if (d.phone != null && d.phone!!.length > 0) {
                    callLayout?.visibility = View.VISIBLE
                }
            }
        } else {
            // Keeps the first setting whose id is "trackingInterval". A parse failure leaves
            // intervalSetting as it was.
            if (devie.vendor == "tracker") {
                try {
                    val jsonObject = JSONObject(devie.allowedFeatures)
                    val result = jsonObject.getJSONObject("result")
                    val settings = result.getJSONArray("settings")
                    for (i in 0 until settings.length()) {
                        // Stops at the first match; later settings with the same id are ignored.
                        if (settings.getJSONObject(i).has("id") && settings.getJSONObject(i).getString("id") == "trackingInterval") {
                            intervalSetting = settings.getJSONObject(i)
                            break
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(Log.getStackTraceString(e))
                }
            } else if (devie.vendor == "garmin") {
                garminLayout?.visibility = View.GONE
            }
        }

        // Cleared before parsing, so a parse failure leaves only the whistle settings found before
        // the error, or none.
        whistleSettings.clear()
        try {
            val jsonObject = JSONObject(devie.allowedFeatures)
            val result = jsonObject.getJSONObject("result")
            val settings = result.getJSONArray("settings")
            for (i in 0 until settings.length()) {
                if (settings.getJSONObject(i).has("id") && settings.getJSONObject(i).getString("id") == "whistle") {
                    whistleSettings.add(settings.getJSONObject(i))
                }
            }
        } catch (e: Exception) {
            Timber.e(Log.getStackTraceString(e))
        }
        // An empty set hides the whistle row; onWhistleCardClick also ignores clicks in that
        // state.
        whistleLayout?.visibility = if (whistleSettings.isEmpty()) View.GONE else View.VISIBLE

        Log.v("Whistles", whistleSettings.toString())
    }

    /**
     * Collects the collaborators by type. Each one is assigned only when the object implements the
     * interface, so a non-matching host leaves the field as it was.
     */
    public override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a context that implements PosPressed receives the info, pan, select and slide
        // callbacks.
        if (context is PosPressed) {
            posListener = context
        }
        val parent = parentFragment
        if (parent is TouchPass) {
            touchPass = parent
        }
        // The bottom-sheet state comes from two fragment levels up, the parent's parent. onResume
        // reads it to place the info view.
        val grandParent = parentFragment?.parentFragment
        if (grandParent is DogPanelBottomSheetState) {
            bottomSheet = grandParent
        }
    }

    private var bottomSheet: DogPanelBottomSheetState? = null

    /**
     * Preloads the dog profile from the arguments. A missing profile leaves dogProfile untouched
     * rather than clearing it.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val profile = DogUtils.dogProfilesForDogPanel()
                .firstOrNull { dogProfile: DogProfile -> dogProfile.entityId == getDogIdArg() }
        if (profile != null) {
            dogProfile = profile
        }
    }

    /**
     * Inflates the panel layout, binds the views, then resolves the dog and device so the first
     * frame is filled.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dog_panel_info_fragment, container, false)

        // The views must be bound before reloadDogAndDevice, because setDevice writes into them.
        initViews(root)
        reloadDogAndDevice()

        return root
    }

    /**
     * Stops the tracker config poll when the fragment leaves the foreground. The one-second
     * refresh loop is stopped in onStop instead.
     */
    override fun onPause() {
        super.onPause()
        stopPolling()
    }

    /**
     * Refreshes everything when the fragment returns. It reloads the device, updates the reset
     * hint and trail distance, and restores the interval: one vendor parses it from the device,
     * and every other vendor or a null vendor fetches the configs once. It then places the info
     * view to match the bottom sheet.
     */
    override fun onResume() {
        super.onResume()
        reloadDogAndDevice()
        // Same test as showResetTrailOptions: when the reset length equals the preference there is
        // no reset to undo, so the hint is hidden.
        if (DevicesManager.instance().getResetTrailLengthForDevice(device?.entityId) == DevicesManager.instance().getTrailLengthPreferenceForDevice(device?.entityId)) {
            resetText?.visibility = View.GONE
        } else {
            resetText?.visibility = View.VISIBLE
            resetText?.text = getString(R.string.removeReset)
        }
        updateTrailDistance()
        // For one vendor the stored reportFrequency string is parsed. A non-numeric value is
        // logged and leaves the previous value.
        if (device?.vendor != null) {
            if (device?.vendor == "wehunt") {
                try {
                    if (device?.reportFrequency != null) {
                        reportFrequency = device?.reportFrequency?.toInt() ?: 0
                    }
                } catch (e: Exception) {
                    Timber.e(Log.getStackTraceString(e))
                }
            } else {
                checkTrackerDeviceConfigsOnce()
            }
        } else {
            checkTrackerDeviceConfigsOnce()
        }
        // Expanded places the view at fraction 1 and collapsed at 0, both forced. Any other sheet
        // state, or no sheet, keeps the current position.
        if (bottomSheet?.getBottomSheetState() == BottomSheetBehavior.STATE_EXPANDED) {
            setInfoViewY(1f, true)
        } else if (bottomSheet?.getBottomSheetState() == BottomSheetBehavior.STATE_COLLAPSED) {
            setInfoViewY(0f, true)
        }
    }

    /**
     * Registers for object-store updates, then starts the refresh poll.
     */
    override fun onStart() {
        super.onStart()
        val center = NSNotificationCenter.defaultCenter()
        // NSSelector looks the method up by the name handleObjectsStoreUpdated with one
        // NSNotification parameter, so that method's name and signature must stay unchanged.
        center
                .addObserver(this, NSSelector("handleObjectsStoreUpdated", arrayOf(NSNotification::class.java)),
                        "objectsStoreUpdatedNotification", null)
        if (refreshTimer == null) {
            startPolling()
        }
    }

    /**
     * Stops the refresh poll and removes every observer registration this fragment holds in the
     * default notification center.
     */
    override fun onStop() {
        super.onStop()
        stopRefreshTimer()
        NSNotificationCenter.defaultCenter().removeObserver(this)
    }

    /**
     * Calls the phone number from the cached device details after the confirm dialog. Nothing
     * happens without a non-empty number. Any failure in building or starting the call shows the
     * contact error message.
     */
    private fun callDevicePhone() {
        if (deviceDetails?.phone != null && deviceDetails?.phone != "") {
            try {
                val intent = Intent(Intent.ACTION_CALL)
                // Numbers starting with "+" or "0" are used as they are; any other number gets "+"
                // in front, so "123" is dialled as "+123".
                val phoneNumber = if (deviceDetails?.phone != null && deviceDetails?.phone!!.startsWith("+")) {
                    deviceDetails?.phone
                } else if (deviceDetails?.phone != null && deviceDetails?.phone!!.startsWith("0")) {
                    deviceDetails?.phone
                } else "+" + deviceDetails?.phone
                intent.data = Uri.parse("tel:$phoneNumber")
                // Without CALL_PHONE the permission is requested with PERMISSION_PHONE and no call is
                // made. The user has to confirm the call again after granting.
                if (!Permissions.checkPermission(activity, Manifest.permission.CALL_PHONE)) {
                    Permissions.askPermission(activity, Manifest.permission.CALL_PHONE, Permissions.PERMISSION_PHONE)
                } else {
                    activity?.startActivity(intent)
                }
            } catch (e: Exception) {
                UIUtils.showMessage(R.string.buy_plan_contact_error, activity)
                e.printStackTrace()
            }
        }
    }

    /**
     * Static handlers receive the fragment as a parameter and reach its private state directly.
     * The constants name the argument keys and the mode value passed by onFrequencySelected.
     */
    companion object {
        const val ARG_DOG_ID = "dogId"
        const val ARG_DEVICE_ID = "deviceId"
        const val CURRENT_MODE = 1
        /**
         * Creates the fragment with both ids in its arguments; getDogIdArg and deviceIdArg read
         * them back under these keys.
         */
        fun newInstance(dogId: String, deviceId: String): DeviceInfoFragment {
            val fragment = DeviceInfoFragment()
            val args = Bundle()
            args.putString(ARG_DOG_ID, dogId)
            args.putString(ARG_DEVICE_ID, deviceId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Negative-button handler for the call confirmation; it cancels the dialog.
         */
        @JvmStatic
        fun dismissDialog(di: DialogInterface, value: Int) {
            di.cancel()
        }

        /**
         * Hands every touch on the strip to TouchPass and returns true, which consumes the event
         * even when no TouchPass is attached.
         */
        @JvmStatic
        fun forwardTouch(fragment: DeviceInfoFragment, v: View?, event: MotionEvent): Boolean {
            fragment.touchPass?.passTouch(event)
            return true
        }

        /**
         * Maps the tapped label back to a number by comparing it with the two labels used to build
         * the list: the interval label gives 300, the trail label 50, and any other text 0. It
         * records the value as pending, sends it, then closes the panel.
         */
        private fun onFrequencySelected(value300: String?, value50: String?, fragment: DeviceInfoFragment, selected: String?) {
            try {
                // The comparison is by label text, so the labels passed here must be the same
                // strings given to the adapter.
                val newFrequency = if (value300 == selected) 300 else if (value50 == selected) 50 else 0
                fragment.pendingFrequency = newFrequency
                fragment.setReportFrequency(newFrequency.toString(), CURRENT_MODE)
            } catch (e: Exception) {
                Timber.e(Log.getStackTraceString(e))
            }
            fragment.hideActionPanel()
        }

        /**
         * Save succeeded; the spinner stops. The saved values were already applied before the save
         * started.
         */
        private fun onSaveSuccess(fragment: DeviceInfoFragment, entity: HCEntity?, success: Boolean) {
            fragment.stopFrequencySpinner()
        }

        private fun onSaveError(fragment: DeviceInfoFragment, entity: HCEntity?, error: Error?) {
            fragment.stopFrequencySpinner()
        }

        private fun onPosClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.posListener?.openInfoView()
        }

        private fun onPosAltClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.posListener?.openInfoView()
        }

        /**
         * Asks for confirmation before calling the device. Only the positive button calls
         * callDevicePhone, and the dialog can't be dismissed by tapping outside.
         */
        private fun onPhoneCardClick(activity: FragmentActivity, fragment: DeviceInfoFragment, v: View?) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.confirm_call)
            builder.setMessage(R.string.confirm_call_device_message).setCancelable(false)
                    .setPositiveButton(R.string.confirm_call) { di, value -> onCallConfirmed(fragment, di, value) }
                    .setNegativeButton(R.string.no) { di, value -> dismissDialog(di, value) }
            val alert = builder.create()
            try {
                alert.show()
            } catch (e: WindowManager.BadTokenException) {
                Timber.e(Log.getStackTraceString(e))
            }
        }

        private fun onCallConfirmed(fragment: DeviceInfoFragment, di: DialogInterface, value: Int) {
            fragment.callDevicePhone()
        }

        /**
         * Opens the dog details screen for the dog id from the arguments, with a flag that marks
         * the dog panel as the caller.
         */
        private fun openDogDetails(fragment: DeviceInfoFragment, v: View?) {
            val intent = Intent(fragment.activity, DogDetailsActivity::class.java)
            intent.putExtra("fromDogPanel", true)
            intent.putExtra("dog_id", fragment.getDogIdArg())
            fragment.startActivity(intent)
        }

        /**
         * Builds the reset content first, then applies the shared toggle rule: flip visibility
         * only when no card or this card was selected, then highlight or clear based on the
         * resulting visibility.
         */
        private fun onResetTrailClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.showResetTrailOptions()
            if (fragment.selectedButton == null || fragment.selectedButton === ButtonType.RESET_TRAIL) {
                fragment.hideActionPanel()
            }
            // Check if options are currently visible
            fragment.selectedButton = ButtonType.RESET_TRAIL
            if (fragment.optionsContainer != null && fragment.optionsContainer!!.visibility == View.VISIBLE) {
                // Options are open, highlight reset trail button
                fragment.highlightCard(fragment.resetTrailCard)
                fragment.resetCardTints(listOf(fragment.whistleCard, fragment.trailLengthCard, fragment.intervalCard), false)
            } else {
                // Options are closed, clear highlights
                fragment.resetCardTints(listOf(fragment.whistleCard, fragment.trailLengthCard, fragment.resetTrailCard, fragment.intervalCard))
            }
        }

        /**
         * Alternates the map pan between the current user's entity id and this device, based on
         * panned. Both branches flip the flag, but the device branch does no pan when the device
         * has no entity id.
         */
        private fun onDeviceCardClick(fragment: DeviceInfoFragment, v: View?) {
            if (fragment.panned) {
                if (fragment.posListener != null) {
                    fragment.posListener!!.panToDevice(SecurityManager.defaultSecurityManager().user.entityId)
                }
                fragment.panned = false
            } else {
                val entityId = fragment.device?.entityId
                if (entityId != null) {
                    fragment.posListener?.panToDevice(entityId)
                }
                fragment.panned = true
            }
        }

        private fun onInfoClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.posListener?.openInfoView()
        }

        /**
         * Re-applies the current fraction with force whenever the info frame's bounds change; the
         * bounds values themselves are not used.
         */
        private fun onInfoLayoutChange(fragment: DeviceInfoFragment, v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            fragment.setInfoViewY(fragment.infoViewY, true)
        }

        /**
         * Resets the device's trail, rebuilds the reset cards to show the new state, and
         * recomputes the distance over the new window.
         */
        private fun onResetTrailConfirm(fragment: DeviceInfoFragment, v: View?) {
            DevicesManager.instance().resetTrail(fragment.device?.entityId)
            fragment.showResetTrailOptions()
            fragment.updateTrailDistance()
        }

        /**
         * Undoes the trail reset, then refreshes the reset cards and the distance the same way as
         * onResetTrailConfirm.
         */
        private fun onRemoveResetConfirm(fragment: DeviceInfoFragment, v: View?) {
            DevicesManager.instance().removeTrailReset(fragment.device?.entityId)
            fragment.showResetTrailOptions()
            fragment.updateTrailDistance()
        }

        /**
         * Turns a label such as "12 h" into a preference in milliseconds. The leading number is
         * read, and 10 is taken as minutes while every other number is taken as hours. Then the
         * text, distance and selection are refreshed. A label without a leading integer is logged
         * and changes nothing.
         */
        private fun onTrailLengthSelected(fragment: DeviceInfoFragment, arg: String) {
            val parts = arg.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            var timeValue: Int
            try {
                timeValue = parts[0].toInt()
                // Examples: "10 min" gives 600,000 ms, and "48 h" gives 172,800,000 ms. A label
                // such as "10 h" would also be read as minutes, because only the number is
                // checked.
                if (timeValue == 10) DevicesManager.instance().setTrailLengthPreference(TimeUnit.MINUTES.toMillis(timeValue.toLong()), fragment.device?.entityId) else DevicesManager.instance().setTrailLengthPreference(TimeUnit.HOURS.toMillis(timeValue.toLong()), fragment.device?.entityId)
                fragment.updateTrailLengthText()
                fragment.updateTrailDistance()
                fragment.updateTrailSelection()
            } catch (e: Exception) {
                Timber.e(Log.getStackTraceString(e))
                return
            }
        }

        /**
         * Same sequence as the reset card: build the trail-length content, apply the toggle rule,
         * then highlight or clear based on the resulting visibility.
         */
        private fun onTrailLengthClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.showTrailLengthOptions()
            if (fragment.selectedButton == null || fragment.selectedButton === ButtonType.TRAIL_LENGTH) {
                fragment.hideActionPanel()
            }
            // Check if options are currently visible
            fragment.selectedButton = ButtonType.TRAIL_LENGTH
            if (fragment.optionsContainer != null && fragment.optionsContainer!!.visibility == View.VISIBLE) {
                // Options are open, highlight trail length button
                fragment.highlightCard(fragment.trailLengthCard)
                fragment.resetCardTints(listOf(fragment.whistleCard, fragment.resetTrailCard, fragment.intervalCard), false)
            } else {
                // Options are closed, clear highlights
                fragment.resetCardTints(listOf(fragment.whistleCard, fragment.trailLengthCard, fragment.resetTrailCard, fragment.intervalCard))
            }
        }

        private fun onIntervalClick(fragment: DeviceInfoFragment, v: View?) {
            fragment.toggleIntervalOptions()
        }

        /**
         * With no whistle settings the click does nothing, so the panel is not toggled and no card
         * is highlighted.
         */
        private fun onWhistleCardClick(fragment: DeviceInfoFragment, v: View?) {
            if (fragment.whistleSettings.isEmpty()) return
            fragment.onCommandClick()
        }
    }
}
