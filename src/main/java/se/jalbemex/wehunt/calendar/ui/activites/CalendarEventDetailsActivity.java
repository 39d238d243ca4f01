/*
 * Shows one calendar event read-only: its title in the action bar, description, start and end
 * times, and two invitee lists whose rows can call or chat. onCreate binds the views and adapters,
 * then builds the view model from the hunt area id and observes its LiveData. onStart opens the
 * event by its id and starts live updates, and onStop stops them. A call button dials at once if
 * CALL_PHONE is held; otherwise the number is parked in pendingPhoneNumber until the permission
 * result arrives. The edit menu item appears only when viewModel.canEdit() is true, and it opens
 * the edit screen for the loaded event.
 */
package se.jalbemex.wehunt.calendar.ui.activites;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.briririx.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.CalendarEventInviteAdapter;
import se.jalbemex.wehunt.calendar.ui.viewModels.CalendarEventViewModel;
import se.jalbemex.wehunt.utils.Permissions;

public class CalendarEventDetailsActivity extends AbstractWeHuntActivity {

    /**
     * Obtained through ViewModelProvider, so the same instance is kept for this activity across
     * configuration changes.
     */
    public CalendarEventViewModel viewModel;

    public TextView descriptionView;
    public TextView fromView;
    public TextView toView;
    public RecyclerView acceptedList;
    public TextView unansweredLabel;
    public RecyclerView unansweredList;

    public CircularProgressIndicator progressIndicator;

    /**
     * Both adapters get the same setup; they differ only in the subset of invitations that
     * showInvitations hands them.
     */
    public CalendarEventInviteAdapter acceptedAdapter;
    public CalendarEventInviteAdapter unansweredAdapter;

    /**
     * Holds the number to dial while a CALL_PHONE permission request is in progress. It is cleared
     * when any result for request PERMISSION_PHONE arrives.
     */
    public String pendingPhoneNumber;


    /**
     * The parent id is stored under the hunt area key and later feeds the view model factory; the
     * event id is read again in onStart.
     */
    public static void startActivity(Context context, CalendarEvent event) {
        Intent intent = new Intent(context, CalendarEventDetailsActivity.class);
        intent.putExtra("se.jalbemex.wehunt.intent.extra.EXTRA_CALENDAR_EVENT_ID", event.getEntityId());
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", event.getParentId());
        context.startActivity(intent);
    }

    /**
     * Null check covers themes that provide no action bar.
     */
    public final void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Must run before setupInviteLists and initViewModel, which use the lists and views found
     * here.
     */
    public final void bindViews() {
        setContentView(R.layout.activity_calendar_event_details);
        descriptionView = findViewById(R.id.description_value);
        fromView = findViewById(R.id.events_list_item_from);
        toView = findViewById(R.id.events_list_item_to);
        acceptedList = findViewById(R.id.calendar_event_details_accepted_members_list);
        unansweredLabel = findViewById(R.id.calendar_event_details_unanswered_members_label);
        unansweredList = findViewById(R.id.calendar_event_details_unanswered_members_list);
        progressIndicator = findViewById(R.id.calendar_event_details_progress_indicator);
    }

    public final void setupInviteLists() {
        acceptedAdapter = new CalendarEventInviteAdapter(this);
        acceptedAdapter.setCallButtonVisible(true);
        acceptedAdapter.setChatButtonVisible(true);
        // The adapter passes the row's phone number to this method reference.
        acceptedAdapter.setCallObserver(this::callOrRequestPermission);
        acceptedList.setLayoutManager(new LinearLayoutManager(this));
        acceptedList.setAdapter(acceptedAdapter);

        unansweredAdapter = new CalendarEventInviteAdapter(this);
        unansweredAdapter.setCallButtonVisible(true);
        unansweredAdapter.setChatButtonVisible(true);
        unansweredAdapter.setCallObserver(this::callOrRequestPermission);
        unansweredList.setLayoutManager(new LinearLayoutManager(this));
        unansweredList.setAdapter(unansweredAdapter);
    }

    /**
     * Only sets up the view model and its observers; the event itself is opened in onStart.
     * Observers bound to this lifecycle receive values only while the activity is started.
     */
    public final void initViewModel() {
        String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
        viewModel = new ViewModelProvider(this, new CalendarEventViewModel.Factory(huntAreaId, getApplicationContext())).get(CalendarEventViewModel.class);
        viewModel.getTitle().observe(this, this::showTitle);
        viewModel.getDescription().observe(this, this::showDescription);
        viewModel.getFrom().observe(this, this::showFrom);
        viewModel.getTo().observe(this, this::showTo);
        viewModel.getInvitations().observe(this, this::showInvitations);
        viewModel.isLoading().observe(this, this::showLoading);
    }

