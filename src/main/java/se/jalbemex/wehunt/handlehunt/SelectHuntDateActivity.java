/*
 * Lets the user pick a hunt's begin and end date-time with a single DatePicker and TimePicker that
 * edit whichever of the two values is selected. onCreate parses the "begin_date" and "end_date"
 * extras with DateDataType, or falls back to now and now plus one hour, then loads the begin value
 * into the pickers. Tapping the begin or end layout switches the selected value and reloads the
 * pickers from it. The picker callbacks write the changed fields into the selected Date and
 * refresh its label. Save returns both values formatted with DateUtils' format; cancel returns
 * RESULT_CANCELED.
 */
package se.jalbemex.wehunt.handlehunt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briririx.connect.datalayer.forms.fielddatatypes.DateDataType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * Activity that allow user to select begin and end hunt date
 */
public class SelectHuntDateActivity extends AbstractWeHuntActivity implements
        DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    public static final int highlightColor = 0xFFA500;

    public LinearLayout    beginLayout;
    public LinearLayout    endLayout;
    public Date            beginDate;
    public Date            endDate;
    /**
     * The change callbacks test only beginSelected: when it is false, they edit endDate.
     */
    public boolean         beginSelected = false;
    public boolean         endSelected   = false;
    public TextView        beginLabel;
    public TextView        endLabel;

    public DatePicker      datePicker;
    public TimePicker      timePicker;

    public MenuItem        cancelItem;
    public MenuItem        saveItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_hunt_date);

        getSupportActionBar().setTitle(R.string.title_activity_hunt_date);

        beginLayout = (LinearLayout) findViewById(R.id.begin_date_layout);
        endLayout = (LinearLayout) findViewById(R.id.end_date_layout);
        beginLabel = (TextView) findViewById(R.id.begin_date_text);
        endLabel = (TextView) findViewById(R.id.end_date_text);

        String theBeginDate = getIntent().getStringExtra("begin_date");
        String theEndDate = getIntent().getStringExtra("end_date");

        // Both extras must be present; if only one is passed, both dates are replaced by the
        // defaults below.
        if (theBeginDate != null && theEndDate != null) {
            beginDate = (Date) DateDataType.getType().convertData(null, theBeginDate);
            endDate = (Date) DateDataType.getType().convertData(null, theEndDate);
        }
        else {
            // Create a new start and end date. Default to current date/time and +1 hour of current time
            Calendar calendar = Calendar.getInstance();
            beginDate = calendar.getTime();
            // Calendar.HOUR adds one hour and rolls over midnight, so a begin at 23:30 gives an
            // end at 00:30 the next day.
            calendar.add(Calendar.HOUR, 1);
            endDate = calendar.getTime();
        }

        beginSelected = true;
        endSelected = false;
        beginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        endLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_ids));

        // Initialize the date picker
        datePicker = (DatePicker) findViewById(R.id.date_picker);

        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        // Calendar.MONTH is zero-based, as DatePicker expects. init also registers this activity
        // as the date listener.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        // The time listener is attached after the initial hour and minute are set, so this first
        // load does not call onTimeChanged.
        timePicker.setOnTimeChangedListener(this);

        updateBeginLabel();
        updateEndLabel();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_add_save_cancel, menu);

        cancelItem = menu.findItem(R.id.menu_cancel);
        saveItem = menu.findItem(R.id.menu_save);

        return true;
    }

    /**
     * The flags are switched before the pickers are reloaded. Any change callbacks fired by the
     * reload therefore write into the newly selected date, not into the other one.
     */
    public void huntDateBeginClicked(View view) {
        beginSelected = true;
        endSelected = false;

        beginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        endLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_ids));

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(beginDate);
        // Re-initialising also re-registers the date listener.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    public void huntDateEndClicked(View view) {
        beginSelected = false;
        endSelected = true;

        endLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        beginLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background_ids));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Only the year, month and day are replaced. The stored time of day, including seconds and
        // milliseconds, is kept.
        if (beginSelected) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(beginDate);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            beginDate = calendar.getTime();
            updateBeginLabel();
        }
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            endDate = calendar.getTime();
            updateEndLabel();
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (beginSelected) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(beginDate);
            // Only the hour and minute are replaced. The date, seconds and milliseconds are kept,
            // so moving the begin time from 14:30 to 09:15 leaves the day unchanged.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            beginDate = calendar.getTime();
            updateBeginLabel();
        }
        else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            endDate = calendar.getTime();
            updateEndLabel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by identity against the ones kept in onCreateOptionsMenu. Any other
        // item does nothing, but is still reported as handled.
        if (item == cancelItem) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (item == saveItem) {
            Intent returnIntent = new Intent();
            // The result keys ("beginDate", "endDate") differ from the input keys ("begin_date",
            // "end_date"), and the values use DateUtils' format rather than DateDataType.
            returnIntent.putExtra("beginDate", DateUtils.getDateFormat().format(beginDate));
            returnIntent.putExtra("endDate", DateUtils.getDateFormat().format(endDate));
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        return true;
    }

    /**
     * The labels use the same DateUtils format as the returned extras, so what is shown matches
     * what is sent back.
     */
    public final void updateBeginLabel() {
        DateFormat df = DateUtils.getDateFormat();
        beginLabel.setText(df.format(beginDate));
    }

    public final void updateEndLabel() {
        DateFormat df = DateUtils.getDateFormat();
        endLabel.setText(df.format(endDate));
    }
}
