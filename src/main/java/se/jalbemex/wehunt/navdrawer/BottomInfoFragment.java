/*
 * Shows a bottom panel for one GPS tracking device, with battery, GPS and network icons, trail
 * distance and bark time, plus buttons to call the device, open its dog profile, reset the trail,
 * choose a trail length and change the position reporting interval. The three command buttons
 * share one container and one horizontal RecyclerView. Each press rebuilds that view with a fresh
 * CustomCommandAdapter of option labels, then slides it in or out. An interval change takes one of
 * two paths: "tracker" vendors get a tracker command, followed by polling of the device configs
 * until the reported interval equals pendingFrequency; other non-local devices get a report
 * frequency update request that is retried on error. The device is resolved in onCreate from the
 * "deviceId" argument, and onResume and onPause pair the objects store observer registration,
 * while onPause also stops polling.
 */
package se.jalbemex.wehunt.navdrawer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.badoo.mobile.util.WeakHandler;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.adapters.CustomCommandAdapter;
import se.jalbemex.wehunt.adapters.OnItemClick;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.GetDeviceConfigsHandler;
import se.jalbemex.wehunt.devices.SendTrackerCommandHandler;
import se.jalbemex.wehunt.devices.UpdateGPSReportFrequencyRequestHandler;
import se.jalbemex.wehunt.devices.Utils;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.mydogs.DogDetailsActivity;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.Permissions;

import timber.log.Timber;

public class BottomInfoFragment extends Fragment {

    public ImageView hourglassImage;
    public android.content.Context mContext;
    public View rootView;
    public MaterialCardView settingsButton;
    public MaterialCardView resetButton;
    public MaterialCardView trailButton;
    public RecyclerView commandRecycler;
    public ViewGroup commandContainer;
    public DeviceInfoFragment deviceInfoFragment;
    /**
     * Device given to the most recent setData call, which may be a different object from device;
     * getSelectedDevice returns it.
     */
    public GPSDevice selectedDevice;
    public FrameLayout moreInfoFrame;
    /**
     * Resolved in onCreate from the "deviceId" argument. Many methods, click handlers and onResume
     * dereference it without a check, so the id must resolve through DevicesManager.
     */
    public GPSDevice device;
    public String entityId;
    /**
     * Kept from the last setData call that passed a non-null hunt device. While set,
     * updateDistanceText reads locations from it instead of from the device locations manager.
     */
    public HuntGPSDevice huntDevice;
    /**
     * Host context cast in onAttach. After every toggle it is told whether the command container
     * is now visible.
     */
    public refreshBottomBehavior refreshBehavior;
    /**
     * Adapter of the option row currently on screen. Each build method replaces it, so network
     * callbacks that reselect a label change whichever list was built last.
     */
    public CustomCommandAdapter commandAdapter;
    public TextView distanceText;
    public TextView barkText;
    public TextView intervalText;
    public TextView trailText;
    public String imei;
    public WeakHandler handler;
    public TextView resetTrailText;
    public GPSDetails details;
    public LinearLayoutManager layoutManager;
    public MaterialCardView callButton;
    public ImageView signalImage;
    public ImageView batteryImage;
    public ImageView networkImage;
    public TextView batteryText;
    public LinearLayout callSection;
    /**
     * Last confirmed interval. For tracker vendors it is seconds read from the device configs. For
     * other vendors it is the parsed report frequency, where 50 selects the every-50-meters label
     * and 300 is what the "never" option sends.
     */
    public int reportFrequency;
    /**
     * True while the polling runnable keeps rescheduling itself. stopConfigPolling clears it,
     * which ends the loop after the current run.
     */
    public boolean pollingActive = false;
    public MaterialCardView intervalButton;
    /**
     * Timestamp of the last config request. It spaces requests at least 5 s apart and lets the
     * polling loop re-request once it is older than 10 s.
     */
    public DateTime lastConfigRequest;
    /**
     * The "trackingInterval" entry of the device's allowed features, found in onCreateView. Its
     * "members" array supplies the interval minimum and the duration limit in
     * buildIntervalCommands.
     */
    public JSONObject trackingSettings;
    /**
     * Interval the user picked last, in the same units as reportFrequency. While the two differ,
     * updateIntervalText keeps the hourglass shown and polling continues.
     */
    public int pendingFrequency;
    public LinearLayout intervalSection;
    /**
     * Set false when the hourglass rotation starts and true when it ends or is reset, so
     * showIntervalProgress never starts a second rotation on top of a running one.
     */
    public boolean animationIdle = true;

    public BottomInfoFragment() {
    }

    /**
     * Success and failure callbacks for the save in onReportFrequencyUpdated. Either outcome only
     * ends the interval progress; the success flag and the error are not inspected.
     */
    private void onDeviceSaveSucceeded(HCEntity entity, boolean success){
        hideIntervalProgress();
    }

    private void onDeviceSaveFailed(HCEntity entity, Error error){
        hideIntervalProgress();
    }

    /**
     * Stream filter used in onCreateView to pick the stored details whose IMEI equals the
     * device's.
     */
    private boolean matchesImei(GPSDetails d) {
        return device.getImei().equals(d.getImei());
    }

