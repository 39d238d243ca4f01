/*
 * Shows the signed-in user's pending invitations for one hunt area in a single list. startActivity
 * puts the area's entity id into an intent extra. onCreate inflates the layout, binds a
 * CalendarInviteAdapter and builds a CalendarInvitesViewModel from that id, then forwards the view
 * model's two LiveData lists (hunt group invites and event invites) into the adapter. The view
 * model reloads and starts listening in onStart and stops listening in onStop. If the area id
 * cannot be resolved, the view model constructor throws NoSuchElementException and the activity
 * finishes at once.
 */
package se.jalbemex.wehunt.calendar.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.NoSuchElementException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.CalendarInviteAdapter;
import se.jalbemex.wehunt.calendar.ui.viewModels.CalendarInvitesViewModel;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;

public class CalendarInvitesActivity extends AbstractWeHuntActivity {

    public CalendarInviteAdapter adapter;
    public CalendarInvitesViewModel viewModel;

    public static void startActivity(Context context, HuntAreaGroup huntAreaGroup) {
        Intent intent = new Intent(context, CalendarInvitesActivity.class);
        // The extra key must match the one read in setupViewModel, or the view model receives a
        // null id.
        intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntAreaGroup.getEntityId());
        context.startActivity(intent);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView() {
        // The content view has to be set before findViewById below can find the list.
        setContentView(R.layout.calendar_invites_activity);
        adapter = new CalendarInviteAdapter(this);

        RecyclerView recyclerView = findViewById(R.id.list_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupViewModel() {
        String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
        CalendarInvitesViewModel.Factory factory = new CalendarInvitesViewModel.Factory(huntAreaId);
        // ViewModelProvider keeps one instance per activity across configuration changes, so the
        // factory only runs when no instance exists yet.
        this.viewModel = new ViewModelProvider(this, factory).get(CalendarInvitesViewModel.class);

        // Each emission replaces the adapter's list of that kind. The observers are tied to this
        // activity's lifecycle, so they deliver only while it is started.
        this.viewModel.getHuntInvites().observe(this, huntGroups -> {
            showHuntInvites((List<HuntGroup>) huntGroups);
        });
        this.viewModel.getEventInvites().observe(this, calendarEventInvitations -> {
            showEventInvites((List<CalendarEventInvitation>) calendarEventInvitations);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created first so the observers registered in setupViewModel always have
        // it to write into. setupViewModel runs last because its view model constructor is the
        // call that can throw.
        try {
            setupRecyclerView();
            setupActionBar();
            setupViewModel();
        } catch (NoSuchElementException e) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow behaves like Back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both lists are loaded right away, so the screen is current even when no change
        // notification arrives after subscribing.
        this.viewModel.update();
        this.viewModel.startLiveUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with startLiveUpdate in onStart, so no manager callbacks reach the view model
        // while the screen is hidden.
        this.viewModel.stopLiveUpdate();
    }

    public final void showEventInvites(List<CalendarEventInvitation> eventInvites) {
        adapter.setEventInvites(eventInvites);
    }

    public final void showHuntInvites(List<HuntGroup> huntInvites) {
        adapter.setHuntInvites(huntInvites);
    }

}
