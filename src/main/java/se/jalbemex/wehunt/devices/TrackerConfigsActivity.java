/*
 * Lets the user choose a tracker's tracking interval in seconds, either from a list of presets or
 * through a minute and second picker dialog, and returns the choice as the activity result.
 * onCreate reads the device's feature configuration as JSON from the "features" extra, finds the
 * setting whose id is "trackingInterval" and renders its presets. The field interval holds the
 * value last reported for the device, and currentInterval holds the user's pending choice. Preset
 * clicks and the dialog's OK button write currentInterval and then rebuild the list. A
 * "FREQUENCY_CHANGED" broadcast overwrites both fields and refreshes the indicator that shows when
 * the two values differ.
 */
package se.jalbemex.wehunt.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.FormattingHelper;

public class TrackerConfigsActivity extends AbstractWeHuntActivity {

    public static String TAG = "TrackerConfigsActivity";


    /**
     * The interval last reported for the device, or -1 when the intent carried none.
     */
    public int interval;
    /**
     * The pending interval that the save action returns; -1 means nothing has been chosen, and
     * then no preset is checked.
     */
    public int currentInterval;

    /**
     * Stays null when "features" is missing or cannot be parsed, and renderPresets then does
     * nothing.
     */
    public ConfigPojo config;
    public ConfigPojo.Setting trackingSetting;

    public LinearLayout presetList;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    public FrequencyChangeReceiver frequencyReceiver;

    /**
     * This row opens the picker dialog, but only when a tracking setting was found.
     * defaultValueView shows a custom interval that matches no preset.
     */
    public ViewGroup intervalContainer;
    public TextView defaultValueView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices_tracker_configs_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String settings = getIntent().getStringExtra("features");
        interval = getIntent().getIntExtra("interval",-1);
        this.currentInterval = getIntent().getIntExtra("updatedInterval", -1);

        presetList = findViewById(R.id.tracking_presets_list);
        intervalContainer = findViewById(R.id.change_interval_container);
        defaultValueView = intervalContainer.findViewById(R.id.interval_preset_view);