    /**
     * The reset view is built before the toggle, so the container already holds the reset/undo
     * pair when it slides in. Visibility after the toggle tells whether the panel opened (reset
     * highlighted gray_400) or closed (all three buttons back to gray_600).
     */
    private void onResetClicked(View v) {
        buildResetTrailView();
        toggleCommandView();

        if (commandContainer.getVisibility() == View.VISIBLE) {
            resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_400)));
        } else {
            resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_600)));
            trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_600)));
            intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_600)));
        }
    }

    /**
     * Reads a static int field by name from a generated resources class, turning a name such as
     * "ic_battery_full" into its drawable id. For a static field the object passed to getInt is
     * ignored. Any failure, such as a name with no matching field, yields -1.
     */
    public static int getResId(String identifier, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(identifier);
            return idField.getInt(idField);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only place the "deviceId" argument is set. onCreate calls getArguments() without a null
     * check, so the fragment must be created through this method.
     */
    public static BottomInfoFragment newInstance(String deviceId) {
        BottomInfoFragment fragment = new BottomInfoFragment();
        Bundle args = new Bundle();
        args.putString("deviceId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared failure path for a failed tracker command and for report frequency retries that have
     * run out: it stops the hourglass, then shows the alert.
     */
    public final void showIntervalUpdateFailed() {
        hideIntervalProgress();
        UIUtils.showMessage(R.string.device_send_interval_update_failed_alert_message, getContext());
    }

    public final void onReportFrequencyUpdated(NetworkRequestHandler requestHandler) {
        hideIntervalProgress();
        // Success path of setReportFrequency. The handler echoes the frequency it sent, which is
        // parsed into reportFrequency so a later updateIntervalText sees it match
        // pendingFrequency.
        String reportFrequency = ((UpdateGPSReportFrequencyRequestHandler)requestHandler).getReportFrequency();

        this.reportFrequency = Integer.parseInt(reportFrequency);

        if(commandAdapter != null) {
            commandAdapter.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(this.reportFrequency));
            commandAdapter.notifyDataSetChanged();
        }

        // Only the exact string "50" shows the 50-meter label; every other value, including 300,
        // shows the "never" label.
        if (reportFrequency.equals("50")) {
            intervalText.setText(getContextNullSafety().getString(R.string.device_frequency_every_50_meters_text));
        } else {
            intervalText.setText(getContextNullSafety().getString(R.string.device_frequency_never_text));
        }

        // Stores the new frequency locally and clears speed override mode before saving. The save
        // may start in the background, runs at high network priority and may overwrite the stored
        // entity.
        device.setReportFrequency(reportFrequency);
        device.setSpeedOverrideModeActivated(false);
        device.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),this::onDeviceSaveSucceeded,this::onDeviceSaveFailed);
    }

    /**
     * Replaces the container contents with a reset button and an undo button built from the
     * conmmand_button_trail layout. Clicking either one rebuilds this view, so the enabled state
     * and labels always follow the stored values.
     */
    public final void buildResetTrailView() {
        commandContainer.removeAllViews();
        View activeTrailReset = getLayoutInflater().inflate(R.layout.conmmand_button_trail, commandContainer, false);
        MaterialCardView resetTrail = activeTrailReset.findViewById(R.id.reset_trail_btn);
        MaterialCardView undoResetTrail = activeTrailReset.findViewById(R.id.undo_reset_trail);
        TextView resetText = resetTrail.findViewById(R.id.resetTrailText);
        TextView undoResetText = undoResetTrail.findViewById(R.id.undo_reset_trail_text);
        resetText.setText(R.string.device_reset_trail);

        long resetTrailLength = DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId());

        long savedTrailLength = DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId());

        // A reset counts as active only while the stored reset trail length differs from the trail
        // length preference. When they are equal, undo is disabled and greyed out and the "on"
        // badge on the reset button is hidden.
        if(savedTrailLength == DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId())) {
            undoResetTrail.setEnabled(false);
            undoResetText.setText(getString(R.string.device_restore_trail_button_label));
            undoResetText.setTextColor(ContextCompat.getColor(getContext(),R.color.gray_600));
            resetTrailText.setVisibility(View.GONE);
        } else {
            // The preference is kept in milliseconds and divided by 1000 for formatting. For
            // example, 7,200,000 ms becomes 7200 s, which is passed to getTimeFromSecondsTrail for
            // the label.
            undoResetText.setText(getString(R.string.device_restore_trail_with_trail_length_button_label_format, FormattingHelper.getTimeFromSecondsTrail((int)(DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId())/1000))));
            resetTrailText.setVisibility(View.VISIBLE);
            resetTrailText.setText(getString(R.string.on));
            undoResetText.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
        }

        resetTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The distance is recomputed after the rebuild because updateDistanceText uses the
                // reset trail length as its maximum location age.
                DevicesManager.instance().resetTrail(device.getEntityId());
                buildResetTrailView();
                updateDistanceText();

            }
        });

        undoResetTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo drops the stored reset, which brings the reset length back to the
                // preference, so the rebuilt view shows undo as disabled.
                DevicesManager.instance().removeTrailReset(device.getEntityId());
                buildResetTrailView();
                updateDistanceText();

            }
        });

        commandContainer.addView(activeTrailReset);

    }

    public final void unusedUpdate() {
    }

    /**
     * Builds the interval options for tracker devices from trackingSettings, if present. A minimum
     * of 10 s and no duration are used when the settings are missing or fail to parse.
     */
    public final void buildIntervalCommands() {
        Integer minValue = 10;
        Integer duration = null;
        if(trackingSettings != null) {
            JSONObject intervalSetting;
            try {
                JSONArray settingsArray = trackingSettings.getJSONArray("members");
                for(int i = 0; i < settingsArray.length(); i++) {
                    // Searches every member. The "interval" entry gives minValue, or else the
                    // first preset when minValue is absent; the "duration" entry gives maxValue,
                    // which is later sent as the command duration.
                    if (settingsArray.getJSONObject(i).has("id") && settingsArray.getJSONObject(i).get("id").equals("interval")) {
                        intervalSetting = settingsArray.getJSONObject(i);
                        JSONArray array = intervalSetting.getJSONArray("presets");
                        if(intervalSetting.has("minValue"))
                            minValue  = intervalSetting.getInt("minValue");
                        else if (array.length() > 0) {
                            minValue = array.getInt(0);
                        }
                    } else if (settingsArray.getJSONObject(i).has("id") && settingsArray.getJSONObject(i).get("id").equals("duration")) {
                        duration = settingsArray.getJSONObject(i).getInt("maxValue");
                    }
                }
            } catch (JSONException e) {
                // A JSON error stops the scan but keeps whatever values were read before it, so
                // the list is still built.
                Timber.e(Log.getStackTraceString(e));
            }
        }

        commandContainer.removeAllViews();
        // reverseLayout is true, so the first label is laid out at the end side of the row and the
        // last label at the start.
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, true);
        commandRecycler.setLayoutManager(layoutManager);
        Integer finalMinValue = minValue;
        Integer finalDuration = duration;
        String currentSelection = minValue+" s";
        String[] list;
        // For minValue 10 the list is "10 min", "2 min", "1 min", "10 s". For minValue 30 it
        // becomes "10 min", "2 min", "1 min", "10 s", "30 s", with the device minimum as the extra
        // last entry.
        if("10 s".equals(currentSelection)) {
            list = new String[]{"10 min", "2 min", "1 min", currentSelection};
        } else {
            list = new String[]{"10 min", "2 min", "1 min", "10 s".equals(currentSelection) ? "20 s" : "10 s", currentSelection};
        }
        commandAdapter = new CustomCommandAdapter(list, new OnItemClick() {
            @Override
            public void onItemClick(String value) {
                try {
                    int freq = 0;
                    // Maps each label to seconds. For example, "2 min" gives 120. A label not
                    // matched here is the minimum entry and sends finalMinValue.
                    switch (value) {
                        case "10 min":
                            freq = 600;
                            break;
                        case "2 min":
                            freq = 120;
                            break;
                        case "1 min":
                            freq = 60;
                            break;
                        case "10 s":
                            freq = 10;
                            break;
                        // default is the current selection
                        default:
                            freq = finalMinValue;
                    }

                    // pendingFrequency is recorded before sending, so polling and
                    // updateIntervalText can compare the device's reported interval against the
                    // choice.
                    pendingFrequency = freq;
                    // Only vendor "tracker" goes through the tracker command with the duration
                    // limit. Any other vendor uses setReportFrequency, which starts at retry count
                    // 3 and so makes at most eight attempts.
                    if(device.getVendor() != null && device.getVendor().equals("tracker")) {
                        sendTrackerCommand(device, freq, finalDuration);
                    } else {
                        setReportFrequency(String.valueOf(freq), 3);
                    }
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }
                // Picking an option also toggles the container, which closes it because a click
                // can only come from the visible list.
                toggleCommandView();
            }
        }, getContext());
        // Highlights the label that matches the current reportFrequency as formatted by
        // getTimeFromSecondsTrail.
        commandAdapter.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(reportFrequency));
        commandRecycler.setAdapter(commandAdapter);
        commandContainer.addView(commandRecycler);
    }

    /**
     * Offers fixed trail lengths. Picking one stores a per-device preference in milliseconds and
     * refreshes the trail label, the distance and the highlighted option, while keeping the list
     * open.
     */
    public final void buildTrailLengthCommands() {
        commandContainer.removeAllViews();

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, true);

        commandRecycler.setLayoutManager(layoutManager);

        commandAdapter = new CustomCommandAdapter(new String[] {"48 h", "12 h", "4 h", "2 h", "10 min"}, new OnItemClick() {
            @Override
            public void onItemClick(String value) {
                // The number before the space decides the unit: 10 is the only minute value, and
                // every other number is hours. For example, "4 h" gives 4 and is stored as
                // 14,400,000 ms.
                String[] listString = value.split(" ");
                try {
                    int time = Integer.parseInt(listString[0]);
                    if (time == 10) {
                        DevicesManager.instance().setTrailLengthPreference(TimeUnit.MINUTES.toMillis(time), device.getEntityId());
                    } else {
                        DevicesManager.instance().setTrailLengthPreference(TimeUnit.HOURS.toMillis(time),device.getEntityId());
                    }
                    updateTrailLengthText();
                    updateDistanceText();
                    updateTrailLengthSelection();
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }
            }
        }, getContext());

        // Set selected string based on the actual trail length preference
        updateTrailLengthSelection();

        commandRecycler.setAdapter(commandAdapter);
        commandContainer.addView(commandRecycler);

    }

    /**
     * Offers two report modes for non-tracker devices. The labels come from string resources, so
     * clicks are matched by comparing the clicked text with those same strings.
     */
    public final void buildFrequencyCommands() {
        commandContainer.removeAllViews();

        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, true);

        commandRecycler.setLayoutManager(layoutManager);
        String currentFrequencySelection = "";
        String freqNever = "";
        String freqMeters = "";

        if (getContextNullSafety().getString(R.string.device_frequency_never_text) != null) {
            freqNever = getContextNullSafety().getString(R.string.device_frequency_never_text);
        } else {
            freqNever = "";
        }

        if (getContextNullSafety().getString(R.string.device_frequency_every_50_meters_text) != null) {
            freqMeters = getContextNullSafety().getString(R.string.device_frequency_every_50_meters_text);
        } else {
            freqMeters = "";
        }


        if (freqNever != null) {
            currentFrequencySelection = getContextNullSafety().getString(R.string.device_frequency_never_text);
        }

        String finalFreqNever = freqNever;
        String finalFreqMeters = freqMeters;
        commandAdapter = new CustomCommandAdapter(new String[] {getContextNullSafety().getString(R.string.device_frequency_never_text), getContextNullSafety().getString(R.string.device_frequency_every_50_meters_text)}, new OnItemClick() {
            @Override
            public void onItemClick(String value) {
                try {
                    int freq = 0;
                    // The "never" label sends 300 and the 50-meter label sends 50. Any other text
                    // leaves freq at 0.
                    if (finalFreqNever.equals(value)) {
                        freq = 300;
                    } else if (finalFreqMeters.equals(value)) {
                        freq = 50;
                    }

                    pendingFrequency = freq;
                    // Starting at retry count 1 allows up to ten attempts before the failure
                    // alert.
                    setReportFrequency(String.valueOf(freq), 1);
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }
                toggleCommandView();
            }
        }, getContext());
        // Only a reportFrequency of exactly 50 highlights the 50-meter label; every other value
        // highlights "never".
        commandAdapter.setSelectedString(reportFrequency == 50 ? freqMeters : currentFrequencySelection);
        commandRecycler.setAdapter(commandAdapter);
        commandContainer.addView(commandRecycler);
    }

    /**
     * Stores the default trail length only when the subscription includes that feature. Otherwise
     * it opens the purchase flow and stores nothing.
     */
    public final void setDefaultTrailLength(Activity activity, long defaultTrailLengthInSeconds) {
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength)) {
            WeHuntPreferences.instance().setDefaultTrailLengthPreference(defaultTrailLengthInSeconds);
        } else {
            SubscriptionManager.instance().launchPurchaseSubscriptionActivity(activity);
        }
    }

    /**
     * Shows the device's trail length preference. The preference is converted from ms to seconds
     * only when positive, so zero or a negative value is formatted unchanged.
     */
    public final void updateTrailLengthText() {
        try {
            if (device == null) return;
            if (device.getEntityId() == null) return;

            long trailLengthPreference = DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId());
            if (trailLengthPreference > 0) {
                trailLengthPreference = trailLengthPreference/1000;
            }

            trailText.setText(FormattingHelper.getTimeFromSecondsTrail((int) trailLengthPreference));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Slides the container in or out from the bottom over 600 ms. The transition is started on its
     * parent before the visibility flip so that the change animates.
     */
    public final void toggleCommandView() {
        Transition transition = new Slide(Gravity.BOTTOM);
        transition.setDuration(600);
        transition.addTarget(commandContainer);
        ViewGroup root = (ViewGroup) commandContainer.getParent();
        TransitionManager.beginDelayedTransition(root, transition);
        commandContainer.setVisibility(commandContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        // All three buttons return to the normal tint here. Callers that opened the container
        // re-highlight their own button afterwards.
        trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
        resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
        intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));

        // Requires refreshBehavior, which is only set when the attached context implements
        // refreshBottomBehavior.
        refreshBehavior.refresh(commandContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Starts a loop on a WeakHandler that checks the tracker configs right away and then every 16
     * s, for as long as pollingActive stays true.
     */
    public final void startConfigPolling() {
        if (handler == null) {
            handler = new WeakHandler();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A request is made on the first run, or when the last one is older than 10 s.
                    // checkTrackerDeviceConfigs itself also skips any call within 5 s of the
                    // previous request.
                    if (!pollingActive || lastConfigRequest.isBefore(DateTime.now().toInstant().minus(Duration.standardSeconds(10)))) {
                        checkTrackerDeviceConfigs(DateTime.now());
                        pollingActive = true;
                    }
                } finally {
                    // Rescheduling in finally keeps the loop going even if a check throws. A null
                    // handler after stopConfigPolling ends it.
                    if (handler != null && pollingActive) {
                        handler.postDelayed(this, 16000);
                    }
                }
            }
        });
    }

    /**
     * The first call only makes the hourglass visible. Later calls, while it is already shown,
     * rotate it once around its centre over 1 s.
     */
    public final void showIntervalProgress() {
        if (intervalText.getVisibility() != View.VISIBLE) {
            intervalText.setVisibility(View.VISIBLE);
        }

        if (hourglassImage.getVisibility() != View.VISIBLE) {
            hourglassImage.setVisibility(View.VISIBLE);
        } else {
            final RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationIdle = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationIdle = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            animation.setInterpolator(new LinearInterpolator());
            // Although a repeat count of 10 is set, a main-thread runnable after the 1000 ms
            // duration resets the animation and marks it idle, so each call gives about one turn.
            animation.setRepeatCount(10);
            animation.setFillAfter(true);
            animation.setDuration(1000);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    animationIdle = true;
                    animation.reset();
                }
            }, animation.getDuration());
            // Skipped while an earlier rotation is still running, so repeated calls do not restart
            // it mid-turn.
            if(animationIdle) {
                hourglassImage.startAnimation(animation);
            }

        }
    }

    /**
     * Removes every pending callback, including the next polling run, and drops the handler, so
     * startConfigPolling creates a new one the next time.
     */
    public final void stopConfigPolling() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            pollingActive = false;
        }
    }

    /**
     * Places a call to the phone number stored in the device's details. Nothing happens when the
     * number is null or empty, and details must have been found in onCreateView.
     */
    public void callCallGPSDevice() {
        if (details.getPhone() != null && !details.getPhone().equals("")) {
            try {
                String uri = "tel:";

                // Numbers that already start with "+" or "0" are used as they are; any other
                // number gets a "+" prefix. For example, "123" becomes "tel:+123".
                if (details.getPhone().startsWith("+") || details.getPhone().startsWith("0")) {
                    uri += details.getPhone();
                } else {
                    uri += "+" + details.getPhone();
                }

                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));

                // Without CALL_PHONE, the permission is requested with CALL_PHONE_REQUEST_CODE and
                // no call is placed.
                if (Permissions.checkPermission(getActivity(), Manifest.permission.CALL_PHONE)) {
                    getActivity().startActivity(intent);
                } else {
                    Permissions.askPermission(getActivity(), Manifest.permission.CALL_PHONE, WeHuntActivity.CALL_PHONE_REQUEST_CODE);
                }
            } catch (Exception e) {
                // Any failure while building or starting the call shows a generic error message
                // instead.
                UIUtils.showMessage(R.string.unknown_error, getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the device configs and updates reportFrequency from the entry for this device's
     * brand. The result then decides whether polling keeps running or stops, and the interval text
     * is refreshed.
     */
    public void checkTrackerDeviceConfigs(org.joda.time.DateTime requestTimeStamp) {

        // Do not perform this request if one is already ongoing
        if (lastConfigRequest != null && lastConfigRequest.isAfter(DateTime.now().toInstant().minus(Duration.standardSeconds(5)))) {
            return;
        }

        // Stores the caller's timestamp, not the current time. The 5 s and 10 s windows are
        // measured from that value.
        lastConfigRequest = requestTimeStamp;

        GetDeviceConfigsHandler getDeviceConfigsHandler = new GetDeviceConfigsHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
                if (error != null) {
                    // On a network error, polling is started if it is not already running, so a
                    // failed check is retried later.
                    if (!pollingActive) {
                        startConfigPolling();
                    }
                } else {
                    JSONArray configs = ((GetDeviceConfigsHandler) requestHandler).getJsonObject();
                    for (int i = 0; i < configs.length(); i++) {
                        try {
                            JSONObject config = configs.getJSONObject(i);
                            // Entries whose actionId belongs to another brand are skipped. Entries
                            // without an actionId are processed.
                            if(config.has("actionId") && !config.getString("actionId").equals(Utils.getActionId(device.getBrand()))) {
                                continue;
                            }
                            // A non-empty "values" object holds the applied interval, which also
                            // updates the open option list and the label. Otherwise the interval
                            // comes from "updatedValues", without touching the UI here.
                            if(config.has("values") && (!config.has("values") || config.getJSONObject("values").length() != 0)) {
                                JSONObject values = config.getJSONObject("values");
                                reportFrequency = values.getInt("interval");
                                if (commandAdapter != null) {
                                    commandAdapter.setSelectedString(FormattingHelper.getTimeFromSecondsTrail(reportFrequency));
                                    commandAdapter.notifyDataSetChanged();
                                }
                                intervalText.setText(FormattingHelper.getTimeFromSecondsTrail(reportFrequency));
                            } else {
                                JSONObject updatedSettings = config.getJSONObject("updatedValues");
                                reportFrequency = updatedSettings.getInt("interval");
                            }
                        } catch (JSONException e) {
                            // When an entry cannot be read, pendingFrequency is set to the current
                            // reportFrequency, which makes the two equal and lets the check below
                            // stop polling.
                            pendingFrequency = reportFrequency;

                        }

                    }
                    // Polling continues until the device reports the interval that was picked.
                    // Once they match, polling stops.
                    if(reportFrequency != pendingFrequency) {
                        if (!pollingActive) {
                            startConfigPolling();
                        }
                    } else {
                        stopConfigPolling();
                    }

                }
                // Runs for both errors and successes, so the label and the hourglass always
                // reflect the latest comparison.
                updateIntervalText();
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
            }
        }, device);
        NetworkRequestQueue.instance().scheduleRequestHandler(getDeviceConfigsHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);

    }

    /**
     * One-off config read used when the view is created and on resume. It sets reportFrequency and
     * the label, but does not touch polling, pendingFrequency or the hourglass, except on a JSON
     * error.
     */
    public void checkTrackerDeviceConfigsOnce() {
        GetDeviceConfigsHandler getDeviceConfigsHandler = new GetDeviceConfigsHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {

                if (error == null) {
                    JSONArray configs = ((GetDeviceConfigsHandler) requestHandler).getJsonObject();
                    for (int i = 0; i < configs.length(); i++) {
                        try {
                            JSONObject config = configs.getJSONObject(i);
                            if(config.has("actionId") && !config.getString("actionId").equals(Utils.getActionId(device.getBrand()))) {
                                continue;
                            }
                            // An empty "values" object means the interval is read from
                            // "updatedValues". A missing key throws and is handled by the catch
                            // below.
                            JSONObject values = config.getJSONObject("values");
                            if (values.length() == 0) {
                                JSONObject updatedValues = config.getJSONObject("updatedValues");
                                reportFrequency = updatedValues.getInt("interval");
                            } else {
                                reportFrequency = values.getInt("interval");
                            }
                            intervalText.setText(FormattingHelper.getTimeFromSecondsTrail(reportFrequency));
                        } catch (JSONException e) {
                            pendingFrequency = reportFrequency;
                        }

                    }

                }
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
            }
        }, device);
        NetworkRequestQueue.instance().scheduleRequestHandler(getDeviceConfigsHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);

    }

    /**
     * Clears any running rotation before hiding the hourglass, so a filled-after rotation does not
     * linger on the view.
     */
    public final void hideIntervalProgress() {
        if (intervalText.getVisibility() != View.VISIBLE) {
            intervalText.setVisibility(View.VISIBLE);
        }
        if (hourglassImage.getVisibility() != View.GONE) {

            hourglassImage.clearAnimation();
            hourglassImage.setVisibility(View.GONE);

        }
    }

    /**
     * Slides the container down by its own height when hiding it and up from that offset when
     * showing it, over 500 ms. It then resets the tints and notifies the host the same way
     * toggleCommandView does.
     */
    public final void toggleCommandViewAnimated() {
        if (commandContainer.getVisibility() == View.VISIBLE) {
            commandContainer.setVisibility(View.GONE);
            Animation animation = new TranslateAnimation(
                    0,
                    0,
                    0,
                    commandContainer.getHeight()
            );
            animation.setDuration(500);
            animation.setFillAfter(true);
            commandContainer.startAnimation(animation);
        } else {
            commandContainer.setVisibility(View.VISIBLE);
            Animation animation = new TranslateAnimation(
                    0,
                    0,
                    commandContainer.getHeight(),
                    0
            );
            animation.setDuration(500);
            animation.setFillAfter(true);
            commandContainer.startAnimation(animation);
        }

        trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
        resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
        intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));

        refreshBehavior.refresh(commandContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Highlights the option that matches the stored trail length, using the same ms-to-seconds
     * conversion as updateTrailLengthText. commandAdapter must already exist.
     */
    public final void updateTrailLengthSelection() {
        // Set selected string based on the actual trail length preference
        long trailLengthPreference = DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId());
        if (trailLengthPreference > 0) {
            trailLengthPreference = trailLengthPreference/1000;
        }
        commandAdapter.setSelectedString(FormattingHelper.getTimeFromSecondsTrail((int)trailLengthPreference));
        commandAdapter.notifyDataSetChanged();
    }

    /**
     * Sums the straight-line distances between consecutive recent locations, covering only points
     * newer than the reset trail length.
     */
    public final void updateDistanceText() {
        if(device == null) return;
        ArrayList<Location> list = null;
        long millis = DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId());

        if (huntDevice != null) {
            // A hunt device supplies its own locations. Otherwise the device locations manager for
            // this entity id supplies them.
            list = new ArrayList<>(huntDevice.getLocationsWithMaxAge(millis));
        } else {
            list = DevicesManager.instance().getDeviceLocationsManagerForDeviceId(device.getEntityId()).getMostRecentLocationsWithMaxAge(millis, false);
        }

        double d = 0;
        // Fewer than two points leaves the distance at 0. For example, points A, B and C that are
        // 100 m and then 50 m apart give 150 m.
        if (list != null && list.size() > 1) {
            Location last = null;
            for (int i = 0; i < list.size(); i++) {
                Location curr = list.get(i);
                if (last != null) {
                    d += curr.distanceTo(last);
                }
                last = curr;
            }
            distanceText.setText(FormattingHelper.formatDistanceMeters(d));
        }

        distanceText.setText(FormattingHelper.formatDistanceMeters(d));
    }

    /**
     * Tries each source of a Context in turn: the fragment's context, its activity, the context
     * kept from onAttach, then the view's context. The require* variants that follow throw
     * IllegalStateException instead of returning null when nothing is available.
     */
    public Context getContextNullSafety() {
        if (getContext() != null) {
            return getContext();
        }
        if (getActivity() != null) {
            return getActivity();
        }

        if (mContext != null) {
            return mContext;
        }

        if (getView() != null && getView().getContext() != null) {
            return getView().getContext();
        }

        if (requireContext() != null) {
            return requireContext();
        }

        if (requireActivity() != null) {
            return requireActivity();
        }

        if (requireView() != null && requireView().getContext() != null) {
            return requireView().getContext();
        }

        return null;
    }

    /**
     * The host context must implement refreshBottomBehavior. If the cast fails, it is logged and
     * refreshBehavior stays unset.
     */
    @Override
    public void onAttach(@NonNull android.content.Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            refreshBehavior = (refreshBottomBehavior) context;
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));

        }
    }

    public GPSDevice getDevice(){
        return device;
    }

    /**
     * Resolves device from the "deviceId" argument set by newInstance. A missing id leaves device
     * null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deviceId = getArguments().getString("deviceId");
        if (deviceId != null) {
            device = DevicesManager.instance().getDeviceById(deviceId);
        }
    }

    public DeviceInfoFragment getDeviceInfoFragment() {
        return deviceInfoFragment;
    }


    /**
     * Inflates the panel, finds its views and wires the buttons. It also loads vendor-specific
     * data and shows the initial interval, then fills the panel through setData. Fields such as
     * intervalText must be assigned before checkTrackerDeviceConfigsOnce or setData can run.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bottom_info_view, container, false);

        // The child DeviceInfoFragment is declared in the layout, so it can be found as soon as
        // inflation is done.
        deviceInfoFragment = (DeviceInfoFragment) getChildFragmentManager().findFragmentById(R.id.data_info_fragment);
        deviceInfoFragment.initDeviceFragment(device);

        batteryText = rootView.findViewById(R.id.battery_text);
        batteryImage = rootView.findViewById(R.id.battery_image);
        networkImage = rootView.findViewById(R.id.network_image);
        distanceText = rootView.findViewById(R.id.distance_text);
        signalImage = rootView.findViewById(R.id.signal_image);
        callSection = rootView.findViewById(R.id.call_section);
        intervalSection = rootView.findViewById(R.id.interval_section);
        barkText = rootView.findViewById(R.id.bark_text);

        callSection.setVisibility(View.GONE);
        intervalSection.setVisibility(View.VISIBLE);

        if(device != null){
            // For "wehunt" devices, the call section is shown only when stored details with a
            // non-empty phone number exist for the device's IMEI.
            if(Objects.equals(device.getVendor(), "wehunt")) {
                try {

                    List<GPSDetails> detailsList = new ArrayList<>(ObjectsStore.getInstance().getObjects(device.getImei(), GPSDetails.class));

                    details = detailsList.stream()
                            .filter(d -> matchesImei(d))
                            .findFirst()
                            .orElse(null);
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }

                if (details != null) {
                    if (details.getPhone() != null && !details.getPhone().isEmpty()) {
                        callSection.setVisibility(View.VISIBLE);
                    }
                }
            } else if(Objects.equals(device.getVendor(), "tracker")) {
                try {
                    // For "tracker" devices, the allowed features JSON is searched under
                    // result.settings for the "trackingInterval" entry. Any parse failure is
                    // logged and leaves trackingSettings null, so the interval list falls back to
                    // its defaults.
                    JSONArray settings = (new JSONObject(device.getAllowedFeatures())).getJSONObject("result").getJSONArray("settings");
                    for (int i = 0; i < settings.length(); i++) {
                        JSONObject trackerSetting = settings.getJSONObject(i);
                        if (trackerSetting.has("id") && trackerSetting.getString("id").equals("trackingInterval")) {
                            trackingSettings = trackerSetting;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }
            } else if(Objects.equals(device.getVendor(), "garmin")) {
                // Garmin devices get no interval controls.
                intervalSection.setVisibility(View.GONE);
            }
        }

        callButton = rootView.findViewById(R.id.call_btn);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setTitle(R.string.huntmap_call);
                dialog.setMessage(R.string.call_gps_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.huntmap_call,  (di, which) -> callDevice(di,which))
                        .setNegativeButton(R.string.cancel, (di, which) -> cancelDialogNegative(di,which));
                AlertDialog callDialog = dialog.create();
                try {
                    // Showing the dialog can fail when the activity window is gone; the call
                    // option is then simply not offered.
                    callDialog.show();
                } catch( WindowManager.BadTokenException e ) {
                    // Catch the exception in case the window doesn't exist
                }
            }

            private void callDevice(DialogInterface dialog, int id) {
                BottomInfoFragment.this.callCallGPSDevice();
            }
            public static void cancelDialogNegative(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        moreInfoFrame = rootView.findViewById(R.id.more_info);
        settingsButton = rootView.findViewById(R.id.settings_btn);
        commandContainer = rootView.findViewById(R.id.button_container);
        commandRecycler = commandContainer.findViewById(R.id.recylcer);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DogDetailsActivity.class);
                // Opens the dog details screen for the device's active dog profile.
                intent.putExtra("dog_id",device.getActiveDogProfileId());
                startActivity(intent);
            }
        });

        resetButton = rootView.findViewById(R.id.reset_btn);
        resetTrailText = resetButton.findViewById(R.id.reset_trail_text);
        resetButton.setOnClickListener(v -> onResetClicked(v));

        trailButton = rootView.findViewById(R.id.trail_btn);
        trailText = trailButton.findViewById(R.id.trail_on_map_text);
        // Runs only after trailText is found, because updateTrailLengthText writes to it.
        updateTrailLengthText();
        trailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildTrailLengthCommands();
                toggleCommandView();
                if (commandContainer.getVisibility() == View.VISIBLE) {
                    trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_400)));
                } else {
                    trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                    resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                    intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                }
            }
        });

        intervalButton = rootView.findViewById(R.id.interval_btn);
        hourglassImage = intervalButton.findViewById(R.id.hourglass);
        hourglassImage.setVisibility(View.GONE);
        intervalText = intervalButton.findViewById(R.id.interval_field);

        intervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any vendor starting with "tracker" gets the tracker interval list; all other
                // vendors get the frequency list.
                if(device.getVendor() != null && device.getVendor().startsWith("tracker")) {
                    buildIntervalCommands();
                } else {
                    buildFrequencyCommands();
                }

                toggleCommandView();

                if (commandContainer.getVisibility() == View.VISIBLE) {
                    intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_400)));
                } else {
                    intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                    trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                    resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
                }
            }
        });

        // Tracker devices read their interval from the device configs. Other devices show the
        // label for their stored report frequency, where only "50" selects the 50-meter text.
        if (device != null && device.getVendor() != null && device.getVendor().equals("tracker")) {

            checkTrackerDeviceConfigsOnce();
        } else if (device != null && device.getReportFrequency() != null) {
            intervalText.setText(Objects.equals(device.getReportFrequency(), "50") ? getContextNullSafety().getString(R.string.device_frequency_every_50_meters_text) : getContextNullSafety().getString(R.string.device_frequency_never_text));

        }

        if(device != null) {
            setData(device, null);
        }

        return rootView;
    }

    /**
     * Drops the view and context references. Other fields, such as the button views and the
     * handler, remain assigned.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        mContext = null;
    }

    /**
     * Stops polling and unregisters from the notification center, matching the registration in
     * onResume. The child fragment's onPause is also called directly.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopConfigPolling();
        deviceInfoFragment.onPause();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the reset button tint from the container's current visibility, since that
        // visibility can outlast a pause.
        if (commandContainer.getVisibility() == View.VISIBLE) {
            resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_400)));
        } else {
            resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray_600)));
        }

        // Shows the "on" badge only while a trail reset is active, using the same comparison as
        // buildResetTrailView.
        if(DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId()) == DevicesManager.instance().getTrailLengthPreferenceForDevice(device.getEntityId())) {
            resetTrailText.setVisibility(View.GONE);
        } else {
            resetTrailText.setVisibility(View.VISIBLE);
            resetTrailText.setText(getString(R.string.on));
        }

        updateDistanceText();

        // "wehunt" devices take the interval from the stored report frequency; every other vendor
        // re-reads the device configs.
        if (device != null && device.getVendor() != null && device.getVendor().equals("wehunt")) {
            try {
                if (device.getReportFrequency() != null) {
                    reportFrequency = Integer.parseInt(device.getReportFrequency());
                }
            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
        } else {
            checkTrackerDeviceConfigsOnce();
        }

        // Registers for objects store updates. The selector names handleObjectsStoreUpdated with a
        // single NSNotification parameter, so renaming that method or changing its signature
        // breaks delivery.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[] { NSNotification.class }), "objectsStoreUpdatedNotification", null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Implemented by the host activity, which receives whether the command container is now
     * visible after each toggle.
     */
    public interface refreshBottomBehavior {
        void refresh(boolean commandView);
    }

    public String getEntityId() {
        return entityId;
    }

    public GPSDevice getSelectedDevice() { return selectedDevice; }

    /**
     * Recomputes the distance for the current reset window; the trail label is left unchanged.
     */
    public void refreshTrailLength() {
        updateDistanceText();
    }

    /**
     * The label always shows the pending choice. The hourglass stays while the device's reported
     * interval still differs and is hidden once they match.
     */
    public final void updateIntervalText() {
        if (pendingFrequency != reportFrequency) {
            intervalText.setText(FormattingHelper.convertSeconds(pendingFrequency));
            showIntervalProgress();
        } else {
            intervalText.setText(FormattingHelper.convertSeconds(pendingFrequency));
            hideIntervalProgress();
        }
    }
    /**
     * Sends the new interval, and the duration limit when known, as a tracker command. Success
     * starts polling, which keeps the hourglass shown until the configs report the same interval.
     */
    public void sendTrackerCommand(GPSDevice device, int frequency, Integer duration) {
        SendTrackerCommandHandler sendTrackerCommandRequestHandler = new SendTrackerCommandHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
                if (error != null) {
                    Timber.e(error.toString());
                    // failed
                    showIntervalUpdateFailed();
                } else {
                    // success
                    showIntervalProgress();
                    startConfigPolling();
                }
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {

            }
        }, device, frequency, duration);

        NetworkRequestQueue.instance().scheduleRequestHandler(sendTrackerCommandRequestHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
    }

    /**
     * Refreshes the panel only for "GPS" object updates with this device's entity id, and only
     * while the fragment is added.
     */
    public void handleObjectsStoreUpdated(NSNotification notification) {

        if (notification.object() != null && notification.object() instanceof ObjectsStore.ObjectsStoreNotification) {
            ObjectsStore.ObjectsStoreNotification n = (ObjectsStore.ObjectsStoreNotification) notification.object();
            if (n.getObjectType() != null && n.getObjectType().equals("GPS") && n.getObjectId().equals(device.getEntityId()) && isAdded()) {
                setData(device, null);
            }
        }

    }
    public void setData(GPSDevice device, HuntGPSDevice huntDevice) {

        // Check if fragment is added to activity (to avoid crash in case activity
        // was closed but the below code is executed anyway)
        if (!isAdded()) {
            return;
        }

        // A null hunt device keeps the previous one, so location reads stay on it for later calls.
        if (huntDevice != null) {

            this.huntDevice = huntDevice;
        }

        this.selectedDevice = device;
        String entityId = null;
        entityId = device.getEntityId();


        this.entityId = entityId;
        if (device.getImei() != null) {
            imei = device.getImei();
        }

        // Recovers the child fragment if it is not yet known. It is initialised with the field
        // device, not with the argument.
        if (deviceInfoFragment == null) {
            deviceInfoFragment = (DeviceInfoFragment) getChildFragmentManager().findFragmentById(R.id.data_info_fragment);
            deviceInfoFragment.initDeviceFragment(this.device);
        }

        // "wehunt" devices have no bark reading, so the bark label is hidden but keeps its space.
        if (device.getVendor() != null && device.getVendor().equals("wehunt") ){
            barkText.setVisibility(View.INVISIBLE);
        }


        deviceInfoFragment.setData(device);


        // The battery value is shown with a "%" suffix; a null battery clears the text.
        batteryText.setText(device.getBattery() != null ? device.getBattery() + "%" : null);

        Location location = device.getLocation();
        if(location != null) {
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                // The bark time is read in seconds from the location extras under "brktm" and
                // rounded to whole seconds.
                if (bundle.containsKey("brktm")) {
                    double bark = bundle.getDouble("brktm");
                    barkText.setText(FormattingHelper.getTimeFromSeconds((int) Math.round(bark)));
                }
            }
        }


        updateDistanceText();

        try {
            String batteryImageSrc = "ic_battery_";

            // Integer division truncates to tens before rounding. For example, 87 gives 8 and then
            // 80, selecting "ic_battery_80", while 100 selects "ic_battery_full". A non-numeric
            // battery value only logs.
            int batteryLevel = Math.round(Integer.parseInt(device.getBattery()) / 10) * 10;

            batteryImageSrc += batteryLevel == 100 ? "full" : batteryLevel;
            batteryImage.setImageDrawable(ContextCompat.getDrawable(getContext(), getResId(batteryImageSrc, R.drawable.class)));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }

        try {
            String signalSrc = "";
            // The raw GPS value is reduced to a level from 0 to 4. Level 4 selects the full icon,
            // level 0 (values above 50) the no-signal icon, and levels 1 to 3 select
            // "ic_gps_signal_N".
            double signal = GPSSignalNumber((int) Double.parseDouble(device.getGPSSignal()));
            if (signal <= 0) {
                signalSrc = "ic_gps_no_signal";
            } else if (signal == 4) {
                signalSrc = "ic_gps_signal_full";
            } else {
                signalSrc = "ic_gps_signal_" + (int) signal;

            }
            signalImage.setImageDrawable(ContextCompat.getDrawable(getContext(), getResId(signalSrc, R.drawable.class)));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }

        try {
            String signalSrc = "";
            double gsmSignal = Double.parseDouble(device.getGSMSignal());

            // Values above 32 select "ic_network_0". Otherwise the value is scaled to a percentage
            // of 32 and rounded up to a multiple of 20.
            if (gsmSignal > 32) {
                signalSrc = "ic_network_0";
            } else {
                double percentage = gsmSignal / 32 * 100;
                // Round up to a multiple of 20
                percentage = Math.ceil(percentage / 20) * 20;

                // Because the percentage is a multiple of 20, the middle icon covers exactly 60.
                // For example, 20 gives 62.5, then 80, and the full icon; 12 gives 37.5, then 40,
                // and "ic_network_1".
                if (percentage >= 80) {
                    signalSrc = "ic_network_full";
                } else if (percentage >= 50) {
                    signalSrc = "ic_network_2";
                } else {
                    signalSrc = "ic_network_1";
                }
            }

            networkImage.setImageDrawable(ContextCompat.getDrawable(getContext(), getResId(signalSrc, R.drawable.class)));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Closes the container at once, without animation, and resets the three tints. It does nothing
     * when the container is already hidden, and unlike the toggles it does not notify
     * refreshBehavior.
     */
    public void hideCommandView() {
        if (commandContainer != null && commandContainer.getVisibility() == View.VISIBLE) {
            commandContainer.setVisibility(View.GONE);
            intervalButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
            trailButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
            resetButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContextNullSafety(), R.color.gray_600)));
        }
    }

    /**
     * Forwards the follow state to the child DeviceInfoFragment.
     */
    public void setFollower(boolean followToggle) {
        deviceInfoFragment.setFollower(followToggle);
    }

    /**
     * Requests a new report frequency for a non-local device. retryCount counts attempts, and the
     * caller picks the starting value.
     */
    public void setReportFrequency(String frequency, int retryCount) {

        String currentFrequency = device.getReportFrequency();

        // A null value, or one equal to the device's stored frequency after trimming, is ignored,
        // so a retry stops quietly if the device already holds the value.
        if (frequency == null || frequency.trim().equals(currentFrequency)) {
            return;
        }

        showIntervalProgress();

        // Local devices skip the request.
        if (device instanceof LocalGPSDevice) {
            // local gps
        } else {


            UpdateGPSReportFrequencyRequestHandler updateGPSReportFrequencyRequestHandler = new UpdateGPSReportFrequencyRequestHandler(device.getImei(), frequency, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                @Override
                public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {

                    if (error != null) {
                        // Error
                        if (retryCount < 10) {
                            // A failed attempt is retried after 5 s on the main thread with the
                            // count raised by one, until an attempt with count 10 fails. Starting
                            // from 3, that allows eight attempts in all.
                            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> retryReportFrequency(frequency, retryCount), 5000);
                        } else {
                            showIntervalUpdateFailed();
                        }
                    } else {
                        onReportFrequencyUpdated(requestHandler);
                    }
                }

                private void retryReportFrequency(String frequency, int retryCount) {
                    try {
                        // Retries go back through the full method, so the stored frequency is
                        // checked again and the hourglass is shown again.
                        setReportFrequency(frequency, retryCount + 1);
                    } catch (Exception e) {
                        showIntervalUpdateFailed();
                    }

                }

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
                }
            });

            NetworkRequestQueue.instance().scheduleRequestHandler(updateGPSReportFrequencyRequestHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
        }
    }

    /**
     * Maps a raw GPS value to a level: exactly 1 gives 4, any other value up to 11 (including zero
     * and negatives) gives 3, 12 to 21 give 2, 22 to 50 give 1, and anything above 50 gives 0.
     */
    public static int GPSSignalNumber(int signal) {
        if (signal == 1) {
            return 4;
        } else if (signal <= 11) {
            return 3;
        } else if (signal <= 21) {
            return 2;
        } else if (signal <= 50) {
            return 1;
        }
        return 0;
    }

}
