/*
 * Renders one GPS tracker as a details row and wires its controls: populateDataView caches the
 * row's views in a ViewHolder, swaps in the newest device from DevicesManager while carrying over
 * separately loaded fields, then runs bind methods for staleness, battery, signals, UHF,
 * subscription/status, report interval, trail and hunt switches. User actions on the row change
 * the report frequency through retried network requests, store trail length preferences, toggle
 * hunt visibility, place a phone call or open device and tracker-config screens. The row is itself
 * the network delegate for frequency-sync and GPS-info requests, telling them apart by sender
 * type, and a successful sync can chain into an info fetch. A main-looper loop re-fetches tracker
 * configs every 16 seconds while the current and updated intervals differ, then stops and
 * broadcasts FREQUENCY_CHANGED once they match. Bind methods read the shared holder field, so
 * populateDataView must have run before they touch views.
 */
package se.jalbemex.wehunt.navdrawer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.utils.network.NetworkRequestQueue.NetworkRequestPriority;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;
import com.briririx.utils.UIUtils.BaseDetailsRow;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.GetDeviceConfigsHandler;
import se.jalbemex.wehunt.devices.GetTrucGPSInfo;
import se.jalbemex.wehunt.devices.GetWeHuntGPSInfo;
import se.jalbemex.wehunt.devices.SynchGPSReportFrequencyRequestHandler;
import se.jalbemex.wehunt.devices.TrackerConfigsActivity;
import se.jalbemex.wehunt.devices.UpdateGPSReportFrequencyRequestHandler;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.GPSDevice.HuntActiveStatus;
import se.jalbemex.wehunt.devices.model.GPSDevice.HuntVisibilityStatus;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.devices.ui.GPSActivity;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.Permissions;