        // Any exception while parsing or walking the configuration, such as a missing result or
        // settings list, is logged and leaves the screen with no presets and a row that does
        // nothing when clicked.
        if(settings!=null){
            try{
                Gson gson =
                        new Gson();
                config =gson.fromJson(settings,ConfigPojo.class);

                // Picks the first setting whose id is "trackingInterval", or null if there is
                // none.
                this.trackingSetting =
                        config.result.settings.stream().filter(e -> isTrackingIntervalSetting(e)).findFirst().orElse(null);

                if(trackingSetting!=null){
                    renderPresets(trackingSetting);
                    intervalContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The setting is read from the field at click time, not captured when
                            // the listener is created.
                            showIntervalPickerDialog(getTrackingSetting(TrackerConfigsActivity.this));
                        }
                    });
                }
            }catch(Exception e){
                Log.e(TAG, e.toString());
            }
        }

        this.frequencyReceiver = new FrequencyChangeReceiver();
        registerReceiver(frequencyReceiver, new IntentFilter("FREQUENCY_CHANGED"));

        // When both extras are absent, both values are -1, so the indicator starts hidden.
        this.updateChangedIndicator();

    }

    public static boolean isTrackingIntervalSetting(ConfigPojo.Setting e) {
        // An exact, case-sensitive match on the setting id.
        return e.id.equals("trackingInterval");
    }

    public class FrequencyChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("FREQUENCY_CHANGED")){
                int currentiValue = intent.getIntExtra("currentValue",-1);
                int updatedValue = intent.getIntExtra("updatedValue",-1);

                // -1 marks a missing extra, and the update is applied only when both values are
                // present. For example, currentValue 60 and updatedValue 30 store those values and
                // show the not-updated indicator.
                if(currentiValue!=-1&&updatedValue!=-1){
                    interval = currentiValue;
                    currentInterval = updatedValue;

                    updateChangedIndicator();
                }
            }
        }
    }

    /**
     * Rebuilds the whole preset list on each call, so clicking an item can call this method again
     * to move the check mark. A preset is checked when its interval equals currentInterval, and if
     * two presets share that interval both are checked. When no preset matches, the custom value
     * row shows currentInterval instead.
     */
    public final void renderPresets(ConfigPojo.Setting setting) {

        if(config!=null){
            try {
                presetList.removeAllViews();

                ArrayList<ConfigPojo.Preset> presets = setting.presets;
                boolean preset_found = false;

                for (final ConfigPojo.Preset preset:presets) {

                    ViewGroup itemContainer = (ViewGroup) View.inflate(this, R.layout.devices_tracking_list_item_layout, null);

                    TextView presetLabelView = (TextView) itemContainer.findViewById(R.id.interval_preset_label);
                    ImageView checkedView = (ImageView) itemContainer.findViewById(R.id.interval_preset_checked);

                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener captures this preset and this setting, so the click
                            // stores the preset's interval in seconds and then redraws the same
                            // setting.
                            setUpdatedInterval(TrackerConfigsActivity.this, preset.interval);
                            renderPresets(setting);
                        }
                    });

                    // Each label reads "<interval title>: <formatted interval>", with the title in
                    // gray and the value in black.
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    SpannableString titleText = new SpannableString(getString(R.string.interval_title)+":");
                    titleText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(titleText);
                    sb.append(" ");
                    SpannableString intervalText = new SpannableString(FormattingHelper.convertSeconds(preset.interval));
                    intervalText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, intervalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(intervalText);
                    presetLabelView.setText(sb, TextView.BufferType.SPANNABLE);

                    if(currentInterval!=-1&& currentInterval==preset.interval){
                        preset_found = true;
                        checkedView.setVisibility(View.VISIBLE);

                    }else{
                        checkedView.setVisibility(View.GONE);
                    }

                    presetList.addView(itemContainer);

                }

                // INVISIBLE hides the custom value but still keeps its space in the layout,
                // whereas GONE on the check marks removes them from the layout.
                if(!preset_found){
                    if(this.defaultValueView!=null){
                        defaultValueView.setText(FormattingHelper.convertSeconds(this.currentInterval));
                        defaultValueView.setVisibility(View.VISIBLE);

                    }
                }else{
                    if(this.defaultValueView!=null){
                        defaultValueView.setVisibility(View.INVISIBLE);
                    }
                }

            }catch (Exception e){
                Log.e(TAG, e.toString());
            }

        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trackingportion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item returns the chosen interval under "updatedInterval". Any other item,
        // including the action bar's up button, finishes with RESULT_OK and no extra.
        if(item.getItemId()==R.id.save_tracking_item){
            Log.d(TAG, "INTERVAL: "+currentInterval);
            Intent i = new Intent();
            i.putExtra("updatedInterval",currentInterval);
            setResult(RESULT_OK,i);
        }else{
            setResult(RESULT_OK);
        }
        finish();
        return true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(frequencyReceiver);
        super.onDestroy();
    }

    public final void hideChangedIndicator(){
        TextView changedIndicatorView = findViewById(R.id.tracking_changed_indicator);
        changedIndicatorView.setVisibility(View.GONE);
    }
    public final void updateChangedIndicator(){


        // For example, interval 60 with currentInterval 30 shows the "not updated" text, and equal
        // values hide it.
        if(currentInterval!=interval){
            TextView changedIndicatorView = findViewById(R.id.tracking_changed_indicator);
            changedIndicatorView.setText(R.string.feature_not_updated);
            changedIndicatorView.setVisibility(View.VISIBLE);
        }else{
            hideChangedIndicator();
        }
    }

    /**
     * Builds a dialog with side-by-side minute and second pickers, whose ranges come from the
     * setting's member with id "interval". If that member is absent, the method returns without
     * showing anything. On OK the two pickers are combined into seconds and stored as the pending
     * interval.
     */
    public final void showIntervalPickerDialog(ConfigPojo.Setting setting){


        ConfigPojo.Member member = setting.members.stream().filter(e -> isIntervalMember(e)).findFirst().orElse(null);

        if(member==null){
            return;
        }

        // maxValue is in seconds and integer division rounds down, so 300 gives 5 minutes and 90
        // gives 1. A maxValue of 60 or less falls back to 2 minutes.
        int maxMinutes = member.maxValue>60?member.maxValue/60:2;

        LinearLayout numberPickersWrapper = new LinearLayout(TrackerConfigsActivity.this);
        numberPickersWrapper.setOrientation(LinearLayout.HORIZONTAL);

        NumberPicker minutePicker = new NumberPicker(TrackerConfigsActivity.this);
        NumberPicker secondPicker = new NumberPicker(TrackerConfigsActivity.this);

        minutePicker.setMaxValue(maxMinutes);
        minutePicker.setMinValue(0);
        // The minimum is 0, so label index i matches picker value i, from "0 min" to "<max> min".
        String[] array = newStringArray(maxMinutes + 1);
        for(int i = 0; i < maxMinutes+1; i++){
            array[i] = i+" min";
        }

        minutePicker.setDisplayedValues(array);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d(TAG, "VALUE: "+picker.getValue());

                try {
                    // At the largest minute value the seconds are fixed at 0, so 5 minutes gives
                    // at most 300 seconds.
                    if(picker.getValue()==maxMinutes){
                        secondPicker.setEnabled(false);
                        // The old labels are cleared before the range changes, so a label array
                        // sized for another range is not applied to the new one.
                        secondPicker.setDisplayedValues(null);
                        secondPicker.setMaxValue(0);
                        secondPicker.setMinValue(0);

                    }else if(picker.getValue()==0){
                        secondPicker.setEnabled(true);
                        secondPicker.setMaxValue(59);
                        secondPicker.setMinValue(member.minValue);

                        List<String> data = new ArrayList<>();

                        for(int i = member.minValue; i < 60; i++){

                            data.add(i+" s");
                        }

                        secondPicker.setDisplayedValues(data.stream().toArray(String[]::new));

                    }else{
                        // For 1 minute up to one less than the maximum, the seconds range from 1
                        // to 59.
                        secondPicker.setEnabled(true);
                        secondPicker.setDisplayedValues(null);
                        secondPicker.setMaxValue(59);
                        secondPicker.setMinValue(1);

                        List<String> data = new ArrayList<>();

                        for(int i = 1; i < 60; i++){

                            data.add(i+" s");
                        }

                        secondPicker.setDisplayedValues(data.stream().toArray(String[]::new));
                    }

                }catch (Exception e){

                    Log.e(TAG, e.toString());

                }
            }
        });

        // The initial second picker matches the 0-minute case, because the minute picker starts at
        // 0.
        secondPicker.setMaxValue(59);
        secondPicker.setMinValue(member.minValue);
        List<String> data = new ArrayList<>();

        for(int i = member.minValue; i < 60; i++){

            data.add(i+" s");
        }
        secondPicker.setDisplayedValues(data.stream().toArray(String[]::new));

        // The wrapper is 50 by 50 px, and equal weights split the width between the pickers.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(50,50);
        params.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams params_min = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_min.weight = 1.0f;

        LinearLayout.LayoutParams params_sec = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params_sec.weight = 1.0f;

        numberPickersWrapper.setLayoutParams(params);
        numberPickersWrapper.addView(minutePicker, params_min);
        numberPickersWrapper.addView(secondPicker, params_sec);

        new MaterialAlertDialogBuilder(TrackerConfigsActivity.this)
                .setTitle(R.string.interval_title)
                .setView(numberPickersWrapper)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        System.out.println(minutePicker.getValue()+" "+secondPicker.getValue());

                        // For example, 2 minutes and 15 seconds store 135. With 0 minutes only the
                        // seconds are stored.
                        if(minutePicker.getValue()>0){
                           setUpdatedInterval(TrackerConfigsActivity.this, minutePicker.getValue()*60+secondPicker.getValue());
                        }else{
                            setUpdatedInterval(TrackerConfigsActivity.this, secondPicker.getValue());
                        }

                        // Redrawing moves the check mark, or shows the custom value row when 135
                        // matches no preset.
                        renderPresets(getTrackingSetting(TrackerConfigsActivity.this));
                    }

                })
                .show();

    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    public static boolean isIntervalMember(ConfigPojo.Member e) {
        return e.id.equals("interval");
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * These static helpers forward to the instance's fields and methods and add no logic of their
     * own.
     */
    public static ConfigPojo.Setting getTrackingSetting(TrackerConfigsActivity configsActivity) {
        return configsActivity.trackingSetting;
    }

    public static void showIntervalPicker(TrackerConfigsActivity configsActivity,
                                          ConfigPojo.Setting trackingSetting) {
        configsActivity.showIntervalPickerDialog(trackingSetting);
    }

    public static void refreshPresets(TrackerConfigsActivity configsActivity,
                                      ConfigPojo.Setting setting) {
        configsActivity.renderPresets(setting);
    }

    /**
     * Changes only the pending value, not interval, and it neither redraws the list nor refreshes
     * the indicator.
     */
    public static void setUpdatedInterval(TrackerConfigsActivity configsActivity, int interval) {
        configsActivity.currentInterval = interval;
    }

    public static void setInterval(TrackerConfigsActivity configsActivity, int interval){
        configsActivity.interval = interval;
    }

    public static void updateChangedIndicatorFor(TrackerConfigsActivity configsActivity) {
        configsActivity.updateChangedIndicator();
    }


}
