/*
 * Lets the user choose which reports to send, and with which game and game type, then returns the
 * chosen reports to the activity that launched it. The static startActivityForResult packs a hunt
 * area id, an optional hunt id, event games and reports into intent extras. onCreate reads these
 * into a view model and observes its LiveData, which drive the district dropdown, one card per
 * report, and the loading state. Each card opens single-choice dialogs that write back into its
 * own report view model. The send action checks validity and either returns the selected reports
 * with RESULT_OK or shows an alert naming the first report without a game type.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportEventViltrapportReportViewModel;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportEventViltrapportViewModel;
import se.jalbemex.wehunt.huntreports.ui.views.ViltrapportDistrictDropdown;
import se.jalbemex.wehunt.huntreports.ui.views.ViltrapportReportCard;
import se.jalbemex.wehunt.viltrapport.District;
import se.jalbemex.wehunt.viltrapport.Game;
import se.jalbemex.wehunt.viltrapport.GameType;
import se.jalbemex.wehunt.viltrapport.Report;

public class HuntReportViltrapportActivity extends AppCompatActivity {
	/**
	 * The launching intent and the result intent share these keys: VILTRAPPORT_REPORTS_EXTRA
	 * carries every input report in and, on RESULT_OK, only the selected reports out.
	 */
	private static final String HUNT_REPORT_EVENT_GAMES_EXTRA = "se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_GAMES";
	private static final String VILTRAPPORT_REPORTS_EXTRA = "se.jalbemex.wehunt.intent.extra.VILTRAPPORT_REPORTS";
	/**
	 * The launcher passes this request code to Activity.startActivityForResult, so the launching
	 * activity can recognise this screen's result.
	 */
	public static final int REQUEST_SEND_TO_VILTRAPPORT = 1;

	public HuntReportEventViltrapportViewModel viewModel;
	public ViltrapportDistrictDropdown districtDropdown;
	public ViewGroup reportContainer;
	public CircularProgressIndicator progressIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order matters: observeViewModel's observers write into the views that initViews
		// looks up, and observeViewModel assigns viewModel, which onStart dereferences.
		initViews();
		setupActionBar();
		observeViewModel();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.viltrapport_send_menu, menu);
    	return true;
	}

    @Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    	int id = item.getItemId();
    	if (id == android.R.id.home) {
    		onBackPressed();
    		return true;
		}
    	if (id == R.id.action_send) {
			submitReports();
			return true;
		}
    	return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
    	super.onStart();

    	// This runs on every start, including a return from the background, and not only on first
    	// creation.
    	viewModel.updateGames();
	}

	private void initViews() {
    	setContentView(R.layout.hunt_report_viltrapport_activity);

    	districtDropdown = findViewById(R.id.hunt_report_viltrapport_district_dropdown);
		reportContainer = findViewById(R.id.hunt_report_viltrapport_report_container);
		progressIndicator = findViewById(R.id.hunt_report_viltrapport_progress);

		districtDropdown.setOnDistrictSelectedListener(this::onDistrictSelected);
	}

	private void observeViewModel() {
		// The extras are expected to be the ones written by startActivityForResult below; the hunt
		// id there may be null.
		Bundle b = getIntent().getExtras();
		String huntAreaId = b.getString("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
		String huntId = b.getString("se.jalbemex.wehunt.intent.extra.HUNT_ID");
		ArrayList<HuntReportEventGame> games = b.getParcelableArrayList(HUNT_REPORT_EVENT_GAMES_EXTRA);
		ArrayList<Report> reports = b.getParcelableArrayList(VILTRAPPORT_REPORTS_EXTRA);

		HuntReportEventViltrapportViewModel.Factory factory = new HuntReportEventViltrapportViewModel.Factory(huntAreaId, huntId, games, reports);
		// ViewModelProvider uses the factory only when no view model exists yet for this activity,
		// so after a rotation the existing one and its state are reused.
		viewModel = new ViewModelProvider(this, factory).get(HuntReportEventViltrapportViewModel.class);
		viewModel.getDistricts().observe(this, this::updateDistricts);
		viewModel.getReportViewModels().observe(this, this::updateReportCards);
		viewModel.getSelectedDistrict().observe(this, this::updateSelectedDistrict);
		viewModel.isLoading().observe(this, this::updateLoading);
		viewModel.canSelectDistrict().observe(this, this::updateDistrictEnabled);
	}

	private void setupActionBar() {
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public final void updateDistrictEnabled(Boolean canSelect) {
    	districtDropdown.setEnabled(canSelect);
	}

	public final void updateDistricts(List<District> districts) {
    	districtDropdown.setDistricts(districts);
    	// The dropdown is shown only when there is a real choice. With zero or one district it is
    	// GONE; with two or more it is VISIBLE.
    	districtDropdown.setVisibility(districts.size() > 1 ? View.VISIBLE : View.GONE);
	}

	public final void updateLoading(Boolean isLoading) {
    	// The progress indicator and the report container are kept mutually exclusive: exactly one
    	// of them is visible.
    	progressIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    	reportContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	public final void updateReportCards(List<HuntReportEventViltrapportReportViewModel> viewModels) {
		// Every emission rebuilds all cards from scratch, so the container always mirrors the
		// latest list.
		reportContainer.removeAllViews();

		for (HuntReportEventViltrapportReportViewModel reportViewModel : viewModels) {
			ViltrapportReportCard card = new ViltrapportReportCard(this, reportViewModel);
			// Each lambda captures the loop's own reportViewModel, so a card's dialogs only change
			// that card's report.
			card.setOnSelectGameListener(() -> showGameChoice(reportViewModel));
			card.setOnSelectGameTypeListener(() -> showGameTypeChoice(reportViewModel));

			// These observers are tied to the activity lifecycle and keep the card in step with
			// its view model's selection, game, game type and type availability.
			reportViewModel.isSelected().observe(this, card::updateSelected);
			reportViewModel.getGame().observe(this, card::updateGame);
			reportViewModel.getGameType().observe(this, card::updateGameType);
			reportViewModel.canSelectType().observe(this, card::updateCanSelectType);

			reportContainer.addView(card);
		}
	}

	public final void updateSelectedDistrict(District district) {
    	districtDropdown.setDistrict(district);
	}

	public final void onDistrictSelected(District district) {
    	viewModel.setSelectedDistrict(district);
	}

	public final void requestGameChoice(HuntReportEventViltrapportReportViewModel reportViewModel) {
		showGameChoice(reportViewModel);
	}

	public final void requestGameTypeChoice(HuntReportEventViltrapportReportViewModel reportViewModel) {
		showGameTypeChoice(reportViewModel);
	}

	public final void showGameChoice(HuntReportEventViltrapportReportViewModel reportViewModel) {
		// The list is read when the dialog opens, and the lambda below uses the same list, so
		// dialog row i maps to games.get(i). For example, tapping the third name sets
		// games.get(2).
		List<Game> games = viewModel.getGames().getValue();
		String names[] = new String[games.size()];
		for (int i = 0; i < games.size(); i++) {
			names[i] = games.get(i).getName();
		}

		AlertDialog.Builder alertBuilder = new MaterialAlertDialogBuilder(this);
		alertBuilder.setTitle(R.string.hunt_choose_game_title);
		// A checkedItem of -1 means no row is preselected; a tap applies the choice at once and
		// closes the dialog.
		alertBuilder.setSingleChoiceItems(names, -1, (dialog, which) -> {
			reportViewModel.setGame(games.get(which));
			dialog.dismiss();
		});
		alertBuilder.show();

	}

	public final void showGameTypeChoice(HuntReportEventViltrapportReportViewModel reportViewModel) {
		// The types are taken from the hunt Game whose name matches the report's current game, so
		// a game should be chosen first.
		Report.Game game = reportViewModel.getGame().getValue();
		Game huntGame = viewModel.findGameFromAnimalName(game.getName());

		List<GameType> types = huntGame.getTypes();
		String names[] = new String[types.size()];
		for (int i = 0; i < types.size(); i++) {
			names[i] = types.get(i).getName();
		}

		AlertDialog.Builder alertBuilder = new MaterialAlertDialogBuilder(this);
		alertBuilder.setTitle(R.string.hunt_choose_game_type_title);
		alertBuilder.setSingleChoiceItems(names, -1, (dialog, which) -> {
			reportViewModel.setGameType(types.get(which));
			dialog.dismiss();
		});
		alertBuilder.show();
	}

    private void submitReports() {
    	// When the reports are not valid the activity stays open, and the user is told which
    	// report still lacks a game type.
    	if (viewModel.isValid()) {
			Intent intent = new Intent();
			putSelectedReports(intent);
			// The result must be set before finish() so that it is delivered to the launching
			// activity.
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

    	showMissingGameTypeDialog();
	}

	public final void showMissingGameTypeDialog() {
		// This is reached only after viewModel.isValid() returned false in submitReports.
		HuntReportEventViltrapportReportViewModel reportViewModel = viewModel.getFirstReportMissingGameType();
		AlertDialog.Builder alertBuilder = new MaterialAlertDialogBuilder(this);
		alertBuilder.setMessage(getString(R.string.report_game_type_missing, reportViewModel.getAnimalName()));
		alertBuilder.setNegativeButton(R.string.generic_ok, new DismissDialogClickListener(0));
		alertBuilder.show();
	}

	public final void putSelectedReports(Intent intent) {
    	List<HuntReportEventViltrapportReportViewModel> viewModels = viewModel.getReportViewModels().getValue();
    	ArrayList<Report> selectedReports = new ArrayList<>();

    	for (HuntReportEventViltrapportReportViewModel reportViewModel : viewModels) {
    		// Only reports whose card is currently selected are returned; the Boolean from
    		// isSelected is unboxed here.
    		if (reportViewModel.isSelected().getValue()) {
    			selectedReports.add(reportViewModel.getReport());
			}
		}

    	// The input key is reused, so the caller reads the selected subset under
    	// VILTRAPPORT_REPORTS_EXTRA.
    	intent.putParcelableArrayListExtra(VILTRAPPORT_REPORTS_EXTRA, selectedReports);
	}

    /**
     * The lists are copied into ArrayLists because putParcelableArrayListExtra accepts only
     * ArrayList.
     */
    public static void startActivityForResult(
    		Activity activity,
			List<HuntReportEventGame> reportEventGames,
			List<Report> reports,
			HuntAreaGroup huntArea,
			@Nullable HuntGroup hunt
	) {
		Intent intent = new Intent(activity, HuntReportViltrapportActivity.class);
		intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntArea.getEntityId());
		intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_ID", hunt != null ? hunt.getEntityId() : null);
		intent.putParcelableArrayListExtra(HUNT_REPORT_EVENT_GAMES_EXTRA, new ArrayList<>(reportEventGames));
		intent.putParcelableArrayListExtra(VILTRAPPORT_REPORTS_EXTRA, new ArrayList<>(reports));
		activity.startActivityForResult(intent, REQUEST_SEND_TO_VILTRAPPORT);
	}

	/**
	 * DismissDialogClickListener calls this; the button index i is ignored.
	 */
	public static void dismissDialog(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}
}
