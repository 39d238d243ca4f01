/*
 * Creates a new calendar event for a hunt area or edits an existing one. The intent carries the
 * hunt area id plus either an event id, which is opened, or an optional start timestamp that seeds
 * a new event, defaulting to now. Date and time pickers write straight into the view model's from
 * and to values, whose observers refresh the text views. Title and description are copied into the
 * view model only at save. Invitees are added through the FindUsersActivity result and the shared
 * HCEntityCache, and removed through the adapter callback. Save and delete each show a progress
 * dialog and finish the screen when their result carries no error.
 */
package se.jalbemex.wehunt.calendar.ui.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.annotation.Nullable;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.CalendarEventInviteAdapter;
import se.jalbemex.wehunt.calendar.ui.viewModels.CalendarEventViewModel;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.users.FindUsersActivity;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.HCEntityCache;

public class CalendarEventEditActivity extends AbstractWeHuntActivity {

    /**
     * Passed to FindUsersActivity and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_ADD_MEMBERS = 1;

    public CalendarEventViewModel viewModel;
    public TextInputEditText titleInput;
    public TextInputEditText descriptionInput;
    public TextView fromDateView;
    public TextView fromTimeView;
    public TextView toDateView;
    public TextView toTimeView;
    public RecyclerView invitesList;
    public CircularProgressIndicator progressIndicator;
    public MaterialButton saveButton;

    public CalendarEventInviteAdapter inviteAdapter;


    /**
     * Opens the screen for a new event; without a date, initViewModel falls back to the current
     * time.
     */
    public static void startActivity(@NonNull Context context, @NonNull HuntAreaGroup group, @Nullable Date date) {
        Intent intent = new Intent(context, CalendarEventEditActivity.class);
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", group.getEntityId());
        if (date != null) {
            intent.putExtra("se.jalbemex.wehunt.intent.extra.DATE", date.getTime());
        }
        context.startActivity(intent);
    }

    /**
     * Supplying the event id makes initViewModel open this event instead of creating one.
     */
    public static void startActivity(@NonNull Context context, @NonNull CalendarEvent event) {
        Intent intent = new Intent(context, CalendarEventEditActivity.class);
        intent.putExtra("se.jalbemex.wehunt.intent.extra.EXTRA_CALENDAR_EVENT_ID", event.getEntityId());
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", event.getParentId());
        context.startActivity(intent);
    }

    public static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Does nothing by itself; a button press on a MaterialAlertDialog closes the dialog.
     */
    public static void onEmptyClick(DialogInterface dialogInterface, int i) {
        // Empty
    }

    public static void onNoOpClick(DialogInterface dialog, int which) {
        // NoOp
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or differently coded result leaves the invitations unchanged.
        if (requestCode == REQUEST_CODE_ADD_MEMBERS && resultCode == RESULT_OK) {
            addFoundUsers();
        }
    }

