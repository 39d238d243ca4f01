/*
 * Lets the user edit either one date or a begin/end range, with or without a time of day, and
 * hands the result back as an activity result. Intent extras choose the mode and format. onCreate
 * parses the incoming text into beginDate and endDate, falling back to now and one hour later.
 * Each picker click sets editingTarget and recreates the picker dialog. The picker callbacks then
 * merge the chosen fields into that date and refresh its views. Confirm rejects a range whose end
 * is before its begin, and returns the dates formatted the same way they were read.
 */
package se.jalbemex.wehunt.uicomponents;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.briririx.utils.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.DateUtils;

public class EditDateActivity extends AbstractWeHuntActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Extra keys and values shared with callers. The begin and end keys carry the range both in
     * and out, and DATE_INTENT_KEY carries the single date. DATE_INTENT_KEY and DATE_FORMAT_DATE
     * share a string but one is a key and the other a value.
     */
    public static final String BEGIN_DATE_INTENT_KEY = "begin_date";
    public static final String END_DATE_INTENT_KEY = "end_date";
    public static final String DATE_FORMAT_INTENT_KEY = "dateformat";
    public static final String DATE_MODE_INTENT_KEY = "datemode";
    public static final String DATE_FORMAT_DATETIME = "datetime";
    public static final String DATE_FORMAT_DATE = "date";
    public static final String DATE_MODE_SINGLE = "single";
    public static final String DATE_MODE_DOUBLE = "double";
    public static final String DATE_INTENT_KEY = "date";
    public static final String HUNT_STARTED_KEY = "hunt_started";

    //Instance variables
    public RelativeLayout rangeLayout;
    public TextView beginDateView;
    public TextView endDateView;
    public TextView beginTimeView;
    public TextView endTimeView;
    public MenuItem cancelMenuItem;
    public MenuItem confirmMenuItem;
    public String dateMode;
    public String dateFormatType;
    public Date beginDate, endDate;
    /**
     * When true, clicks on the begin date and time are ignored, while the end stays editable. It
     * defaults to false when the extra is missing.
     */
    public Boolean huntStarted;

    /**
     * Dialog ids for showDialog/onCreateDialog. The picker targets tell the pickers and their
     * callbacks which date to read and overwrite. Each click removes the kept dialog first, so
     * onCreateDialog builds the picker from the current value of its target.
     */
    public static final int DATE_PICKER_DIALOG_ID = 1;
    public static final int TIME_PICKER_DIALOG_ID = 2;
    public static final int BEGIN_PICKER_TARGET = 1;
    public static final int END_PICKER_TARGET = 2;
    /**
     * Starts at 0. Only the value BEGIN_PICKER_TARGET selects beginDate, so any other value,
     * including 0, makes the pickers and their callbacks work on endDate.
     */
    public int editingTarget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_date);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rangeLayout = (RelativeLayout) findViewById(R.id.date_range);
        beginDateView = (TextView) findViewById(R.id.begin_date);
        beginTimeView = (TextView) findViewById(R.id.begin_time);
        endDateView = (TextView) findViewById(R.id.end_date);
        endTimeView = (TextView) findViewById(R.id.end_time);

        Intent callingIntent = getIntent();
        String beginDateText = callingIntent.getStringExtra(BEGIN_DATE_INTENT_KEY);
        String endDateText = callingIntent.getStringExtra(END_DATE_INTENT_KEY);
        dateMode = callingIntent.getStringExtra(DATE_MODE_INTENT_KEY);
        dateFormatType = callingIntent.getStringExtra(DATE_FORMAT_INTENT_KEY);
        huntStarted = callingIntent.getBooleanExtra(HUNT_STARTED_KEY, false);

        // Only an exact "single" hides the range; any other mode, including a missing extra, shows
        // the range layout and the range title.
        if (DATE_MODE_SINGLE.equals(dateMode)) {
            rangeLayout.setVisibility(View.GONE);
            beginDateText = callingIntent.getStringExtra(DATE_INTENT_KEY);
            // The end is neither shown nor returned here; it takes the same text so that the date
            // is parsed below.
            endDateText = beginDateText;
            getSupportActionBar().setTitle(R.string.edit_date_single_title);
            ((TextView) findViewById(R.id.single_date_text)).setText(getResources().getString(R.string.edit_date_single_title));
        } else {
            getSupportActionBar().setTitle(R.string.edit_date_date_range_title);
        }
        // Both texts must be present to parse; if either is missing, both dates become now and one
        // hour later.
        if (beginDateText != null && endDateText != null) {
            try {
                // Requires the format extra, since a null dateFormatType would throw here. Any
                // value other than "datetime" is parsed without a time of day.
                if (dateFormatType.equals(DATE_FORMAT_DATETIME)) {
                    beginDate = DateUtils.getDateFormat().parse(beginDateText);
                    endDate = DateUtils.getDateFormat().parse(endDateText);
                } else {
                    beginDate = DateUtils.getNoTimeDateFormat().parse(beginDateText);
                    endDate = DateUtils.getNoTimeDateFormat().parse(endDateText);
                }

            } catch (ParseException e) {
                // A parse failure in either text resets both dates, discarding a begin that did
                // parse. For example, a valid begin with an unparsable end gives now and now plus
                // one hour.
                Calendar calendar = Calendar.getInstance();
                beginDate = calendar.getTime();
                calendar.add(Calendar.HOUR, 1);
                endDate = calendar.getTime();
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            beginDate = calendar.getTime();
            calendar.add(Calendar.HOUR, 1);
            endDate = calendar.getTime();
        }

        // The time rows are hidden only for exactly "date". Another value that is not "datetime"
        // is still parsed and returned without time, but its time rows stay visible.
        if (dateFormatType.equals(DATE_FORMAT_DATE)) {
            ((RelativeLayout) findViewById(R.id.begin_time_layout)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.end_time_layout)).setVisibility(View.GONE);
        }

        updateBeginViews();
        updateEndViews();
    }

    /**
     * Always shows the date and time parts separately in the fixed date-only and time-only
     * formats, whatever dateFormatType is.
     */
    private void updateBeginViews() {
        DateFormat dateFormat = DateUtils.getNoTimeDateFormat();
        DateFormat timeFormat = DateUtils.getOnlyTimeDateFormat();
        beginDateView.setText(dateFormat.format(beginDate));
        beginTimeView.setText(timeFormat.format(beginDate));
    }

    private void updateEndViews() {
        DateFormat dateFormat = DateUtils.getNoTimeDateFormat();
        DateFormat timeFormat = DateUtils.getOnlyTimeDateFormat();
        endDateView.setText(dateFormat.format(endDate));
        endTimeView.setText(timeFormat.format(endDate));
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Calendar dialogCalendar;
        switch (id) {
            case DATE_PICKER_DIALOG_ID:
                dialogCalendar = Calendar.getInstance();
                dialogCalendar.setTime(editingTarget == BEGIN_PICKER_TARGET ? beginDate : endDate);
                // DatePickerDialog and Calendar.MONTH are both zero-based, so the month is passed
                // unchanged.
                return new DatePickerDialog(this, this, dialogCalendar.get(Calendar.YEAR), dialogCalendar.get(Calendar.MONTH), dialogCalendar.get(Calendar.DAY_OF_MONTH));
            case TIME_PICKER_DIALOG_ID:
                dialogCalendar = Calendar.getInstance();
                dialogCalendar.setTime(editingTarget == BEGIN_PICKER_TARGET ? beginDate : endDate);
                // Uses the 24-hour picker view.
                return new TimePickerDialog(this, this, dialogCalendar.get(Calendar.HOUR_OF_DAY), dialogCalendar.get(Calendar.MINUTE), true);
        }

        return (null);
    }

    public void beginDateClicked(View view) {
        if (!huntStarted) {
            editingTarget = BEGIN_PICKER_TARGET;
            removeDialog(DATE_PICKER_DIALOG_ID);
            showDialog(DATE_PICKER_DIALOG_ID);
        }
    }

    public void beginTimeClicked(View view) {
        if (!huntStarted) {
            editingTarget = BEGIN_PICKER_TARGET;
            removeDialog(TIME_PICKER_DIALOG_ID);
            showDialog(TIME_PICKER_DIALOG_ID);
        }
    }

    public void endDateClicked(View view) {
        editingTarget = END_PICKER_TARGET;
        removeDialog(DATE_PICKER_DIALOG_ID);
        showDialog(DATE_PICKER_DIALOG_ID);
    }

    public void endTimeClicked(View view) {
        editingTarget = END_PICKER_TARGET;
        removeDialog(TIME_PICKER_DIALOG_ID);
        showDialog(TIME_PICKER_DIALOG_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm_cancel, menu);

        // Kept for id comparison in onOptionsItemSelected, which depends on this menu having been
        // created first.
        cancelMenuItem = menu.findItem(R.id.action_cancel);
        confirmMenuItem = menu.findItem(R.id.action_confirm);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == cancelMenuItem.getItemId() || item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == confirmMenuItem.getItemId()) {
            // Only range mode is checked, and before() is strict, so equal begin and end pass. On
            // failure it returns without finishing, so the user can correct the dates.
            if (dateMode.equals(DATE_MODE_DOUBLE) && endDate.before(beginDate)) {
                UIUtils.showMessage(R.string.activity_edit_date_end_before_start_error, this);
                return true;
            }

            Intent result = new Intent();
            DateFormat output_format;
            // Uses the same rule as parsing, so any format other than "datetime" drops the time of
            // day from the result.
            if (DATE_FORMAT_DATETIME.equals(dateFormatType)) {
                output_format = DateUtils.getDateFormat();
            } else {
                output_format = DateUtils.getNoTimeDateFormat();
            }
            if (DATE_MODE_DOUBLE.equals(dateMode)) {
                result.putExtra(BEGIN_DATE_INTENT_KEY, output_format.format(beginDate));
                result.putExtra(END_DATE_INTENT_KEY, output_format.format(endDate));
            } else {
                // Single mode returns only beginDate; endDate is not returned.
                result.putExtra(DATE_INTENT_KEY, output_format.format(beginDate));
            }
            setResult(Activity.RESULT_OK, result);
            finish();
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Starts from a copy of the target date and replaces only hour and minute, keeping the
        // day, seconds and milliseconds. For example, 14:05:30 set to 9:15 becomes 09:15:30 on the
        // same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(editingTarget == BEGIN_PICKER_TARGET ? beginDate : endDate);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        if (editingTarget == BEGIN_PICKER_TARGET) {
            beginDate = cal.getTime();
            updateBeginViews();
        } else {
            endDate = cal.getTime();
            updateEndViews();
        }
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Replaces year, month and day but keeps the time of day. All three fields are resolved
        // together in getTime, so moving from a 31st into a shorter month does not roll over
        // partway through.
        Calendar cal = Calendar.getInstance();
        cal.setTime(editingTarget == BEGIN_PICKER_TARGET ? beginDate : endDate);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        if (editingTarget == BEGIN_PICKER_TARGET) {
            beginDate = cal.getTime();
            updateBeginViews();
        } else {
            endDate = cal.getTime();
            updateEndViews();
        }
    }
}