public class GPSDeviceRow implements BaseDetailsRow, NetworkRequestHandlerDelegate
{
    /**
     * Log tag passed to every Log call in this row.
     */
    public static String TAG = "GPSDeviceRow";
    /**
     * Used for resources, dialogs, intents, broadcasts and list refreshes; a null check exists
     * only in onFrequencyUpdateFailed and callChangeGPSDevice.
     */
    public final WeHuntActivity activity;
    /**
     * Replaced in populateDataView by the DevicesManager copy when one exists, so later callbacks
     * act on that newer object.
     */
    public GPSDevice device;
    /**
     * True while the config poll loop keeps rescheduling itself; set by pollRunnable, cleared by
     * stopTrackerPolling, and read by the config callback so a failing or pending check starts a
     * loop only when none is running.
     */
    public boolean pollingActive = false;
    /**
     * Set by populateDataView; most UI helpers check it for null because network callbacks can
     * arrive before the row has been bound.
     */
    public ViewHolder holder;
    /**
     * Set by synchFrequency and cleared when the sync request succeeds or when any request reports
     * an error, so at most one sync is queued at a time.
     */
    public boolean syncInProgress = false;
    /**
     * Set once a GetWeHuntGPSInfo result has been applied, which stops later sync completions from
     * fetching the same info again.
     */
    public boolean weHuntInfoLoaded = false;
    public View dataView = null;
    /**
     * False while the refresh icon's rotation runs, so bindInterval does not restart an animation
     * that is still in progress.
     */
    public boolean rotationIdle = true;
    /**
     * Epoch milliseconds of the last Truc info request; starting at 0 means the first
     * fetchTrucGpsInfo call always passes the five-minute throttle.
     */
    public long lastTrucRequestTime = 0;
    /**
     * Interval read from the config's "values" object; compared with updatedInterval to decide
     * whether a change is still pending.
     */
    public int currentInterval;
    /**
     * Interval from the config's "updatedValues", or the value returned by TrackerConfigsActivity;
     * differing from currentInterval means the tracker has not yet applied it.
     */
    public int updatedInterval;
    /**
     * Main-looper handler created lazily by startTrackerPolling; pollRunnable reschedules itself
     * only while it is non-null.
     */
    public Handler handler;
    /**
     * Time passed to the last checkTrackerDeviceConfigs call that got past its debounce; null
     * until the first check.
     */
    public DateTime lastCheckTime;
    /**
     * Registered in the constructor only when the activity is not in the RESUMED state; otherwise
     * it stays null and the config layout click launches nothing.
     */
    public ActivityResultLauncher<Intent> trackerLauncher;
    /**
     * One poll tick: runs a config check when needed, then reposts itself after 16000 ms for as
     * long as pollingActive stays true.
     */
    public Runnable pollRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                // A check runs on the first tick, when polling is not yet active, or when the last
                // check is older than 10 seconds; with a check at 0 s and the next tick at 16 s,
                // 16 > 10, so every regular tick checks again.
                if (!pollingActive || lastCheckTime.isBefore(DateTime.now().toInstant().minus(Duration.standardSeconds(10))))
                {
                    checkTrackerDeviceConfigs(DateTime.now());
                    pollingActive = true;
                }
            }
            finally
            {
                // Sits in finally so the loop keeps its 16-second cadence even if the check
                // throws; stopTrackerPolling clears pollingActive, which ends the chain at this
                // point.
                if (handler != null && pollingActive)
                    handler.postDelayed(pollRunnable, 16000);
            }
        }
    };

    /**
     * Trail lengths in milliseconds, for example 10 * 60 * 1000 = 600,000 and 48 * 60 * 60 * 1000
     * = 172,800,000; they are stored as per-device preferences and matched exactly by
     * updateTrailButtons.
     */
    public static final long TRAIL_LENGTH_10_MINUTES = 10 * 60 * 1000L;
    public static final long TRAIL_LENGTH_1_HOUR = 1 * 60 * 60 * 1000L;
    public static final long TRAIL_LENGTH_6_HOURS = 6 * 60 * 60 * 1000L;
    public static final long TRAIL_LENGTH_12_HOURS = 12 * 60 * 60 * 1000L;
    public static final long TRAIL_LENGTH_24_HOURS = 24 * 60 * 60 * 1000L;
    public static final long TRAIL_LENGTH_48_HOURS = 48 * 60 * 60 * 1000L;

    /**
     * Caches the row's child views so populateDataView looks each id up once per inflated view,
     * then reuses them through the view's tag.
     */
    public static class ViewHolder
    {
        public TextView titleView;
        public ImageView batteryIconView;
        public ImageView gpsSignalView;
        public ImageView gsmSignalView;
        public ImageView gsmSignalAlertView;
        public ImageView gpsSignalAlertView;
        public ImageView batteryView;
        public ImageView statusStaleView;
        public TextView batteryText;
        public TextView gpsText;
        public TextView gsmText;
        public ProgressBar statusProgress;
        public TextView speedOverrideText;
        public TextView frequency10Text;
        public TextView frequency50Text;
        public TextView intervalText;
        public ProgressBar callProgress;
        public RelativeLayout trailLayout;
        public ImageView trailIconView;
        public TextView trail10MinText;
        public TextView trail1HText;
        public TextView trail6HText;
        public TextView trail12HText;
        public TextView trail24HText;
        public TextView trail48HText;
        public View detailsView;
        public View callButtonView;
        public ProgressBar callLoadingProgress;
        public SwitchCompat showDeviceSwitch;
        public ImageView huntIconView;
        public ProgressBar huntProgress;
        public SwitchCompat huntVisibilitySwitch;
        public TextView uhfText;
        public TextView uhfLabelText;
        public ImageView subscriptionIconView;
        public TextView subscriptionText;
        public ImageView refreshIconView;
        public ImageView refreshIconView2;
        public ProgressBar intervalProgress;
        public LinearLayout configLayout;
    }

    /**
     * Keeps the device and activity, and may register a result launcher that receives the interval
     * chosen in TrackerConfigsActivity.
     */
    public GPSDeviceRow(GPSDevice device, final WeHuntActivity activity)
    {
        this.device = device;
        this.activity = activity;

        // The launcher is registered only when the activity is not resumed; on a resumed activity
        // this step is skipped and trackerLauncher remains null.
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED)
        {
            trackerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Only RESULT_OK with data is used; a cancelled or empty result leaves
                    // updatedInterval unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Log.d(TAG, "OK");
                        Intent data = result.getData();
                        if (data != null)
                        {
                            // -1 is the default returned when the "updatedInterval" extra is
                            // absent, so that case sends no command.
                            int value = data.getIntExtra("updatedInterval", -1);
                            if (value != -1)
                            {
                                // Stored before the command so that bindInterval and the next
                                // config launch show the requested value.
                                updatedInterval = value;
                                sendTrackerCommand(this.device, value);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Sets every trail button to unselected, then selects the one whose constant equals
     * trailLength exactly; a stored value matching none of the six constants leaves all buttons
     * unselected.
     */
    public final void updateTrailButtons(long trailLength)
    {
        holder.trail10MinText.setBackgroundResource(R.drawable.unselected_button_background);
        holder.trail1HText.setBackgroundResource(R.drawable.unselected_button_background);
        holder.trail6HText.setBackgroundResource(R.drawable.unselected_button_background);
        holder.trail12HText.setBackgroundResource(R.drawable.unselected_button_background);
        holder.trail24HText.setBackgroundResource(R.drawable.unselected_button_background);
        holder.trail48HText.setBackgroundResource(R.drawable.unselected_button_background);

        if (trailLength == TRAIL_LENGTH_48_HOURS)
        {
            holder.trail48HText.setBackgroundResource(R.drawable.selected_button_background);
        }
        else if (trailLength == TRAIL_LENGTH_24_HOURS)
        {
            holder.trail24HText.setBackgroundResource(R.drawable.selected_button_background);
        }
        else if (trailLength == TRAIL_LENGTH_12_HOURS)
        {
            holder.trail12HText.setBackgroundResource(R.drawable.selected_button_background);
        }
        else if (trailLength == TRAIL_LENGTH_6_HOURS)
        {
            holder.trail6HText.setBackgroundResource(R.drawable.selected_button_background);
        }
        else if (trailLength == TRAIL_LENGTH_1_HOUR)
        {
            holder.trail1HText.setBackgroundResource(R.drawable.selected_button_background);
        }
        else if (trailLength == TRAIL_LENGTH_10_MINUTES)
        {
            holder.trail10MinText.setBackgroundResource(R.drawable.selected_button_background);
        }
    }

    /**
     * Shows the UHF channel with its label, or hides both when the device has no channel.
     */
    public final void bindUhfChannel(ViewHolder h)
    {
        if (device.getUHFChannel() != null)
        {
            h.uhfText.setVisibility(View.VISIBLE);
            h.uhfLabelText.setVisibility(View.VISIBLE);
            // Zero-pads to three digits, so channel 7 is shown as "007" and 123 stays "123".
            h.uhfText.setText(String.format("%03d", device.getUHFChannel()));
        }
        else
        {
            h.uhfText.setVisibility(View.GONE);
            h.uhfLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * Three states: no status timestamp shows only the progress spinner; a timestamp without
     * battery data hides the battery icon and text; otherwise the icon comes from DevicesManager
     * and the text is made visible.
     */
    public final void bindBattery(ViewHolder h)
    {
        if (device.getStatusUpdated() != null)
        {
            h.batteryView.setVisibility(View.VISIBLE);
            h.statusProgress.setVisibility(View.GONE);
            if (device.getBattery() != null)
            {
                double value = Double.valueOf(device.getBattery());
                Drawable res = DevicesManager.getBatteryIcon(WeHuntApplication.getContext(), value);
                // A null drawable from DevicesManager hides only the icon, while the battery text
                // stays visible.
                if (res != null)
                {
                    h.batteryView.setBackgroundDrawable(res);
                }
                else
                {
                    h.batteryView.setVisibility(View.GONE);
                }
                h.batteryText.setVisibility(View.VISIBLE);
            }
            else
            {
                h.batteryView.setVisibility(View.GONE);
                h.batteryText.setVisibility(View.GONE);
            }
        }
        else
        {
            h.batteryView.setVisibility(View.GONE);
            h.batteryText.setVisibility(View.GONE);
            h.statusProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a GPS signal icon when status and signal data exist; otherwise it hides the icon, its
     * alert marker and its text, overriding whatever bindStatusStaleness set on the alert.
     */
    public final void bindGpsSignal(ViewHolder h)
    {
        if (device.getStatusUpdated() != null && device.getGPSSignal() != null)
        {
            h.gpsSignalView.setVisibility(View.VISIBLE);
            double value = Double.valueOf(device.getGPSSignal());
            Drawable res = DevicesManager.getGPSSignalIcon(WeHuntApplication.getContext(), value);
            if (res != null)
            {
                h.gpsSignalView.setBackgroundDrawable(res);
            }
            else
            {
                h.gpsSignalView.setVisibility(View.GONE);
            }
        }
        else
        {
            h.gpsSignalAlertView.setVisibility(View.GONE);
            h.gpsSignalView.setVisibility(View.GONE);
            h.gpsText.setVisibility(View.GONE);
        }
    }

    /**
     * Same logic as bindGpsSignal for the GSM signal: icon from DevicesManager when data exists,
     * otherwise icon, alert and text are all hidden.
     */
    public final void bindGsmSignal(ViewHolder h)
    {
        if (device.getStatusUpdated() != null && device.getGSMSignal() != null)
        {
            h.gsmSignalView.setVisibility(View.VISIBLE);

            double value = Double.valueOf(device.getGSMSignal());
            Drawable res = DevicesManager.getGSMSignalIcon(WeHuntApplication.getContext(), value);
            if (res != null)
            {
                h.gsmSignalView.setBackgroundDrawable(res);
            }
            else
            {
                h.gsmSignalView.setVisibility(View.GONE);
            }
        }
        else
        {
            h.gsmSignalAlertView.setVisibility(View.GONE);
            h.gsmSignalView.setVisibility(View.GONE);
            h.gsmText.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses an icon and message for the connection state and formats the message with a time;
     * both views start hidden and are shown only once a date is known.
     */
    public final void bindTrucStatus(ViewHolder h)
    {
        h.subscriptionText.setVisibility(View.GONE);
        h.subscriptionIconView.setVisibility(View.GONE);

        Date date = null;
        int stringId = R.string.tractive_gpstracker_online;

        // Without Truc status data the state comes from the device's own status timestamp alone;
        // with no timestamp either, the row shows nothing.
        if (device.getTrucUpdated() == null || device.getTrucStatus() == null)
        {
            if (device.getStatusUpdated() == null)
                return;

            date = device.getStatusUpdated();

            // 15 * 60 * 1000 = 900,000 ms; a status from 20 minutes ago gets the alarm icon and
            // the "last updated" text, one from 5 minutes ago the wifi icon and the "online" text.
            if (date.getTime() < System.currentTimeMillis() - 15 * 60 * 1000L)
            {
                h.subscriptionIconView.setImageResource(R.drawable.status_label_alarm_sender_keybord_48dp);
                stringId = R.string.tractive_gpstracker_last_updated;
            }
            else
            {
                h.subscriptionIconView.setImageResource(R.drawable.wifi_48dp);
            }
        }
        else
        {
            date = device.getTrucUpdated();
            int status = device.getTrucStatus();

            // For codes 2001 and 2002 the shown state falls back on the device's own status
            // timestamp, using the same 15-minute rule; without that timestamp the Truc update
            // time is shown as "last updated".
            if (status == 2001 || status == 2002)
            {
                if (device.getStatusUpdated() == null)
                {
                    h.subscriptionIconView.setImageResource(R.drawable.status_label_alarm_sender_keybord_48dp);
                    stringId = R.string.tractive_gpstracker_last_updated;
                }
                else
                {
                    date = device.getStatusUpdated();
                    if (date.getTime() >= System.currentTimeMillis() - 15 * 60 * 1000L)
                    {
                        h.subscriptionIconView.setImageResource(R.drawable.wifi_48dp);
                    }
                    else
                    {
                        h.subscriptionIconView.setImageResource(R.drawable.status_label_alarm_sender_keybord_48dp);
                        stringId = R.string.tractive_gpstracker_last_updated;
                    }
                }
            }
            else if (status == 401)
            {
                h.subscriptionIconView.setImageResource(R.drawable.warning_48dp);
                stringId = R.string.tractive_gpstracker_unauthorised_access;
            }
            else
            {
                h.subscriptionIconView.setImageResource(R.drawable.warning_48dp);
                stringId = R.string.tractive_gpstracker_cannot_connect;
            }
        }

        // The chosen date is formatted by its age and inserted into the chosen string.
        if (date != null && stringId != 0)
        {
            h.subscriptionIconView.setVisibility(View.VISIBLE);

            // Today shows only the time, wrapped in R.string.at; dates within six days show
            // weekday and time; older dates show day, written month, year and time.
            if (DateUtils.isToday(date))
            {
                h.subscriptionText.setText(activity.getResources().getString(
                    stringId, activity.getResources().getString(R.string.at, DateUtils.getOnlyTimeDateFormat().format(date))));
            }
            else if (DateUtils.isWithinGivenNumberOfDays(date, 6))
            {
                h.subscriptionText.setText(activity.getResources().getString(stringId, DateUtils.getWeekDayAndTimeDateFormat().format(date)));
            }
            else
            {
                h.subscriptionText.setText(
                    activity.getResources().getString(stringId, DateUtils.getDayAndWrittenMonthAndYearAndTime().format(date)));
            }

            h.subscriptionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the status/subscription area, binds the connection state, then asynchronously checks
     * the GPS subscription, which may replace the text with an expiry warning.
     */
    public final void bindSubscription(ViewHolder h)
    {
        holder.subscriptionText.setText(null);
        holder.subscriptionText.setVisibility(View.GONE);
        holder.subscriptionIconView.setVisibility(View.GONE);

        // A null vendor passes this filter; only devices with a vendor other than "wehunt" are
        // skipped.
        if (device == null || (device.getVendor() != null && !device.getVendor().equals("wehunt")))
            return;

        if (device == null || device.getImei() == null)
            return;

        bindTrucStatus(h);

        // The callback can run after the row has been rebound, and it writes into the views
        // captured in h at call time.
        SubscriptionManager.instance().getGpsSubscription(device.getImei(), (s) -> {
            if (s != null)
            {
                final Date today = Calendar.getInstance().getTime();
                // Only an expiry earlier than now replaces the text and icon; an active
                // subscription keeps the text set by bindTrucStatus.
                if (s.getSubscriptionExpires().before(today))
                {
                    h.subscriptionText.setText(
                        activity.getString(R.string.subscription_expired, DateUtils.getNoTimeDateFormat().format(s.getSubscriptionExpires())));

                    h.subscriptionIconView.setImageResource(R.drawable.warning_48dp);
                }

                // Makes both views visible whenever a subscription is found, expired or not.
                holder.subscriptionText.setVisibility(View.VISIBLE);
                holder.subscriptionIconView.setVisibility(View.VISIBLE);
            }
        });
    }

    public final void bindNothing(ViewHolder h)
    {
    }

    @Override
    public int getViewType()
    {
        // View type of GPS device rows
        return 14;
    }

    /**
     * Keeps the inflated view in dataView as well as returning it to the caller.
     */
    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent)
    {
        dataView = inflater.inflate(R.layout.fragment_device_row, parent, false);
        return dataView;
    }

    @Override
    public void handleSelection()
    {
    }

    /**
     * The row reports itself as not selectable; handleSelection is empty.
     */
    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public boolean isCorrectViewType(View dataView)
    {
        return false;
    }

    /**
     * Binds the row: builds or reuses the ViewHolder, reattaches listeners, refreshes the device
     * object, then runs every bind step and sets visibility by device kind and hunt state.
     */
    @Override
    public void populateDataView(View dataView)
    {
        // A view that has been bound before carries its ViewHolder as its tag, so the findViewById
        // lookups run only for a freshly inflated view.
        holder = (ViewHolder) dataView.getTag();
        if (holder == null)
        {
            holder = new ViewHolder();
            holder.titleView = (TextView) dataView.findViewById(R.id.device_title_view);
            holder.batteryIconView = (ImageView) dataView.findViewById(R.id.battery_icon_view);
            holder.batteryView = (ImageView) dataView.findViewById(R.id.battery_view);
            holder.statusStaleView = (ImageView) dataView.findViewById(R.id.status_stale_view);
            holder.batteryText = (TextView) dataView.findViewById(R.id.battery_text);
            holder.gpsSignalView = (ImageView) dataView.findViewById(R.id.gps_signal_view);
            holder.gpsSignalAlertView = (ImageView) dataView.findViewById(R.id.gps_signal_alert_view);
            holder.gpsText = (TextView) dataView.findViewById(R.id.gps_text);
            holder.gsmSignalView = (ImageView) dataView.findViewById(R.id.gsm_signal_view);
            holder.gsmSignalAlertView = (ImageView) dataView.findViewById(R.id.gsm_signal_alert_view);
            holder.gsmText = (TextView) dataView.findViewById(R.id.gsm_text);
            holder.statusProgress = (ProgressBar) dataView.findViewById(R.id.status_progress);
            holder.speedOverrideText = (TextView) dataView.findViewById(R.id.speed_override_switch);
            holder.frequency10Text = (TextView) dataView.findViewById(R.id.button_10min);
            holder.frequency50Text = (TextView) dataView.findViewById(R.id.button_50min);
            holder.callProgress = (ProgressBar) dataView.findViewById(R.id.call_progress);
            holder.trailLayout = (RelativeLayout) dataView.findViewById(R.id.trail_layout);
            holder.trailIconView = (ImageView) dataView.findViewById(R.id.trail_icon_view);
            holder.trail10MinText = (TextView) dataView.findViewById(R.id.trail_10min_text);
            holder.trail1HText = (TextView) dataView.findViewById(R.id.trail_1h_text);
            holder.trail6HText = (TextView) dataView.findViewById(R.id.trail_6h_text);
            holder.trail12HText = (TextView) dataView.findViewById(R.id.trail_12h_text);
            holder.trail24HText = (TextView) dataView.findViewById(R.id.trail_24h_text);
            holder.trail48HText = (TextView) dataView.findViewById(R.id.trail_48h_text);
            holder.detailsView = dataView.findViewById(R.id.details_view);
            holder.callLoadingProgress = (ProgressBar) dataView.findViewById(R.id.call_loading_progress);
            holder.callButtonView = dataView.findViewById(R.id.call_button_view);
            holder.showDeviceSwitch = (SwitchCompat) dataView.findViewById(R.id.show_switch);
            holder.huntVisibilitySwitch = (SwitchCompat) dataView.findViewById(R.id.hunt_visibility_switch);
            holder.huntIconView = (ImageView) dataView.findViewById(R.id.hunt_icon_view);
            holder.huntProgress = (ProgressBar) dataView.findViewById(R.id.hunt_progress);
            holder.huntProgress.setVisibility(View.GONE);
            holder.uhfLabelText = (TextView) dataView.findViewById(R.id.uhf_label_text);
            holder.uhfText = (TextView) dataView.findViewById(R.id.uhf_text);
            holder.subscriptionIconView = (ImageView) dataView.findViewById(R.id.subscription_icon_view);
            holder.subscriptionText = (TextView) dataView.findViewById(R.id.subscription_text);
            holder.refreshIconView = (ImageView) dataView.findViewById(R.id.refresh_icon_view);
            holder.refreshIconView2 = (ImageView) dataView.findViewById(R.id.refresh_icon_view_2);
            holder.intervalText = (TextView) dataView.findViewById(R.id.interval_text);
            holder.configLayout = (LinearLayout) dataView.findViewById(R.id.config_layout);
            holder.intervalProgress = (ProgressBar) dataView.findViewById(R.id.interval_progress);

            dataView.setTag(holder);
        }

        // Listeners are set on every bind because the view may be reused for a different row
        // object, and each lambda captures this row.
        holder.huntIconView.setOnClickListener(this::onShowInfoClicked);

        // The first button sends "300" and the second "50"; both start with retryCount 0, and
        // setReportFrequency does nothing if that value is already stored.
        holder.frequency10Text.setOnClickListener(v -> setReportFrequency("300", 0));
        holder.frequency50Text.setOnClickListener(v -> setReportFrequency("50", 0));
        holder.trailIconView.setOnClickListener(this::onResetTrailClicked);
        holder.trail10MinText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_10_MINUTES));
        holder.trail1HText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_1_HOUR));
        holder.trail6HText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_6_HOURS));
        holder.trail12HText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_12_HOURS));
        holder.trail24HText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_24_HOURS));
        holder.trail48HText.setOnClickListener(v -> setTrailLength(TRAIL_LENGTH_48_HOURS));
        holder.detailsView.setOnClickListener(this::onDetailsClicked);
        // Asks for confirmation before dialing; only the positive button calls onCallConfirmed.
        holder.callButtonView.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.call)
                .setMessage(R.string.confirm_call_gps_device)
                .setCancelable(false)
                .setPositiveButton(R.string.call, this::onCallConfirmed)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

            final Dialog dlg = builder.create();
            try
            {
                // BadTokenException is thrown when the activity's window is gone, and the dialog
                // is then silently dropped.
                dlg.show();
            }
            catch (WindowManager.BadTokenException e)
            {
                // ignore dialog if window is not active anymore
            }
        });

        // Resets the frequency spinner and re-enables the buttons, which matters when a reused
        // view still shows a loading state.
        hideLoading();

        // Check latest status
        if (device != null)
        {
            // Check if we have received an update which could contain new phoneNo and uhf information
            GPSDevice latestDevice = DevicesManager.instance().getDeviceById(device.getEntityId());
            // DevicesManager may hold a newer object; phone number, UHF, speaker, Truc status and
            // listen-in are loaded separately by this row, so they are copied over before the swap
            // to keep them.
            if (latestDevice != null)
            {
                latestDevice.setPhoneNo(device.getPhoneNo());
                latestDevice.setUHFChannel(device.getUHFChannel());
                latestDevice.setHasSpeaker(device.getHasSpeaker());
                latestDevice.setTrucStatus(device.getTrucStatus());
                latestDevice.setTrucUpdated(device.getTrucUpdated());
                latestDevice.setListenIn(device.getListenIn());
                device = latestDevice;
            }
        }

        if (device == null)
            return;

        // Phone number is tri-state: "" means known to have none and hides the call button, a
        // non-empty value enables it, and null means not yet loaded.
        if (device.getPhoneNo() != null)
        {
            if (device.getPhoneNo().equals(""))
            {
                holder.callButtonView.setVisibility(View.GONE);
            }
            else
            {
                holder.callButtonView.setClickable(true);
                holder.callLoadingProgress.setVisibility(View.GONE);
            }
        }
        else
        {
            // While the number is unknown, local devices and non-"wehunt" vendors get an INVISIBLE
            // spinner, which keeps layout space without animating, because getGPSInfo never
            // fetches a number for them.
            if (device instanceof LocalGPSDevice || (device.getVendor() != null && !device.getVendor().equals("wehunt")))
            {
                holder.callLoadingProgress.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.callLoadingProgress.setVisibility(View.VISIBLE);
            }

            holder.callButtonView.setClickable(false);
        }

        // Staleness runs before the signal binds so that, when signal data is missing, those binds
        // can hide the alert markers it just showed.
        bindStatusStaleness(holder);
        bindBattery(holder);
        bindGpsSignal(holder);
        bindGsmSignal(holder);
        bindUhfChannel(holder);
        bindSubscription(holder);
        bindInterval();

        // Either requests fresh Truc info, throttled to once per five minutes, or rebinds the
        // cached status.
        fetchTrucGpsInfo(holder);

        updateFrequencyButtons(device.getReportFrequency());

        // Hidden by default; only third-party devices of brand "Active" show the tracker-config
        // entry below.
        holder.configLayout.setVisibility(View.GONE);
        device.getActiveConfigurationId();

        // The stored trail length selects which trail button is highlighted.
        long trailLength = DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId());
        updateTrailButtons(trailLength);

        // Local devices have no details screen, phone, frequency or speed controls.
        if (device instanceof LocalGPSDevice)
        {
            holder.detailsView.setVisibility(View.GONE);
            holder.callButtonView.setVisibility(View.GONE);
            holder.frequency10Text.setVisibility(View.GONE);
            holder.frequency50Text.setVisibility(View.GONE);
            holder.speedOverrideText.setVisibility(View.GONE);
        }
        else if (device.isThirdParty())
        {
            holder.callButtonView.setVisibility(View.GONE);
            holder.frequency10Text.setVisibility(View.GONE);
            holder.frequency50Text.setVisibility(View.GONE);
            holder.speedOverrideText.setVisibility(View.GONE);
            if (device.getBrand() != null && device.getBrand().equals("Active"))
            {
                holder.speedOverrideText.setVisibility(View.VISIBLE);
                holder.configLayout.setVisibility(View.VISIBLE);
            }
            else
                holder.configLayout.setVisibility(View.GONE);
        }

        // A started hunt group uses the per-hunt active/visible switches; otherwise the local
        // show-device preference switch is bound.
        final HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
        if (activeGroup != null && activeGroup instanceof HuntGroup)
        {
            HuntGroup huntGroup = (HuntGroup) activeGroup;

            if (huntGroup.isStarted())
            {
                bindHuntGroupStatus(holder, huntGroup);
            }
            else
            {
                // For a hunt group that has not started, the group looked up by its hunt area
                // group id is passed on.
                final HCGroup group = HuntDataManager.sharedInstance().getGroupWithId(huntGroup.getHuntAreaGroupId());
                bindWeHuntGroup(holder, group);
            }
        }
        else
        {
            bindWeHuntGroup(holder, activeGroup);
        }

        // GPS details are not shown for local devices
        View detailsView = dataView.findViewById(R.id.gps_details_layout);
        // The GPS details layout is looked up in the view on every bind, not cached in the holder.
        detailsView.setVisibility(device instanceof LocalGPSDevice ? View.GONE : View.VISIBLE);

        holder.configLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passes the allowed features and both intervals; the result returns to the
                // launcher callback registered in the constructor.
                Intent intent = new Intent(activity, TrackerConfigsActivity.class);
                intent.putExtra("features", device.getAllowedFeatures());
                intent.putExtra("interval", currentInterval);
                intent.putExtra("updatedInterval", updatedInterval);
                if (trackerLauncher != null)
                    trackerLauncher.launch(intent);
            }
        });
    }

    /**
     * Shows the tracker info text in a dialog; BadTokenException is ignored as in the call dialog.
     */
    public void showInfoDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.tracker_info_title);
        builder.setMessage(R.string.tracker_info_message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.cancel());

        final Dialog dlg = builder.create();
        try
        {
            dlg.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            // ignore dialog if window is not active anymore
        }
    }

    /**
     * Binds the two hunt switches from the device's status in the given hunt group, or shows a
     * spinner while either status is unknown.
     */
    public final void bindHuntGroupStatus(final ViewHolder h, final HuntGroup huntGroup)
    {
        HuntActiveStatus activeStatus = device.getHuntActiveStatusForHuntGroup(huntGroup);
        HuntVisibilityStatus visibilityStatus = device.getHuntVisibilityStatusForHuntGroup(huntGroup);

        h.huntIconView.setVisibility(View.GONE);

        // Either status unknown hides and disables both switches and shows the progress spinner
        // instead.
        if (activeStatus == HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN ||
            visibilityStatus == HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN)
        {
            h.huntProgress.setVisibility(View.VISIBLE);
            h.showDeviceSwitch.setEnabled(false);
            h.huntVisibilitySwitch.setEnabled(false);
            h.showDeviceSwitch.setVisibility(View.GONE);
            h.huntVisibilitySwitch.setVisibility(View.GONE);
        }
        else
        {
            h.huntProgress.setVisibility(View.GONE);

            // The visibility switch can be changed only while the device is active in the hunt;
            // both checked states come straight from the statuses.
            boolean visibleEnabled = activeStatus == HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
            boolean activeChecked = activeStatus == HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
            h.huntVisibilitySwitch.setEnabled(visibleEnabled);
            h.huntVisibilitySwitch.setVisibility(View.VISIBLE);
            h.showDeviceSwitch.setEnabled(true);
            h.showDeviceSwitch.setVisibility(View.VISIBLE);

            // The listener is removed before setChecked so that restoring the stored state does
            // not fire a status change.
            h.showDeviceSwitch.setOnCheckedChangeListener(null);
            h.showDeviceSwitch.setChecked(activeChecked);
            final boolean visibleChecked = visibilityStatus == HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE;
            h.huntVisibilitySwitch.setVisibility(View.VISIBLE);

            h.huntVisibilitySwitch.setOnCheckedChangeListener(null);
            h.huntVisibilitySwitch.setChecked(visibleChecked);

            // A user toggle shows the spinner and disables the switch; both stay that way until
            // the row is bound again with the new status.
            h.showDeviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                HuntActiveStatus status = isChecked ? HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE : HuntActiveStatus.HUNT_ACTIVE_STATUS_INACTIVE;

                h.huntProgress.setVisibility(View.VISIBLE);
                h.showDeviceSwitch.setEnabled(false);
                device.setHuntActiveStatus(status, huntGroup);
            });

            h.huntVisibilitySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                HuntVisibilityStatus visibilityStatus1 =
                    isChecked ? HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE : HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_HIDDEN;

                h.huntProgress.setVisibility(View.VISIBLE);
                h.huntVisibilitySwitch.setEnabled(false);
                device.setHuntVisibilityStatus(visibilityStatus1, huntGroup);
            });
        }
    }

    /**
     * Binds the show-device switch to the local preference and shows the visibility switch
     * disabled and unchecked.
     */
    public final void bindWeHuntGroup(final ViewHolder h, final HCGroup group)
    {
        boolean isVisible = WeHuntPreferences.instance().showDevice(device);

        h.showDeviceSwitch.setEnabled(true);
        h.showDeviceSwitch.setVisibility(View.VISIBLE);
        // Cleared first so that setChecked does not write the preference back.
        h.showDeviceSwitch.setOnCheckedChangeListener(null);
        h.showDeviceSwitch.setChecked(isVisible);
        h.showDeviceSwitch.setOnCheckedChangeListener((buttonView1, isChecked) -> WeHuntPreferences.instance().setShowDevice(device, isChecked));
        h.huntVisibilitySwitch.setEnabled(false);
        h.huntVisibilitySwitch.setChecked(false);
        h.huntVisibilitySwitch.setVisibility(View.VISIBLE);
        h.huntIconView.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the preference and redraws the buttons only when the value differs from the stored
     * one, so tapping the selected button does nothing.
     */
    public void setTrailLength(long trailLength)
    {
        if (trailLength != DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId()))
        {
            DevicesManager.instance().setTrailLengthPreference(trailLength, device.getEntityId());
            updateTrailButtons(trailLength);
        }
    }

    /**
     * Delegates the trail reset for this device to DevicesManager.
     */
    public void resetTrail()
    {
        DevicesManager.instance().resetTrail(device.getEntityId());
    }

    /**
     * Positive-button handler of the call dialog; the dialog and button index are not used.
     */
    public final void onCallConfirmed(DialogInterface dialog, int which)
    {
        callCallGPSDevice();
    }

    public final void onDetailsClicked(View v)
    {
        callChangeGPSDevice();
    }

    public final void onShowInfoClicked(View v)
    {
        showInfoDialog();
    }

    public final void onResetTrailClicked(View v)
    {
        resetTrail();
    }

    /**
     * Shows the frequency spinner and makes both frequency buttons unclickable so another change
     * cannot start while a request is pending.
     */
    public final void showLoading()
    {

        if (holder != null)
        {
            holder.callProgress.setVisibility(View.VISIBLE);
            holder.frequency10Text.setClickable(false);
            holder.frequency50Text.setClickable(false);
        }
    }

    /**
     * Swaps the interval text and refresh icon for the progress bar, then asks the activity to
     * refresh the device list.
     */
    public final void showIntervalProgress()
    {
        if (holder != null)
        {
            View interval = holder.intervalText;
            ImageView refreshIcon = holder.refreshIconView2;
            View progress = holder.intervalProgress;
            interval.setVisibility(View.GONE);
            refreshIcon.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            activity.notifyDeviceList();
        }
    }

    /**
     * Restores the interval text, hides the progress bar and shows the refresh icon only while a
     * change is pending.
     */
    public final void showIntervalIdle()
    {
        if (holder != null)
        {
            View interval = holder.intervalText;
            interval.setVisibility(View.VISIBLE);

            ViewHolder h = holder;
            ImageView refreshIcon = h.refreshIconView2;
            View progress = h.intervalProgress;

            progress.setVisibility(View.GONE);
            interval.setVisibility(View.VISIBLE);

            if (updatedInterval != currentInterval)
                refreshIcon.setVisibility(View.VISIBLE);
            else
                refreshIcon.setVisibility(View.GONE);

            activity.notifyDeviceList();
        }
    }

    /**
     * Counterpart of showLoading; called after each request completion, save or failure.
     */
    public final void hideLoading()
    {
        if (holder != null)
        {
            holder.callProgress.setVisibility(View.GONE);
            holder.frequency10Text.setClickable(true);
            holder.frequency50Text.setClickable(true);
        }
    }

    /**
     * Save callbacks from onFrequencyUpdated; both outcomes just end the loading state.
     */
    public final void onSaveSucceeded(HCEntity entity, boolean success)
    {
        hideLoading();
    }

    public final void onSaveFailed(HCEntity entity, Error error)
    {
        hideLoading();
    }

    /**
     * Ends loading, reports the error and redraws from the stored frequency, which a failed
     * request has not changed, so the buttons show the real value again.
     */
    public final void onFrequencyUpdateFailed()
    {
        hideLoading();

        if (activity != null)
        {
            UIUtils.showMessage(R.string.error_unable_to_update_gps_device, activity);
        }

        // Re-draw the interface in case it is enabled
        updateFrequencyButtons(device.getReportFrequency());
    }

    /**
     * Highlights the button for the given frequency string; null, "0" and "300" select the first,
     * "50" the second, and any other value leaves both unselected.
     */
    public final void updateFrequencyButtons(String frequencyString)
    {
        if (holder != null)
        {
            ViewHolder h = holder;

            h.frequency10Text.setBackgroundResource(R.drawable.unselected_button_background);
            h.frequency50Text.setBackgroundResource(R.drawable.unselected_button_background);

            if (frequencyString == null || "0".equals(frequencyString.trim()) || "300".equals(frequencyString.trim()))
            {
                h.frequency10Text.setBackgroundResource(R.drawable.selected_button_background);
            }
            else if ("50".equals(frequencyString.trim()))
            {
                h.frequency50Text.setBackgroundResource(R.drawable.selected_button_background);
            }
        }
    }

    /**
     * Shows speedLayout only when speed override mode is explicitly true; null counts as off.
     */
    public final void updateSpeedOverrideLayout(View v, RelativeLayout speedLayout)
    {
        if (device.getSpeedOverrideModeActivated() != null && device.getSpeedOverrideModeActivated())
        {
            speedLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            speedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a successful frequency change: redraws the buttons, updates the model, turns speed
     * override off, refreshes the list and saves the device.
     */
    public final void onFrequencyUpdated(NetworkRequestHandler requestHandler)
    {
        UpdateGPSReportFrequencyRequestHandler handler = (UpdateGPSReportFrequencyRequestHandler) requestHandler;
        // The frequency is read back from the request handler rather than from the caller.
        String frequencyString = handler.getReportFrequency();

        updateFrequencyButtons(frequencyString);

        device.setReportFrequency(frequencyString);
        device.setSpeedOverrideModeActivated(false);
        activity.updateDeviceList();

        // Saves with high network priority, may start in the background and is allowed to
        // overwrite.
        EnumSet options = EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                                     HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
                                     HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE);

        device.saveWithOptions(options, this::onSaveSucceeded, this::onSaveFailed);
    }

    /**
     * Sends a frequency change for the device's IMEI; failures are retried on the main looper
     * before giving up.
     */
    public void setReportFrequency(final String frequency, final int retryCount)
    {
        String oldFrequencyString = device.getReportFrequency();
        // The trimmed new value is compared with the stored one, so with "300" stored, tapping
        // "300" sends nothing; local devices never send.
        if (frequency == null || frequency.trim().equals(oldFrequencyString) || device instanceof LocalGPSDevice)
            return;

        showLoading();
        UpdateGPSReportFrequencyRequestHandler handler =
            new UpdateGPSReportFrequencyRequestHandler(device.getImei(), frequency, new NetworkRequestHandlerDelegate() {

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler sender, Float... progress)
                {
                }

                @Override
                public void doOnExecutionFinished(NetworkRequestHandler sender, Error error)
                {
                    // Loading ends on every completion; each retry calls showLoading again.
                    hideLoading();
                    if (error != null)
                    {
                        // Allows up to 10 retries, 5 seconds apart, so 11 attempts in all: a
                        // failure at retryCount 10 calls onFrequencyUpdateFailed instead of
                        // retrying.
                        if (retryCount < 10)
                        {
                            // Posts to the main looper so the retry and its UI updates run on the
                            // UI thread whatever thread delivered the callback.
                            Handler handler = new Handler(Looper.getMainLooper()); // UI handler to handle runnable
                            handler.postDelayed(() -> {
                                try
                                {
                                    setReportFrequency(frequency, retryCount + 1);
                                }
                                catch (Exception e)
                                {
                                    onFrequencyUpdateFailed();
                                }
                            }, 5 * 1000);
                        }
                        else
                        {
                            onFrequencyUpdateFailed();
                        }
                    }
                    else
                    {
                        onFrequencyUpdated(sender);
                    }
                }
            });

        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
    }

    /**
     * Queues a request that reads the device's report frequency; the result arrives in
     * doOnExecutionFinished with this row as delegate.
     */
    public void synchFrequency()
    {
        // Don't synch local or third-party devices, or while a synch is in progress
        if (device instanceof LocalGPSDevice || device.isThirdParty() || syncInProgress)
            return;

        syncInProgress = true;
        showLoading();

        SynchGPSReportFrequencyRequestHandler handler = new SynchGPSReportFrequencyRequestHandler(device, this);
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
    }

    /**
     * Queues a GPS info request at normal priority; its result (phone, UHF, speaker, listen-in) is
     * applied in doOnExecutionFinished.
     */
    public void getGPSInfo()
    {
        // Only for non-local devices from the wehunt vendor
        if (device instanceof LocalGPSDevice || (device.getVendor() != null && !device.getVendor().equals("wehunt")))
            return;

        GetWeHuntGPSInfo handler = new GetWeHuntGPSInfo(device, this);
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
    }

    /**
     * Asks the device entity to reload itself at high priority, with no callbacks.
     */
    public void refreshDevice()
    {
        // Local devices are not refreshed
        if (device instanceof LocalGPSDevice)
            return;

        device.refreshWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), null, null);
    }

    /**
     * Shared completion handler for sync and GPS-info requests, dispatching on the sender's type;
     * any error clears the phone and UHF data.
     */
    @Override
    public void doOnExecutionFinished(NetworkRequestHandler sender, Error error)
    {
        hideLoading();

        if (error == null)
        {
            if (sender instanceof SynchGPSReportFrequencyRequestHandler)
            {
                try
                {
                    // Cleared before the result is read, so an exception below cannot block later
                    // syncs.
                    syncInProgress = false;
                    SynchGPSReportFrequencyRequestHandler handler = (SynchGPSReportFrequencyRequestHandler) sender;

                    // A null frequency from the sync leaves the model and buttons untouched.
                    if (handler.getCurrentReportFrequency() != null)
                    {
                        updateReportFrequency(handler.getCurrentReportFrequency(), device);
                        updateFrequencyButtons(handler.getCurrentReportFrequency());

                        // A sync with no phone number yet loaded chains into getGPSInfo and shows
                        // the call spinner meanwhile.
                        if (device.getPhoneNo() == null && !weHuntInfoLoaded)
                        {
                            if (holder != null && holder.callLoadingProgress != null)
                            {
                                holder.callLoadingProgress.setVisibility(View.VISIBLE);
                            }

                            getGPSInfo();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (sender instanceof GetWeHuntGPSInfo)
            {
                try
                {
                    weHuntInfoLoaded = true;
                    GetWeHuntGPSInfo handler = (GetWeHuntGPSInfo) sender;
                    device.setListenIn(handler.getListenIn());
                    device.setHasSpeaker(handler.getHasSpeaker());

                    // The literal string "null" is treated the same as a missing number.
                    if (handler.getPhoneNo() != null && !handler.getPhoneNo().equals("null"))
                    {
                        device.setPhoneNo(handler.getPhoneNo());

                        if (holder != null && holder.callButtonView != null)
                        {
                            // Make call button visible
                            holder.callButtonView.setVisibility(View.VISIBLE);
                            holder.callButtonView.setClickable(true);
                            holder.callLoadingProgress.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // "" records that the device has no number, so populateDataView later
                        // hides the call button instead of showing a spinner.
                        device.setPhoneNo("");

                        if (holder != null && holder.callButtonView != null)
                        {
                            holder.callButtonView.setVisibility(View.GONE);
                        }
                    }

                    // Updates the UHF channel and redraws it; without a channel both the value and
                    // its label are hidden.
                    if (handler.getUhf() != null)
                    {
                        device.setUHFChannel(handler.getUhf());
                        if (holder != null)
                        {
                            bindUhfChannel(holder);
                        }
                    }
                    else
                    {
                        device.setUHFChannel(null);
                        if (holder != null && holder.uhfText != null)
                        {
                            holder.uhfText.setVisibility(View.GONE);
                        }
                        if (holder != null && holder.uhfLabelText != null)
                        {
                            holder.uhfLabelText.setVisibility(View.GONE);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // On error the phone number is set to "" and UHF to null, so rebinding hides the call
            // button rather than waiting on a number.
            if (device != null)
            {
                device.setPhoneNo("");
                device.setUHFChannel(null);
            }

            if (holder != null && holder.callButtonView != null)
            {
                holder.callButtonView.setVisibility(View.GONE);
            }

            if (holder != null && holder.callLoadingProgress != null)
            {
                holder.callLoadingProgress.setVisibility(View.GONE);
            }

            syncInProgress = false;
        }
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler sender, Float... progress)
    {
    }

    /**
     * Dials the device's number directly when CALL_PHONE is granted; otherwise it hands the number
     * to the activity and asks for the permission.
     */
    public void callCallGPSDevice()
    {
        if (device.getPhoneNo() == null || device.getPhoneNo().equals(""))
            return;

        try
        {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // Numbers beginning with "+" or "0" are kept, others get a leading "+"; for example
            // "123" becomes "+123" and "0123" stays "0123".
            String phoneNoString =
                device.getPhoneNo().startsWith("+") || device.getPhoneNo().startsWith("0") ? device.getPhoneNo() : "+" + device.getPhoneNo();
            intent.setData(Uri.parse("tel:" + phoneNoString));

            if (Permissions.checkPermission(activity, Manifest.permission.CALL_PHONE))
            {
                activity.startActivity(intent);
            }
            else
            {
                // Without CALL_PHONE, the number is handed to the activity first, then the
                // permission is requested with CALL_PHONE_REQUEST_CODE.
                activity.enqueueCall(phoneNoString);
                Permissions.askPermission(activity, Manifest.permission.CALL_PHONE, WeHuntActivity.CALL_PHONE_REQUEST_CODE);
            }
        }
        catch (Exception e)
        {
            UIUtils.showMessage(R.string.call_gps_device_failed, activity);
            e.printStackTrace();
        }
    }

    /**
     * Opens GPSActivity for this device by entity id; local devices have no details screen.
     */
    public void callChangeGPSDevice()
    {
        // If no activity set, or we are dealing with local device, then exit
        if (activity == null || device instanceof LocalGPSDevice)
            return;

        Intent intent = new Intent(activity, GPSActivity.class);
        intent.putExtra("deviceId", device.getEntityId());
        activity.startActivity(intent);
    }

    /**
     * Synchronized so that concurrent binds cannot both pass the throttle check and update
     * lastTrucRequestTime together.
     */
    public final synchronized void fetchTrucGpsInfo(final ViewHolder h)
    {
        // Only for tracker, ultracom and bbark devices
        if (device == null || device.getVendor() == null ||
            !(device.getVendor().equals("tracker") || device.getVendor().equals("ultracom") || device.getVendor().equals("bbark")))
            return;

        // At most one request per five minutes (300,000 ms); a bind 2 minutes after the last
        // request takes the else branch and redraws the cached status.
        if (lastTrucRequestTime < (System.currentTimeMillis() - 5 * 60 * 1000L))
        {
            // The time is recorded before the request, so binds that happen while it is pending
            // also take the else branch.
            lastTrucRequestTime = System.currentTimeMillis();
            GetTrucGPSInfo getInfo = new GetTrucGPSInfo(device, (json, errorCode) -> {
                try
                {
                    // Reads an integer "status" and a string "updated"; any parse error, or a null
                    // json, is caught and only printed, leaving the cached status in place.
                    Integer status = json.getInt("status");
                    Date updated = com.briririx.connect.utils.DateUtils.convertStringToDate(json.getString("updated"));

                    device.setTrucStatus(status);
                    device.setTrucUpdated(updated);
                    bindTrucStatus(h);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
        }
        else
        {
            bindTrucStatus(h);
        }
    }

    /**
     * Stores and saves a new frequency on the given device; the local-device check looks at this
     * row's device, while the rest uses the parameter.
     */
    public final void updateReportFrequency(String reportFrequency, GPSDevice device)
    {
        // Null input or an unchanged value skips the save entirely.
        if (this.device instanceof LocalGPSDevice || reportFrequency == null || device == null ||
            reportFrequency.equals(device.getReportFrequency()))
            return;

        device.setReportFrequency(reportFrequency);

        device.save(null, null);
    }

    /**
     * Marks the status as stale when it is older than 15 minutes (900,000 ms) by showing the stale
     * icon and both signal alerts; fresh status makes them INVISIBLE, and a null timestamp leaves
     * them as they were.
     */
    public final void bindStatusStaleness(final ViewHolder h)
    {
        Date date = device.getStatusUpdated();

        if (date != null)
        {
            if (date.getTime() < System.currentTimeMillis() - 15 * 60 * 1000L)
            {
                holder.gpsSignalAlertView.setVisibility(View.VISIBLE);
                holder.statusStaleView.setVisibility(View.VISIBLE);
                holder.gsmSignalAlertView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.gpsSignalAlertView.setVisibility(View.INVISIBLE);
                holder.statusStaleView.setVisibility(View.INVISIBLE);
                holder.gsmSignalAlertView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fetches the device's tracker configs, updates both intervals, and starts or stops polling
     * depending on whether a change is still pending.
     */
    public void checkTrackerDeviceConfigs(DateTime checkTime)
    {
        // Debounce: a call within 5 seconds of the previous check returns at once; at 3 s it is
        // skipped, at 16 s it proceeds.
        if (lastCheckTime != null && lastCheckTime.isAfter(DateTime.now().toInstant().minus(Duration.standardSeconds(5))))
            return;

        lastCheckTime = checkTime;

        GetDeviceConfigsHandler trackerHandler = new GetDeviceConfigsHandler(new NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler sender, Error error)
            {
                // A failed request starts polling when it is not already running, so the check is
                // retried on the next tick.
                if (error != null)
                {
                    Log.e(TAG, error.toString());
                    if (!pollingActive)
                    {
                        startTrackerPolling();
                    }
                    return;
                }

                GetDeviceConfigsHandler handler = (GetDeviceConfigsHandler) sender;
                JSONArray array = handler.getJsonObject();

                // Each config entry overwrites both intervals, so when the array holds several
                // entries the last one read wins; an empty array leaves them unchanged.
                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        JSONObject config = array.getJSONObject(i);
                        JSONObject values = config.getJSONObject("values");
                        currentInterval = values.getInt("interval");
                        JSONObject valuesUpdates = config.getJSONObject("updatedValues");
                        updatedInterval = valuesUpdates.getInt("interval");
                        Log.d(TAG, "Interval: " + currentInterval);
                        Log.d(TAG, "UpdatedInterval: " + updatedInterval);
                    }
                    catch (JSONException e)
                    {
                        // A missing key counts as no pending change: updatedInterval is set to
                        // currentInterval.
                        updatedInterval = currentInterval;
                        Log.e(TAG, e.toString());
                    }
                }
                // With current 300 and updated 60 the change is still pending and polling
                // continues; once both are 60, polling stops and the change is broadcast.
                if (currentInterval != updatedInterval)
                {
                    if (!pollingActive)
                    {
                        startTrackerPolling();
                    }
                }
                else
                {
                    stopTrackerPolling();
                    // The FREQUENCY_CHANGED broadcast carries both values as int extras.
                    Intent intent = new Intent();
                    intent.setAction("FREQUENCY_CHANGED");
                    intent.putExtra("currentValue", currentInterval);
                    intent.putExtra("updatedValue", updatedInterval);
                    activity.sendBroadcast(intent);
                }
                // Redraws the interval after every successful check, pending or not.
                bindInterval();
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler sender, Float... progress)
            {
            }
        }, device);

        NetworkRequestQueue.instance().scheduleRequestHandler(trackerHandler, NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
    }

    /**
     * Shows the updated interval and a refresh icon while it differs from the current one; the
     * icon spins on binds after the first and is hidden once the values match.
     */
    public final void bindInterval()
    {
        if (holder != null)
        {
            TextView intervalText = holder.intervalText;
            ImageView refreshIcon = holder.refreshIconView2;

            if (updatedInterval != currentInterval)
            {
                intervalText.setText(FormattingHelper.convertSeconds(updatedInterval));
                if (intervalText.getVisibility() != View.VISIBLE)
                {
                    intervalText.setVisibility(View.VISIBLE);
                }
                // The first pending bind only makes the icon visible; later binds, with the icon
                // already visible, rotate it.
                if (refreshIcon.getVisibility() != View.VISIBLE)
                {
                    refreshIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Rotates one full turn about the icon's centre; the listener clears
                    // rotationIdle at start and sets it again at the end.
                    RotateAnimation rotateAnimation =
                        new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            rotationIdle = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            rotationIdle = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    // A repeat count of 1 plays the turn twice, each pass 1000 ms long.
                    rotateAnimation.setRepeatCount(1);
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setDuration(1000);

                    // After one duration (1000 ms) rotationIdle is set to true and the animation
                    // is reset, independent of the end callback.
                    Handler hand = new Handler(Looper.getMainLooper());
                    hand.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            rotationIdle = true;
                            rotateAnimation.reset();
                        }
                    }, rotateAnimation.getDuration());

                    // The rotation starts only when no earlier one is marked as running, so binds
                    // that follow each other quickly do not restart it.
                    if (rotationIdle)
                    {
                        refreshIcon.startAnimation(rotateAnimation);
                    }
                }
            }
            else
            {
                intervalText.setText(FormattingHelper.convertSeconds(updatedInterval));
                if (intervalText.getVisibility() != View.VISIBLE)
                {
                    intervalText.setVisibility(View.VISIBLE);
                }
                // Clears any running rotation before hiding the icon.
                if (refreshIcon.getVisibility() != View.GONE)
                {
                    refreshIcon.clearAnimation();
                    refreshIcon.setVisibility(View.GONE);
                }
            }

            // Every call asks the activity to refresh the device list, whether or not anything
            // changed.
            activity.notifyDeviceList();
        }
    }

    /**
     * Creates the main-looper handler on first use and runs one tick right away on the calling
     * thread; that tick sets pollingActive and schedules the next one.
     */
    public final void startTrackerPolling()
    {
        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
        pollRunnable.run();
    }

    /**
     * Removes the queued tick and clears pollingActive, so a tick already running will not repost
     * itself in its finally block.
     */
    public final void stopTrackerPolling()
    {
        if (handler != null && pollRunnable != null)
        {
            handler.removeCallbacks(pollRunnable);
            pollingActive = false;
        }
    }

    public GPSDevice getGPSDevice()
    {
        return device;
    }

    public void sendTrackerCommand(GPSDevice device, int frequency)
    {
    }
}