    public void onAddMembers(View view) {
        // Hands over the current invitees as id-only user stubs built by getInvitedUsers.
        FindUsersActivity.startActivityForResult(this, getString(R.string.calendar_invite_invited), REQUEST_CODE_ADD_MEMBERS, true, null, getInvitedUsers(), viewModel.getHuntArea());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound before the list is set up, and the view model comes last because its
        // observers write into those views.
        try {
            bindViews();
            enableHomeUp();
            setupInviteList();
            initViewModel();
        } catch (NoSuchElementException e) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_calendar_event_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save_member) {
            onSaveClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the positive button leads to deletion; cancel just closes the dialog.
     */
    public void onRemove(View view) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.calendar_delete_event_confirm);
        builder.setPositiveButton(R.string.delete, this::onRemoveConfirmed);
        builder.setNegativeButton(R.string.cancel, CalendarEventEditActivity::onNoOpClick);
        builder.show();
    }

    /**
     * Preselects the current start value, so getFrom() must already hold a date.
     */
    public void onSelectFromDate(View view) {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder
                .datePicker()
                .setTitleText(getString(R.string.calendar_date))
                .setSelection(viewModel.getFrom().getValue().getTime())
                .build();
        picker.addOnPositiveButtonClickListener(this::onFromDatePicked);
        picker.show(getSupportFragmentManager(), "calendarEventActivityFromDatePicker");
    }

    public void onSelectFromTime(View view) {
        // This calendar starts as the current start and is captured by the listener, which changes
        // only hour and minute. For example, a start of 5 March 08:00 with 14:30 picked becomes 5
        // March 14:30.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(viewModel.getFrom().getValue());

        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                .setMinute(calendar.get(Calendar.MINUTE))
                .setTitleText(getString(R.string.calendar_date))
                .build();

        picker.addOnPositiveButtonClickListener(v -> onFromTimePicked(calendar, picker, v));
        picker.show(getSupportFragmentManager(), "calendarEventActivityFromTimePicker");
    }

    public void onSelectToDate(View view) {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder
                .datePicker()
                .setTitleText(getString(R.string.calendar_to))
                .setSelection(viewModel.getTo().getValue().getTime())
                .build();
        picker.addOnPositiveButtonClickListener(this::onToDatePicked);
        picker.show(getSupportFragmentManager(), "calendarEventActivityToDatePicker");
    }

    public void onSelectToTime(View view) {
        Calendar calendar = Calendar.getInstance();
        // With no end value yet, the calendar stays at the current time, so the picked time lands
        // on today's date.
        if (viewModel.getTo().getValue() != null) {
            calendar.setTime(viewModel.getTo().getValue());
        }

        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(calendar.get(Calendar.HOUR_OF_DAY))
                .setMinute(calendar.get(Calendar.MINUTE))
                .setTitleText(getString(R.string.calendar_to))
                .build();

        picker.addOnPositiveButtonClickListener(v -> onToTimePicked(calendar, picker, v));
        picker.show(getSupportFragmentManager(), "calendarEventActivityToTimePicker");
    }

    /**
     * Reads the users FindUsersActivity left under the "findusers_searchresult" cache key. A null
     * entry gives an empty list, which is still passed to addInvitations. Each cached entity is
     * cast to HCUser, and any other type throws ClassCastException.
     */
    public final void addFoundUsers() {
        HCEntityCache cache = HCEntityCache.instance();
        ArrayList<HCEntity> foundUsers = cache.getCachedEntitesForKey("findusers_searchresult");
        ArrayList<HCUser> users = new ArrayList<>();
        if (foundUsers != null) {
            for (HCEntity user : foundUsers) {
                users.add((HCUser) user);
            }
        }

        viewModel.addInvitations(users);
    }

    /**
     * Builds HCUser stubs that carry only the invited user's id; with no invitations loaded yet,
     * the result is empty.
     */
    public final List<HCUser> getInvitedUsers() {
        List<HCUser> result = new ArrayList<>();
        List<CalendarEventInvitation> invitations = viewModel.getInvitations().getValue();
        if (invitations != null) {
            for (CalendarEventInvitation invitation : invitations) {
                HCUser user = new HCUser();
                user.setEntityId(invitation.getInvitedUserId());
                result.add(user);
            }
        }
        return result;
    }

    /**
     * The date picker answers with midnight UTC of the picked day; this is that day at local
     * midnight.
     */
    private static Calendar pickedDay(Long date) {
        // The year, month and day are read in UTC and then set on a cleared local calendar, so the
        // picked day does not move to the previous day in zones west of UTC. clear() leaves the
        // local time at 00:00:00.000.
        Calendar pickedCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        pickedCalendar.setTimeInMillis(date);
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(pickedCalendar.get(Calendar.YEAR), pickedCalendar.get(Calendar.MONTH), pickedCalendar.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    /**
     * Despite its name, toCalendar holds the picked day; it takes the hour and minute of the
     * current start, and seconds become zero. For example, a start of 5 March 08:15 with 7 March
     * picked gives 7 March 08:15.
     */
    public final void onFromDatePicked(Long date) {
        Calendar toCalendar = pickedDay(date);

        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(viewModel.getFrom().getValue());
        toCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.get(Calendar.HOUR_OF_DAY));
        toCalendar.set(Calendar.MINUTE, fromCalendar.get(Calendar.MINUTE));
        viewModel.setFrom(toCalendar.getTime());
    }

    /**
     * calendar is the one captured in onSelectFromTime, so its date part is kept.
     */
    public final void onFromTimePicked(Calendar calendar, MaterialTimePicker picker, View view) {
        calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        calendar.set(Calendar.MINUTE, picker.getMinute());
        viewModel.setFrom(calendar.getTime());
    }

    public final void onInvitationRemoved(CalendarEventInvitation invitation) {
        viewModel.removeInvitation(invitation);
    }

    public final void onRemoveConfirmed(DialogInterface dialog, int which) {
        removeEvent();
    }

    public final void onSaveClicked() {
        if (isValid()) {
            save();
        } else {
            showValidationError();
        }
    }

    /**
     * A null error means success and closes the screen; otherwise the message is shown and the
     * user's input stays in place.
     */
    public final void onSaveResult(String error) {
        dismissProgressDialog();
        if (error == null) {
            finish();
        } else {
            UIUtils.showMessage(error, this);
        }
    }

    /**
     * Works like onFromDatePicked but keeps the time of the current end, which must not be null
     * here.
     */
    public final void onToDatePicked(Long date) {
        Calendar toCalendar = pickedDay(date);

        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.setTime(viewModel.getTo().getValue());
        toCalendar.set(Calendar.HOUR_OF_DAY, fromCalendar.get(Calendar.HOUR_OF_DAY));
        toCalendar.set(Calendar.MINUTE, fromCalendar.get(Calendar.MINUTE));
        viewModel.setTo(toCalendar.getTime());
    }

    public final void onToTimePicked(Calendar calendar, MaterialTimePicker picker, View view) {
        calendar.set(Calendar.HOUR_OF_DAY, picker.getHour());
        calendar.set(Calendar.MINUTE, picker.getMinute());
        viewModel.setTo(calendar.getTime());
    }

    /**
     * The range check is strict, so an end equal to the start passes; with a start of 10:00, an
     * end of 10:00 is valid and 09:59 is not.
     */
    public final boolean isValid() {
        return !isTitleEmpty() && !isDateRangeInvalid();
    }

    public final boolean isTitleEmpty() {
        // The text is not trimmed, so a title of only spaces counts as filled.
        return titleInput.getText().toString().length() == 0;
    }

    public final boolean isDateRangeInvalid() {
        return viewModel.getTo().getValue().getTime() < viewModel.getFrom().getValue().getTime();
    }

    /**
     * Same handling as onSaveResult: finish on null, show the message otherwise.
     */
    public final void onRemoveResult(String error) {
        dismissProgressDialog();
        if (error == null) {
            finish();
        } else {
            UIUtils.showMessage(error, this);
        }
    }

    private void bindViews() {
        setContentView(R.layout.activity_calendar_event_edit);
        titleInput = findViewById(R.id.event_edit_title);
        descriptionInput = findViewById(R.id.description_value);
        fromDateView = findViewById(R.id.events_list_item_from);
        fromTimeView = findViewById(R.id.events_list_item_to);
        toDateView = findViewById(R.id.calendar_clock_to_date);
        toTimeView = findViewById(R.id.cal_edit_to_time);
        saveButton = findViewById(R.id.event_edit_save_btn);
        invitesList = findViewById(R.id.calendar_event_details_accepted_members_list);
        progressIndicator = findViewById(R.id.calendar_event_details_progress_indicator);
    }

    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViewModel() {
        String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
        String eventId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.EXTRA_CALENDAR_EVENT_ID");
        // The current time is only the fallback when the DATE extra is absent, and it is unused
        // when an event id is present.
        long initialDate = getIntent().getLongExtra("se.jalbemex.wehunt.intent.extra.DATE", new Date().getTime());

        viewModel = new ViewModelProvider(this, new CalendarEventViewModel.Factory(huntAreaId, getApplicationContext())).get(CalendarEventViewModel.class);
        viewModel.getTitle().observe(this, this::showTitle);
        viewModel.getDescription().observe(this, this::showDescription);
        viewModel.getFrom().observe(this, this::showFrom);
        viewModel.getTo().observe(this, this::showTo);
        viewModel.getInvitations().observe(this, this::showInvitations);
        viewModel.isEditing().observe(this, this::updateEditingState);
        viewModel.isLoading().observe(this, this::showLoading);

        // The event id decides between edit and create; a failed open finishes the screen.
        if (eventId != null) {
            if (!viewModel.open(eventId)) {
                finish();
            }
        } else {
            viewModel.create(initialDate);
        }
    }

    /**
     * The progress dialog opened here is dismissed in onRemoveResult.
     */
    private void removeEvent() {
        startProgressDialog(null, getString(R.string.calendar_sending_delete_message), null);
        viewModel.remove(this::onRemoveResult);
    }

    /**
     * Title and description are not observed back from the inputs, so they must be copied into the
     * view model before save; the dates are already there through the pickers.
     */
    private void save() {
        viewModel.setTitle(titleInput.getText().toString());
        viewModel.setDescription(descriptionInput.getText().toString());
        startProgressDialog(null, getString(R.string.calendar_save_goes_out), null);
        viewModel.save(this::onSaveResult);
    }

    /**
     * Rows on this screen offer removal instead of call and chat.
     */
    public final void setupInviteList() {
        inviteAdapter = new CalendarEventInviteAdapter(this);
        inviteAdapter.setRemoveObserver(this::onInvitationRemoved);
        inviteAdapter.setCallButtonVisible(false);
        inviteAdapter.setChatButtonVisible(false);
        invitesList.setLayoutManager(new LinearLayoutManager(this));
        invitesList.setAdapter(inviteAdapter);
    }

    private void showDescription(String description) {
        descriptionInput.setText(description);
    }

    /**
     * Splits the start into date text and time text using the DateUtils formats.
     */
    private void showFrom(Date date) {
        fromDateView.setText(DateUtils.getNoTimeDateFormat().format(date));
        fromTimeView.setText(DateUtils.getOnlyTimeDateFormat().format(date));
    }

    private void showInvitations(List<CalendarEventInvitation> invitations) {
        inviteAdapter.setMembers(invitations);
    }

    private void showLoading(boolean isLoading) {
        progressIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void showTitle(String title) {
        titleInput.setText(title);
    }

    private void showTo(Date date) {
        toDateView.setText(DateUtils.getNoTimeDateFormat().format(date));
        toTimeView.setText(DateUtils.getOnlyTimeDateFormat().format(date));
    }

    /**
     * Checks in the same order as isValid, so an empty title is reported before an inverted range.
     */
    public final void showValidationError() {
        int messageResource = 0;
        if (isTitleEmpty()) {
            messageResource = R.string.calendar_invalid_name;
        } else if (isDateRangeInvalid()) {
            messageResource = R.string.calendar_invalid_date_range;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setMessage(messageResource);
        builder.setNegativeButton(R.string.ok, CalendarEventEditActivity::onEmptyClick);
        builder.show();
    }

    /**
     * A true value shows the save button and the edit title; false hides the button and shows the
     * view title.
     */
    public final void updateEditingState(Boolean isEditing) {
        saveButton.setVisibility(isEditing ? View.VISIBLE : View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(isEditing ? R.string.calendar_hunt_area_edit_event : R.string.calendar_hunt_area_view_event);
        }
    }
}
