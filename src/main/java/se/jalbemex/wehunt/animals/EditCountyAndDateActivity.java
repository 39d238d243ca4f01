/*
 * Lets the user pick a county and a date and hands them back to the calling screen. onCreate reads
 * the "date" and "countyId" extras, falling back to today and the first county when they are
 * missing or invalid. selectCounty puts the county list into the shared SelectObjectState and
 * starts SelectObjectActivity, and the chosen county is read from that state when the result comes
 * back. selectDate opens a DatePickerDialog whose onDateSet updates the date. Save returns
 * countyId and the formatted date with RESULT_OK, while cancel or Up returns RESULT_CANCELED.
 */
package se.jalbemex.wehunt.animals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import androidx.appcompat.app.ActionBar;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * Android component
 * 
 * Screen for editing animal shooting season county and date
 */
public class EditCountyAndDateActivity extends AbstractWeHuntActivity implements DatePickerDialog.OnDateSetListener {

    public static final int   REQUEST_CODE_EDIT = 10;
    /**
     * Dialog id passed to showDialog and recognised by onCreateDialog.
     */
    public static final int   DATE_DIALOG_ID       = 1;
    /**
     * Request code for the county picker started by selectCounty.
     */
    public static final int   REQUEST_CODE_SELECT_COUNTY     = 20;

    public TextView          countyView;
    public View              countyContainer;
    public TextView          dateView;
    public MenuItem          cancelMenuItem;
    public MenuItem          saveMenuItem;

    /**
     * county and date are both set in onCreate; save reads both.
     */
    public County            county;

    public Date              date;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the returned date text fails to parse, date keeps its previous value.
        if ((requestCode == REQUEST_CODE_EDIT) && (resultCode == RESULT_OK)) {
            String dateString = data.getStringExtra("date");
            try {
                date = DateUtils.getNoTimeDateFormat().parse(dateString);
            } catch (ParseException e) {
                // Keep the previous date if parsing fails
            }
            dateView.setText(dateString);
        } else if ((requestCode == REQUEST_CODE_SELECT_COUNTY) && (resultCode == RESULT_OK)) {
            // The picker hands its choice back through the shared singleton state, not the result
            // intent. A null selection leaves the label empty.
            SelectObjectActivity.SelectObjectState selectionState = SelectObjectActivity.SelectObjectState.instance();
            county = (County) selectionState.getSelectedObject();
            countyView.setText(county != null ? county.getDisplayName() : "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_county_and_date);

        // Set up the action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.edit_county_and_date_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set custom header
        countyView = (TextView) findViewById(R.id.editCountyView);
        // County selection is only supported in Sweden
        if (!DateUtils.getCurrentCountry(WeHuntApplication.getContext()).equals("se")) {
            // The container is looked up only to hide it, so the field stays null when the country
            // is "se".
            countyContainer = findViewById(R.id.countyContainerLayout);
            countyContainer.setVisibility(View.GONE);
        }
        dateView = (TextView) findViewById(R.id.editDateView);

        Intent intent = getIntent();

        // Get initial date
        String dateString = intent.getStringExtra("date");
        String countyId = intent.getStringExtra("countyId");
        // An empty, missing or unparsable date falls back to the current date, and the label is
        // reformatted from it.
        if ((dateString != null) && (dateString.length() > 0)) {
            try {
                date = DateUtils.getNoTimeDateFormat().parse(dateString);
                dateView.setText(dateString);
            } catch (ParseException e1) {
                date = new Date();
                dateView.setText(DateUtils.getNoTimeDateFormat().format(date));
            }
        } else {
            date = new Date();
            dateView.setText(DateUtils.getNoTimeDateFormat().format(date));
        }

        // Get initial county
        if ((countyId != null) && (countyId.length() > 0)) {
            // An unknown id falls back to the first county, the same as a missing id.
            county = County.getCountyById(countyId);
            if (county == null)
                county = County.allCounties().get(0);
        } else {
            county = County.allCounties().get(0);
        }
        countyView.setText(county.getDisplayName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_save, menu);
        // Kept for id comparison in onOptionsItemSelected.
        cancelMenuItem = menu.findItem(R.id.cancel_menu_item);
        saveMenuItem = menu.findItem(R.id.save_menu_item);
        return true;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH is zero-based, which is the month form DatePickerDialog expects, so
            // the dialog opens on the current date.
            return new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Starting from the existing date keeps its time of day; only year, month and day are
        // replaced, with the month still zero-based.
        calendar.setTime(date);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        date = calendar.getTime();
        dateView.setText(DateUtils.getNoTimeDateFormat().format(date));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ((item.getItemId() == cancelMenuItem.getItemId()) || (item.getItemId() == android.R.id.home)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == saveMenuItem.getItemId()) {
            Intent intent = new Intent();
            // Both values use the no-time format that BrowseHuntableAnimalsActivity parses back
            // with.
            intent.putExtra("countyId", county.getCountyId());
            intent.putExtra("date", DateUtils.getNoTimeDateFormat().format(date));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return true;
    }

    public void selectCounty(View view) {
        Intent intent = new Intent(this, SelectObjectActivity.class);
        intent.putExtra("title", getResources().getString(R.string.counties));
        SelectObjectActivity.SelectObjectState selectionState = SelectObjectActivity.SelectObjectState.instance();
        // The raw List cast lets counties fill the generic object list. Presetting the selected
        // object lets the picker start from the current county.
        selectionState.setObjects((List) County.allCounties());
        selectionState.setSelectedObject(county);
        startActivityForResult(intent, REQUEST_CODE_SELECT_COUNTY);
    }
    
    public void selectDate(View view) {
        // With this managed dialog API, onCreateDialog runs only on the first showDialog for an
        // id, and later calls reuse that dialog.
        showDialog(DATE_DIALOG_ID);
    }

}