    public final void openEditActivity() {
        CalendarEventEditActivity.startActivity(this, viewModel.getEvent());
    }

    /**
     * Any exception from the dial attempt or the permission request is reported as a generic
     * message instead of crashing the screen.
     */
    public final void callOrRequestPermission(String phoneNumber) {
        try {
            if (!dialNumber(phoneNumber)) {
                requestCallPermission(phoneNumber);
            }
        } catch (Exception e) {
            UIUtils.showMessage(R.string.something_went_wrong, this);
            e.printStackTrace();
        }
    }

    /**
     * The number must be stored before asking, because the result callback has no other way to
     * know what to dial; a newer request overwrites an older pending number.
     */
    public final void requestCallPermission(String phoneNumber) {
        this.pendingPhoneNumber = phoneNumber;
        Permissions.askPermission(this, Manifest.permission.CALL_PHONE, Permissions.PERMISSION_PHONE);
    }

    /**
     * Returns false with no side effect when CALL_PHONE is missing. ACTION_CALL places the call
     * directly, which is why the permission is needed; the number is sent as a tel: URI.
     */
    public final boolean dialNumber(String phoneNumber) {
        if (Permissions.checkPermission(this, Manifest.permission.CALL_PHONE)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
            return true;
        } else {
            return false;
        }
    }

    public final void showDescription(String description) {
        descriptionView.setText(description);
    }

    public final void showFrom(Date from) {
        fromView.setText(formatDate(from));
    }

    /**
     * Splits invitations by their flags: hasAccepted() true goes to the first list, hasAnswered()
     * false to the second. One with hasAccepted() false and hasAnswered() true goes in neither;
     * for example, three invitations that are accepted, answered-not-accepted and unanswered give
     * one row in each list.
     */
    public final void showInvitations(List<CalendarEventInvitation> invitations) {
        List<CalendarEventInvitation> accepted = new ArrayList<>();
        List<CalendarEventInvitation> unanswered = new ArrayList<>();
        for (CalendarEventInvitation invitation : invitations) {
            if (invitation.hasAccepted()) {
                accepted.add(invitation);
            } else if (!invitation.hasAnswered()) {
                unanswered.add(invitation);
            }
        }

        // An empty list hides its view; the unanswered label is hidden together with its list.
        acceptedList.setVisibility(accepted.size() > 0 ? View.VISIBLE : View.GONE);
        unansweredLabel.setVisibility(unanswered.size() > 0 ? View.VISIBLE : View.GONE);
        unansweredList.setVisibility(unanswered.size() > 0 ? View.VISIBLE : View.GONE);

        acceptedAdapter.setMembers(accepted);
        unansweredAdapter.setMembers(unanswered);
    }

    public final void showLoading(boolean isLoading) {
        progressIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public final void showTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public final void showTo(Date to) {
        toView.setText(formatDate(to));
    }

    /**
     * A NoSuchElementException thrown during setup ends the activity instead of crashing it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bindViews();
            enableHomeUp();
            setupInviteLists();
            initViewModel();
        } catch (NoSuchElementException e) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_calendar_event_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case does not return early, so super's result is returned after onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_edit_hunt_area) {
            openEditActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item is looked up rather than assumed, and its visibility is recomputed each
        // time the menu is prepared.
        MenuItem editHuntArea = menu.findItem(R.id.action_edit_hunt_area);
        if (editHuntArea != null) {
            editHuntArea.setVisible(viewModel.canEdit());
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_PHONE is the request code used in requestCallPermission.
        if (requestCode == Permissions.PERMISSION_PHONE) {
            // An empty grantResults counts as not granted, so nothing is dialed; the pending
            // number is cleared in either case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialNumber(pendingPhoneNumber);
            }
            pendingPhoneNumber = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String eventId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.EXTRA_CALENDAR_EVENT_ID");
        // A failed open finishes the screen and returns, so live updates are not started for an
        // event that did not load.
        if (!viewModel.open(eventId)) {
            finish();
            return;
        }
        viewModel.startLiveUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.stopLiveUpdate();
    }

    /**
     * Formats in the default locale and time zone; for example, 5 March at 14:30 prints as "5
     * March 14:30" with an English locale.
     */
    public final String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM HH:mm");
        return simpleDateFormat.format(date);
    }
}
