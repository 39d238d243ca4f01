/*
 * Displays a hunt report: title, hours, comment, start and end times, the member list, and kill,
 * after-search and observation events in three lists whose sections hide when empty. The view
 * model is built from the hunt area id extra, and its LiveData drive the setters. update loads the
 * report id extra in onCreate and again on each onResume unless the report has been removed.
 * Members can be called: makeCall dials at once if CALL_PHONE is granted, otherwise it stores the
 * number, asks for the permission and dials from onRequestPermissionsResult. Tapping a location in
 * an event list finishes the activity.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briririx.utils.UIUtils;

import java.util.Date;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.ui.HuntReportEventAdapter;
import se.jalbemex.wehunt.huntreports.ui.HuntReportMemberAdapter;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportViewModel;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.Permissions;

public class HuntReportDetailsActivity extends AbstractWeHuntActivity {

	public HuntReportViewModel viewModel;

	public HuntReportMemberAdapter memberAdapter;
	public HuntReportEventAdapter downedGameAdapter;
	public HuntReportEventAdapter afterSearchAdapter;
	public HuntReportEventAdapter observedGameAdapter;

	public TextView commentView;
	public TextView hoursView;
	public TextView startsAtView;
	public TextView endsAtView;

	public ViewGroup downedGameContainer;
	public ViewGroup afterSearchContainer;
	public ViewGroup observedGameContainer;
	/**
	 * Number waiting on the CALL_PHONE permission result; it is set before the request and cleared
	 * once the result arrives, whether granted or not.
	 */
	public String pendingCallNumber;

	private void setUpActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_hunt_report_details);

		commentView  = findViewById(R.id.comment);
		hoursView = findViewById(R.id.hours);
		startsAtView = findViewById(R.id.starts_at);
		endsAtView = findViewById(R.id.ends_at);

		downedGameContainer = findViewById(R.id.kill_container);
		afterSearchContainer = findViewById(R.id.after_search_container);
		observedGameContainer = findViewById(R.id.observation_container);

		// Adapters are attached here, so setUpAdapters must already have run or the lists would
		// get null adapters.
		RecyclerView downedGameList = findViewById(R.id.kill_list);
		downedGameList.setAdapter(downedGameAdapter);
		downedGameList.setLayoutManager(new LinearLayoutManager(this));

		RecyclerView afterSearchList = findViewById(R.id.after_search_list);
		afterSearchList.setAdapter(afterSearchAdapter);
		afterSearchList.setLayoutManager(new LinearLayoutManager(this));

		RecyclerView observedGameList = findViewById(R.id.observation_list);
		observedGameList.setAdapter(observedGameAdapter);
		observedGameList.setLayoutManager(new LinearLayoutManager(this));

		RecyclerView membersList = findViewById(R.id.members);
		membersList.setAdapter(memberAdapter);
		membersList.setLayoutManager(new LinearLayoutManager(this));
	}
	private void observeViewModel() {
		String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
		HuntReportViewModel.Factory viewModelFactory = new HuntReportViewModel.Factory(getApplication(), huntAreaId);
		viewModel = new ViewModelProvider(this, viewModelFactory).get(HuntReportViewModel.class);
		// Each LiveData feeds one setter, and observers owned by this activity only receive values
		// once it is started, after initViews has bound the views they write to.
		viewModel.getTitle().observe(this, this::showTitle);
		viewModel.getHours().observe(this, this::setHours);
		viewModel.getComment().observe(this, this::setComment);
		viewModel.getStartsAt().observe(this, this::setStartsAt);
		viewModel.getEndsAt().observe(this, this::setEndsAt);
		viewModel.getMembers().observe(this, this::setMembers);
		viewModel.getDownedGame().observe(this, this::setDownedGame);
		viewModel.getAfterSearchGame().observe(this, this::setAfterSearchGame);
		viewModel.getObservedGame().observe(this, this::setObservedGame);
	}
	private void openEditReport() {
		HuntReportEditActivity.startActivity(this, viewModel.getHuntReport());
	}

	/**
	 * Dials directly when CALL_PHONE is already granted; otherwise it asks for the permission and
	 * the call completes in onRequestPermissionsResult. Any exception only shows a message.
	 */
	private void makeCall(String number) {
		try {
			if ( !dialNumber(number) ) {
				requestCallPermission(number);
			}
		} catch (Exception e) {
			UIUtils.showMessage(R.string.briririx_i_could_not_make_a_call, this);
			e.printStackTrace();
		}
	}

	private void requestCallPermission(String number) {
		pendingCallNumber = number;
		// The request code must match the check in onRequestPermissionsResult.
		Permissions.askPermission(this, Manifest.permission.CALL_PHONE, Permissions.PERMISSION_PHONE);
	}

	private boolean dialNumber(String number) {

		if ( Permissions.checkPermission(this, Manifest.permission.CALL_PHONE) ) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// The number is appended to a tel: URI, so for 123 the data is tel:123, and
			// ACTION_CALL places the call directly rather than opening the dialer.
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * Any location click in an event list closes this screen; the location itself is not used.
	 */
	public static void finishOnLocation(HuntReportDetailsActivity activity, Location location) {
		activity.finish();
	}

	private void showTitle(String title) {
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.setTitle(title);
		}
	}
	/**
	 * Exceptions while building or starting the intent are printed and swallowed, so the caller is
	 * not told whether the screen opened.
	 */
	public static void startActivity(Context context, HuntReport huntReport) {
		try {
			Intent intent = new Intent(context, HuntReportDetailsActivity.class);
			intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntReport.getHuntAreaId());
			intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReport.getId());
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void update() {
		String huntReportId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID");
		viewModel.load(huntReportId);
		// The member adapter gets the freshly loaded report after each load.
		memberAdapter.setHuntReport(viewModel.getHuntReport());
	}

	public final void setUpAdapters() {
		downedGameAdapter = new HuntReportEventAdapter();
		downedGameAdapter.setOnLocationClickedObserver(location -> finishOnLocation(this, location));
		afterSearchAdapter = new HuntReportEventAdapter();
		afterSearchAdapter.setOnLocationClickedObserver(location -> finishOnLocation(this, location));
		observedGameAdapter = new HuntReportEventAdapter();
		observedGameAdapter.setOnLocationClickedObserver(location -> finishOnLocation(this, location));
		// The member adapter needs the view model, so observeViewModel must run first. Members
		// show chat and call buttons but cannot be removed, and call taps go to makeCall.
		memberAdapter = new HuntReportMemberAdapter(this, viewModel);
		memberAdapter.setCallObserver(this::makeCall);
		memberAdapter.setRemovable(false);
		memberAdapter.setChatButtonVisible(true);
		memberAdapter.setCallButtonVisible(true);
	}

	public final void closeOnLocation(Location location) {
		finish();
	}
	public final void setAfterSearchGame(List<HuntReportEvent> events) {
		afterSearchAdapter.setEvents(events);
		// The section is hidden when its list is empty, so a report with no after-search events
		// shows no empty header.
		afterSearchContainer.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
	}
	public final void setComment(String comment) {
		commentView.setText(comment != null ? comment : "");
	}
	public final void setDownedGame(List<HuntReportEvent> events) {
		downedGameAdapter.setEvents(events);
		downedGameContainer.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
	}
	public final void setEndsAt(Date date) {
		if (date != null ) {
			// A null date clears the text so that an earlier value does not stay on screen.
			endsAtView.setText(DateUtils.getDayAndWrittenMonthAndTime().format(date));
		}
		else {
			endsAtView.setText("");
		}
	}
	public final void setHours(Long hours) {
		// A null value shows as 0, and for example 5 hours is rendered as "5 h".
		long hour = ( hours != null ? hours : 0);
		hoursView.setText(String.format("%d h", hour));
	}
	public final void setMembers(List<HuntReportMember> huntReportMembers) {
		memberAdapter.setMembers(huntReportMembers);
	}
	public final void setObservedGame(List<HuntReportEvent> events) {
		observedGameAdapter.setEvents(events);
		observedGameContainer.setVisibility(events.size() > 0 ? View.VISIBLE : View.GONE);
	}
	public final void setStartsAt(Date date) {
		if ( date != null ) {
			startsAtView.setText(DateUtils.getDayAndWrittenMonthAndTime().format(date));
		}
		else {
			startsAtView.setText("");
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the view model first, then the adapters that need it, then the views that
		// attach those adapters, then the load. An IllegalStateException in any of these steps
		// ends the activity.
		try {
			setUpActionBar();
			observeViewModel();
			setUpAdapters();
			initViews();
			update();
		}
		catch ( IllegalStateException e ) {
			finish();
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hunt_report_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Home goes back through onBackPressed and then falls through to the superclass; edit
		// opens HuntReportEditActivity and is consumed here.
		if ( menuItem.getItemId() == android.R.id.home ) {
			onBackPressed();
		}
		else if ( menuItem.getItemId() == R.id.action_edit ) {
			openEditReport();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Permissions.PERMISSION_PHONE) {
			// Only the first grant result is checked, because a single permission was requested; a
			// denial just drops the pending number.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				dialNumber(pendingCallNumber);
			}
			pendingCallNumber = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On returning, for example from the edit screen, a report that has been removed closes
		// this screen; otherwise the data is reloaded.
		if ( viewModel.isRemoved()) {
			finish();
		}
		else {
			update();
		}
	}

}
