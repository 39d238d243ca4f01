/*
 * Shows a hunt report's kill, observation and after-search events as three card lists, so each
 * event can be reviewed and opened for editing. The launch intent carries two ids. The hunt area
 * id builds the view model in onCreate, and the hunt report id is loaded by update on every
 * onStart before the title and lists are filled. The activity is the lists' item factory, so each
 * event becomes an editable card that opens HuntReportEventActivity when clicked. A setup
 * exception, or an IllegalStateException while loading, finishes the activity.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListCardItem;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;

public class HuntReportCompleteRequestActivity extends AppCompatActivity implements HuntReportEventList.Factory {
	
	public HuntReportEventList observationList;
	public HuntReportEventList killList;
	public HuntReportEventList afterSearchList;
	public HuntReportViewModel viewModel;

	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	private void initViews() {
		// The content view must be set before findViewById, and setFactory runs here in onCreate
		// so it is in place before onStart fills the lists.
		setContentView(R.layout.activity_hunt_report_complete_request);
		killList = findViewById(R.id.kill_card_list);
		killList.setFactory(this);
		observationList = findViewById(R.id.observation_card_list);
		observationList.setFactory(this);
		afterSearchList = findViewById(R.id.after_search_card_list);
		afterSearchList.setFactory(this);
	}
	private void initViewModel() {
		// The area id comes from the extra written by startActivity. ViewModelProvider keeps
		// returning the same view model instance for this activity across configuration changes.
		String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
		HuntReportViewModel.Factory viewModelFactory = new HuntReportViewModel.Factory(getApplication(), huntAreaId);
		viewModel = new ViewModelProvider(this, viewModelFactory).get(HuntReportViewModel.class);
	}
	/**
	 * Both ids go under the extra keys read by initViewModel and update, and intentFlags are added
	 * unchanged, so a caller can pass 0 for no flags.
	 */
	public static void startActivity(Context context, String huntAreaId, String huntReportId, int intentFlags) {
		Intent intent = new Intent(context, HuntReportCompleteRequestActivity.class);
		intent.addFlags(intentFlags);
		intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntAreaId);
		intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReportId);
		context.startActivity(intent);
	}
	public static void startActivity(Context context, HuntReport huntReport, int intentFlags) {
		startActivity(context, huntReport.getHuntAreaId(), huntReport.getId(), intentFlags);
	}
	private void showTitle() {
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.setTitle(viewModel.getTitle().getValue());
		}
	}

	private void populateList(HuntReportEventList list, HuntReportEventType huntReportEventType) {
		// The second argument is true for non-admins and false for admins.
		list.setEvents(viewModel.getEventsOfType(huntReportEventType, !viewModel.isAdmin()));
	}

	private void update() {
		// Loading runs on every onStart, so data is reloaded after returning from the event
		// editor; an IllegalStateException from load ends the activity before the title or lists
		// are touched.
		try {
			String huntReportId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID");
			viewModel.load(huntReportId);
		}
		catch ( IllegalStateException e ) {
			finish();
			return;
		}
		showTitle();
		populateList(killList, HuntReportEventType.KILL);
		populateList(observationList, HuntReportEventType.OBSERVATION);
		populateList(afterSearchList, HuntReportEventType.AFTER_SEARCH);

	}

	@Override
	public HuntReportEventListItem createListItem(HuntReportEvent event) {
		HuntReportEventListCardItem item = new HuntReportEventListCardItem(this);
		item.setEditable(true);
		item.setOnClickListener(view -> openEvent(event, view));
		return item;
	}

	public final void openEvent(HuntReportEvent event, View eventView) {
		HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), event);
	}

	/**
	 * Takes a View so it can serve as a click handler, and opens the event editor for a new KILL
	 * on the loaded report.
	 */
	public void onAddDownedGame(View view) {
		HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), HuntReportEventType.KILL);
	}

	public void onAddObservation(View view) {
		HuntReportEventActivity.startActivity(this, viewModel.getHuntReport(), HuntReportEventType.OBSERVATION);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An exception from any setup step is recorded to Crashlytics and the activity finishes
		// instead of crashing.
		try {
			setUpActionBar();
			initViews();
			initViewModel();
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			finish();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hunt_report_complete_request, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if ( id == android.R.id.home) {
			finish();
			return true;
		}
		// Both home and the add action simply finish this screen; other items go to the
		// superclass.
		int addItemId = R.id.action_add;
		if (id == addItemId) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onStart() {
		super.onStart();
		update();
	}
}
