/*
 * Runs the screen for creating or editing one event of a hunt report, with a
 * HuntReportEventViewModel holding the data and the activity drawing it. onCreate must run
 * setupLayout, bindViews, setupViewModel, loadEvent and update in that order, because each step
 * needs the content view, the bound views, the view model or the event object that the step before
 * it produced. The view model creates or loads the event, and the activity keeps that object in
 * its event field; every update method redraws from it or from the view model's LiveData. Pickers,
 * dialogs and results from other screens pass their choices to view model setters, and the
 * observers then redraw the affected rows. Saving and removal report back through callbacks that
 * close the screen on success.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.briririx.connect.v2.HCUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.huntreports.data.Coordinate;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventPoi;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportEventViewModel;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.viltrapport.Report;

public class HuntReportEventActivity extends AbstractWeHuntActivity {

  /**
   * Created in setupViewModel with a factory that receives the hunt area id from the intent; null
   * until onCreate reaches that step.
   */
  public HuntReportEventViewModel viewModel;

  /**
   * Opens the screen to add a new event of the given type to an existing report. It passes the
   * area id, the report id and the type's name, so loadEvent takes the newEvent branch.
   */
  public static void startActivity(Context context, HuntReport huntReport, HuntReportEventType huntReportEventType) {
    Intent intent = new Intent(context, HuntReportEventActivity.class);
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntReport.getHuntAreaId());
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_TYPE", huntReportEventType.toString());
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReport.getId());
    context.startActivity(intent);
  }

  /**
   * Opens an existing event for editing. No type extra is passed, because the event id alone makes
   * loadEvent call editEvent.
   */
  public static void startActivity(Context context, HuntReport huntReport, HuntReportEvent event) {
    Intent intent = new Intent(context, HuntReportEventActivity.class);
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntReport.getHuntAreaId());
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID", huntReport.getId());
    intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_ID", event.getId());
    context.startActivity(intent);
  }

  /**
   * Opens the screen for a new event when there is no report yet. No report id is passed, so
   * loadEvent hands null to newEvent. The call does nothing when either argument is null.
   */
  public static void startActivity(Context context, HuntAreaGroup huntAreaGroup, HuntReportEventType huntReportEventType) {
    if (huntAreaGroup != null && huntReportEventType != null) {
      Intent intent = new Intent(context, HuntReportEventActivity.class);
      intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntAreaGroup.getEntityId());
      intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_TYPE", huntReportEventType.toString());
      context.startActivity(intent);
    }
  }

  /**
   * All view fields below are assigned by bindViews and stay null until it runs, so no update
   * method may be called before it.
   */
  public TextView poiName;
  public TextView poiLabel;
  public TextView reporterName;
  public TextView timeText;
  public TextView dateText;
  public TextView typeText;
  public EditText commentField;
  public ViewGroup coordinateContainer;
  public TextView coordinateText;
  public ProgressBar loadingProgress;
  public ImageView contentIcon;
  public MaterialButton deleteButton;
  public ViewGroup gamesContainer;
  public ImageView poiIcon;
  public ImageView poiEmptyIcon;
  public TextView coordinateLabel;
  public ViewGroup coordinateRow;
  public TextView viltrapportCount;
  public MaterialCardView viltrapportCard;
  public TextView viltrapportLabel;
  public ImageView viltrapportIcon;
  public ImageView viltrapportLockIcon;
  /**
   * The event object the view model created or loaded, read by loadEvent. Most update methods
   * redraw from this reference instead of from the LiveData values.
   */
  public HuntReportEvent event;
  public SwitchMaterial canSetTimeSwitch;
  public ViewGroup timeRow;
  public ViewGroup poiRow;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Order matters: findViewById needs the content view, loadEvent needs the view model, and
    // update needs both the views and the event.
    setupLayout();
    bindViews();
    setupViewModel();
    loadEvent();
    update();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.save, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The save item runs validation first. Home acts as back, so it leaves without saving.
    switch (item.getItemId()) {
      case R.id.save:
        validateAndSave();
      return true;
      case android.R.id.home:
        onBackPressed();
      return true;
      default:
      return super.onOptionsItemSelected(item);
    }
  }


  /**
   * Only RESULT_OK results are handled. REQUEST_GET_COORDINATE carries a picked location, and
   * REQUEST_SEND_TO_VILTRAPPORT carries viltrapport reports.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case MapPickCoordinateActivity.REQUEST_GET_COORDINATE:
          readCoordinateResult(data);
        break;
        case HuntReportViltrapportActivity.REQUEST_SEND_TO_VILTRAPPORT:
          readViltrapportResult(data);
        break;
      }
    }

    // Called for every request and result code, including the ones handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Expects the picker's result to hold a Location extra. Latitude and longitude are narrowed from
   * double to float, which keeps about seven significant digits.
   */
  public final void readCoordinateResult(Intent data) {
    Location location = data.getParcelableExtra("se.jalbemex.wehunt.intent.extra.LOCATION");
    viewModel.setCoordinate(new Coordinate((float) location.getLatitude(), (float) location.getLongitude()));
  }

  /**
   * Casts each parcelable in the result into a fresh list before handing it to the view model,
   * whose observer then redraws the viltrapport section.
   */
  public final void readViltrapportResult(Intent data) {
    ArrayList<Report> reports = data.getParcelableArrayListExtra("se.jalbemex.wehunt.intent.extra.VILTRAPPORT_REPORTS");
    ArrayList<Report> list = new ArrayList<>();
    for (Parcelable parcelable : reports) {
      list.add((Report) parcelable);
    }

    viewModel.setViltrapportReports(list);
  }

  /**
   * Observers registered here fire only once the activity is at least started, so the first draw
   * comes from update() at the end of onCreate.
   */
  private void setupViewModel() {
    String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
    HuntReportEventViewModel.Factory factory = new HuntReportEventViewModel.Factory(getApplication(), huntAreaId);
    viewModel = new ViewModelProvider(this, factory).get(HuntReportEventViewModel.class);

    // Most observers ignore the value they get and redraw from the event or the view model, so
    // each redraw reflects the current state whatever the emitted value was.
    viewModel.getPoi().observe(this, ignore -> refreshLocationViews());
    viewModel.getCoordinate().observe(this, ignore -> refreshLocationViews());
    viewModel.getGames().observe(this, this::onGamesLoaded);
    viewModel.isLoadingGames().observe(this, this::updateLoading);
    viewModel.getDate().observe(this, ignore -> updateDate());
    viewModel.getTime().observe(this, ignore -> updateTime());
    viewModel.canSetTime().observe(this, ignore -> updateTimeVisibility());
    viewModel.getReportedBy().observe(this, ignore -> updateReporter());
    viewModel.getViltrapportReports().observe(this, this::onViltrapportReportsChanged);
  }

  public final void bindViews() {
    coordinateRow = findViewById(R.id.huntReportEventCoordinateRow);
    coordinateLabel = findViewById(R.id.huntReportEventCoordinateLabel);
    poiName = findViewById(R.id.huntReportEventPoiName);
    poiIcon = findViewById(R.id.huntReportEventPoiIcon);
    poiRow = findViewById(R.id.huntReportEventPoiRow);
    poiLabel = findViewById(R.id.huntReportEventPoiLabel);
    poiEmptyIcon = findViewById(R.id.huntReportEventPoiEmptyIcon);
    coordinateText = findViewById(R.id.huntReportEventCoordinateText);
    coordinateContainer = findViewById(R.id.huntReportEventCoordinateContainer);
    gamesContainer = findViewById(R.id.huntReportEventGames);
    loadingProgress = findViewById(R.id.huntReportEventProgress);
    contentIcon = findViewById(R.id.huntReportDefaultTypeIcon);
    dateText = findViewById(R.id.huntReportEventDateText);
    canSetTimeSwitch = findViewById(R.id.huntReportEventCanSetTimeSwitch);
    timeRow = findViewById(R.id.huntReportEventTimeRow);
    timeText = findViewById(R.id.huntReportEventTimeText);
    typeText = findViewById(R.id.huntReportEventType);
    reporterName = findViewById(R.id.huntReportEventReporterName);
    viltrapportCard = findViewById(R.id.huntReportEventViltrapportCard);
    viltrapportCount = findViewById(R.id.huntReportEventViltrapportCount);
    viltrapportLabel = findViewById(R.id.huntReportEventViltrapportLabel);
    viltrapportIcon = findViewById(R.id.huntReportEventViltrapportImage);
    viltrapportLockIcon = findViewById(R.id.huntReportEventViltrapportLockImage);
    commentField = findViewById(R.id.huntReportEventCommentField);
    deleteButton = findViewById(R.id.huntReportEventRemoveButton);
  }

  /**
   * Chooses edit or create from the presence of an event id. For a new event the type string is
   * the name written by startActivity, and the report id may be null.
   */
  public final void loadEvent() {
    Bundle extras = getIntent().getExtras();
    String huntReportId = extras.getString("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_ID");
    String huntReportEventId = extras.getString("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_ID");
    String type = extras.getString("se.jalbemex.wehunt.intent.extra.HUNT_REPORT_EVENT_TYPE");

    if (huntReportEventId != null) {
      viewModel.editEvent(huntReportId, huntReportEventId);
    } else {
      viewModel.newEvent(type, huntReportId);
    }

    // Must come after editEvent or newEvent, since those calls decide which event object the view
    // model exposes.
    event = viewModel.getEvent();
  }

  /**
   * The delivered list is not used. updateGames rebuilds the rows from the event's own game list.
   */
  private void onGamesLoaded(List<HuntReportEventGame> games) {
    updateGames();
  }

  /**
   * Sets the content view and turns on the up arrow, which onOptionsItemSelected handles as back.
   */
  public final void setupLayout() {
    setContentView(R.layout.activity_hunt_report_event);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * Full redraw of every section from the current event. Later changes redraw single sections
   * through the observers.
   */
  private void update() {
    updateTitle();
    updatePoiRow();
    updatePoiAndCoordinate();
    updateGames();
    updateDate();
    updateTime();
    updateCanSetTime();
    updateComment();
    updateTypeLabel();
    updateReporter();
    updateDeleteVisibility();
    updateTimeVisibility();
    updateViltrapportButton();
    updateViltrapportSection();
  }

  /**
   * The array is indexed by the type's ordinal, so the declaration order of HuntReportEventType
   * must match these three strings in order.
   */
  public final void updateTitle() {
    int[] titleResources = new int[] {
      R.string.hunt_report_event_shot,
      R.string.hunt_report_event_observation,
      R.string.hunt_report_event_dead
    };

    getSupportActionBar().setTitle(titleResources[event.getType().ordinal()]);
  }

  /**
   * Fills the field once. Edits stay in the view until save() copies them into the view model.
   */
  public final void updateComment() {
    commentField.setText(event.getComment());
  }

  /**
   * A chosen POI takes priority: when one is set, the free coordinate box is hidden even if a
   * coordinate exists, and the POI row stops being clickable.
   */
  public final void updatePoiAndCoordinate() {
    HuntReportEventPoi poi = event.getPoi();
    Coordinate coordinate = event.getCoordinate();

    int blueColor = getResources().getColor(R.color.colorPrimary);
    int blackColor = getResources().getColor(android.R.color.black);
    poiLabel.setTextColor(poi == null ? blackColor : blueColor);
    poiEmptyIcon.setVisibility((poi != null ? View.GONE : View.VISIBLE));
    poiRow.setClickable(poi == null);

    boolean showCoordinate = poi == null && coordinate != null;
    coordinateContainer.setVisibility((showCoordinate ? View.VISIBLE : View.GONE));
    if (showCoordinate) {
      // Two decimals in the default locale, e.g. 59.3293, 18.0686 shows as "59.33 18.07", or with
      // commas as decimal separators in locales that use them.
      coordinateText.setText(String.format(
        "%.2f %.2f",
        coordinate.getLatitude(),
        coordinate.getLongitude()
      ));
    }
  }

  /**
   * Date and time are both formatted from the same view model timestamp, each with its own format.
   */
  public final void updateDate() {
    String dateString = DateUtils.getNoTimeDateFormat().format(viewModel.getTimestamp());
    dateText.setText(dateString);
  }

  public final void updateTypeLabel() {
    if (event.getType() == HuntReportEventType.OBSERVATION) {
      typeText.setText(R.string.hunt_report_reported_by);
    } else {
      typeText.setText(R.string.hunt_report_shot_by);
    }
  }

  /**
   * The progress bar and the type icon swap places, so exactly one of them is visible.
   */
  public final void updateLoading(Boolean loading) {
    loadingProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    contentIcon.setVisibility(!loading ? View.VISIBLE : View.GONE);
  }

  /**
   * Rebuilds every game row from scratch, so calling it repeatedly never duplicates rows. Each
   * row's buttons capture their own game.
   */
  private void updateGames() {
    LayoutInflater layoutInflater = getLayoutInflater();
    String countFormat = getString(R.string.hunt_report_event_add_game_summary);
    gamesContainer.removeAllViews();

    for (final HuntReportEventGame game : event.getGames()) {
      // Inflated with no parent, so the row root's layout params are not applied until addView
      // attaches it.
      View gameRow = layoutInflater.inflate(R.layout.hunt_report_event_game_row, null);

      ((TextView) gameRow.findViewById(R.id.huntReportEventGameName)).setText(game.getAnimalName());
      ((TextView) gameRow.findViewById(R.id.huntReportEventGameEditButton)).setText(String.format(countFormat, Long.toString(game.getCount())));

      gameRow.findViewById(R.id.huntReportEventGameEditButton).setOnClickListener(view -> showGameCountPicker(game));
      gameRow.findViewById(R.id.huntReportEventGameRemoveButton).setOnClickListener(view -> onRemoveGame(game));

      gamesContainer.addView(gameRow);
    }

    // The viltrapport counts depend on the game counts, so they are recomputed after each rebuild.
    updateViltrapportSection();
  }

  /**
   * A free coordinate is shown only when no POI is set and a coordinate exists. In that case the
   * coordinate label turns blue, its row stops being clickable and the POI icon is hidden.
   */
  public final void updatePoiRow() {
    HuntReportEventPoi poi = event.getPoi();

    if (poi != null) {
      poiName.setText(poi.getName());
      poiName.setVisibility(View.VISIBLE);
    } else {
      poiName.setVisibility(View.GONE);
    }

    boolean showCoordinate = poi == null && event.getCoordinate() != null;
    int blueColor = getResources().getColor(R.color.colorPrimary);
    int blackColor = getResources().getColor(android.R.color.black);

    coordinateRow.setClickable(!showCoordinate);
    coordinateLabel.setTextColor(showCoordinate ? blueColor : blackColor);
    poiIcon.setVisibility((showCoordinate ? View.GONE : View.VISIBLE));
  }

  /**
   * POI and coordinate affect each other's visibility, so both rows are redrawn whenever either
   * one changes.
   */
  public final void refreshLocationViews() {
    updatePoiRow();
    updatePoiAndCoordinate();
  }

  /**
   * These on*Changed wrappers discard their argument and run the same redraw as the matching
   * observer.
   */
  public final void onPoiChanged(HuntReportEventPoi ignore) {
    refreshLocationViews();
  }

  public final void onCoordinateChanged(Coordinate ignore) {
    refreshLocationViews();
  }

  public final void onDateChanged(Date ignore) {
    updateDate();
  }

  public final void onTimeChanged(Date ignore) {
    updateTime();
  }

  public final void onCanSetTimeUpdated(Boolean ignore) {
    updateTimeVisibility();
  }

  public final void onReporterChanged(HuntReportMember ignore) {
    updateReporter();
  }

  public final void onViltrapportReportsChanged(List<Report> ignore) {
    updateViltrapportSection();
  }

  /**
   * Shows the chosen member's name, or the "unknown" text when no reporter is set.
   */
  public final void updateReporter() {
    HuntReportMember reporter = event.getReportedBy();

    if (reporter != null) {
      reporterName.setText(reporter.getName());
    } else {
      reporterName.setText(getString(R.string.hunt_report_event_reporter_unknown));
    }
  }

  /**
   * Sums the counts of all games to get the number of animals. For example, games with counts 2
   * and 1 and one sent report give "1 / 3". With no games the text is empty, the card is disabled
   * and its label and icon are drawn at half opacity.
   */
  public final void updateViltrapportSection() {
    List<HuntReportEventGame> games = viewModel.getGames().getValue();
    List<Report> reports = viewModel.getViltrapportReports().getValue();
    int animalCount = 0;

    for (int i = 0; i < games.size(); i++) {
      animalCount += games.get(i).getCount();
    }

    String viltrapportCountString = games.size() > 0 ? String.format("%d / %d", reports.size(), animalCount) : "";

    viltrapportCount.setText(viltrapportCountString);
    viltrapportCard.setEnabled(games.size() > 0);
    viltrapportLabel.setAlpha(games.size() > 0 ? 1f : 0.5f);
    viltrapportIcon.setAlpha(games.size() > 0 ? 1f : 0.5f);

    // Without the viltrapport feature a lock icon replaces the normal one. The card still
    // responds, and onSendToViltrapport then offers the purchase screen.
    if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration)) {
      viltrapportIcon.setVisibility(View.VISIBLE);
      viltrapportLockIcon.setVisibility(View.GONE);
    } else {
      viltrapportIcon.setVisibility(View.GONE);
      viltrapportLockIcon.setVisibility(View.VISIBLE);
    }
  }

  public final void updateTime() {
    String timeString = DateUtils.getOnlyTimeDateFormat().format(viewModel.getTimestamp());
    timeText.setText(timeString);
  }

  /**
   * The time row is shown only while the event uses a time of day. The switch drives this through
   * onCanSetTimeChanged and the canSetTime observer.
   */
  public final void updateTimeVisibility() {
    timeRow.setVisibility(event.isUseTimeInTimestamp() ? View.VISIBLE : View.GONE);
  }

  public final void updateCanSetTime() {
    canSetTimeSwitch.setChecked(event.isUseTimeInTimestamp());
  }

  /**
   * The card is shown only for events that are not observations and only while the view model
   * reports a viltrapport connection.
   */
  public final void updateViltrapportButton() {
    boolean isGameAnimals = viewModel.getEvent().getType() != HuntReportEventType.OBSERVATION;
    boolean isConnectedToViltrapport = viewModel.isConnectedToViltrapport();
    boolean show = isConnectedToViltrapport && isGameAnimals;

    viltrapportCard.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * A new event has no id yet, so there is nothing to delete and the button stays hidden.
   */
  private void updateDeleteVisibility() {
    deleteButton.setVisibility((event.getId() != null ? View.VISIBLE : View.GONE));
  }

  /**
   * validate() returns a negative value when the event is valid and an ordinal of ValidationErrors
   * otherwise.
   */
  private void validateAndSave() {
    if (validate() < 0) {
      save();
    } else {
      showValidationError();
    }
  }

  private void save() {
    // The comment is copied from the field here because typing in it does not update the view
    // model.
    viewModel.setComment(commentField.getText().toString());
    startProgressDialog(null,  getString(R.string.hunt_report_event_saving), null);
    viewModel.save(this::onSaved);
  }

  /**
   * The progress dialog is closed and a toast is shown on both outcomes. The screen closes only on
   * success, so a failed save keeps the user's edits.
   */
  public final void onSaved(Boolean success) {
    dismissProgressDialog();
    Toast.makeText(this, success ? R.string.hunt_report_event_saved : R.string.operation_failed, Toast.LENGTH_SHORT).show();
    if (success) {
      finish();
    }
  }

  /**
   * Shows progress while the view model removes the event. onRemoved closes the screen on success.
   */
  private void removeReport() {
    startProgressDialog(null,  getString(R.string.hunt_report_event_removing), null);
    viewModel.remove(this::onRemoved);
  }

  public final void onRemoved(boolean success) {
    dismissProgressDialog();
    Toast.makeText(this, success ? R.string.hunt_report_event_removed : R.string.operation_failed, Toast.LENGTH_SHORT).show();
    if (success) {
      finish();
    }
  }

  public final void onRemoveConfirmed(DialogInterface dialog, int which) {
    removeReport();
  }

  /**
   * The animal list arrives through a callback, and the multi-choice picker opens only when it is
   * delivered.
   */
  public void onAddGame(View view) {
    viewModel.getAnimals(animals -> showAnimalPicker(HuntReportEventActivity.this, animals));
  }

  public final void onRemoveGameClicked(HuntReportEventGame game, View view) {
    onRemoveGame(game);
  }

  /**
   * Asks for confirmation only when the game was already sent to viltrapport. Otherwise the game
   * is removed at once.
   */
  public void onRemoveGame(final HuntReportEventGame game) {
    boolean wasReported = viewModel.isGameSentToViltrapport(game);
    if (wasReported) {
      MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
      alert.setTitle(R.string.delete_long);
      alert.setMessage(R.string.remove_game_viltrapport_confirmation_text);
      alert.setNegativeButton(R.string.cancel, HuntReportEventActivity::ignoreDialogClick);
      alert.setPositiveButton(R.string.delete_long, (dialog, which) -> removeGameConfirmed(game, dialog, which));
      alert.show();
    } else {
      viewModel.removeGame(game);
    }
  }

  public final void removeGameConfirmed(HuntReportEventGame game, DialogInterface dialog, int which) {
    viewModel.removeGame(game);
  }

  /**
   * Always asks before removing. The message differs when at least one viltrapport report exists
   * for the event.
   */
  public void onRemove(View view) {
    boolean wasReported = viewModel.getViltrapportReports().getValue().size() > 0;

    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
    alert.setTitle(R.string.hunt_report_event_remove);
    alert.setMessage(wasReported ? R.string.remove_hunt_viltrapport_confirmation_text : R.string.remove_hunt_confirmation_text);
    alert.setNegativeButton(R.string.cancel, HuntReportEventActivity::ignoreNegativeClick);
    alert.setPositiveButton(R.string.hunt_report_event_remove, (dialog, which) -> removeReport());
    alert.show();
  }

  /**
   * The date picker's selection is a Long of epoch milliseconds, which is wrapped in a Date for
   * the view model.
   */
  public final void onDatePicked(Object selection) {
    Date date = new Date(((Long)selection).longValue());
    viewModel.setDate(date);
  }

  /**
   * Because the picker uses the 24-hour format, the hour is passed as 0 to 23.
   */
  public final void onTimePicked(MaterialTimePicker timePicker, View view) {
    viewModel.setTime(timePicker.getHour(), timePicker.getMinute());
  }

  /**
   * Entry 0 of the list is "no pass" and maps to -1. Entry n maps to POI index n - 1, matching the
   * list built by getPoiNames.
   */
  public final void onPoiPicked(DialogInterface dialog, int which) {
    if (which == 0) {
      viewModel.setPoiIndex(-1);
    } else {
      viewModel.setPoiIndex(which - 1);
    }

    dialog.dismiss();
  }

  /**
   * The dialog preselects the entry for the current POI. Picking an entry goes through
   * onPoiPicked, which also closes the dialog.
   */
  public void onSelectPass(View view) {
    String[] poiNames = getPoiNames();
    int selectedPass = getSelectedPoiPosition();

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle(R.string.hunt_report_event_choose_pass);
    builder.setSingleChoiceItems(poiNames, selectedPass, this::onPoiPicked);
    builder.show();
  }

  /**
   * Opens on the current timestamp when there is one, otherwise with no selection. The tag names
   * the fragment in the fragment manager.
   */
  public void onSelectDate(View view) {
    Date startDate = viewModel.getTimestamp();
    MaterialDatePicker datePicker = MaterialDatePicker.Builder.datePicker()
      .setTitleText(R.string.hunt_report_event_choose_date)
      .setSelection(startDate != null ? Long.valueOf(startDate.getTime()) : null)
      .build();

    datePicker.addOnPositiveButtonClickListener(this::onDatePicked);
    datePicker.show(
      getSupportFragmentManager(),
      "huntReportEventActivityDatePicker"
    );
  }

  /**
   * Hour and minute are read from the timestamp through a Calendar in the default time zone.
   */
  public void onSelectTime(View view) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(viewModel.getTimestamp());
    MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
      .setTimeFormat(TimeFormat.CLOCK_24H)
      .setHour(calendar.get(Calendar.HOUR_OF_DAY))
      .setMinute(calendar.get(Calendar.MINUTE))
      .setTitleText(R.string.hunt_report_event_choose_time)
      .build();

    timePicker.addOnPositiveButtonClickListener(view1 -> onTimePicked(timePicker, view1));
    timePicker.show(
      getSupportFragmentManager(),
      "huntReportEventActivityTimePicker"
    );
  }

  /**
   * Clearing the coordinate reaches the location rows through the coordinate observer.
   */
  public void onRemoveCoordinate(View view) {
    viewModel.setCoordinate(null);
  }

  public final void onEditGameClicked(HuntReportEventGame game, View view) {
    showGameCountPicker(game);
  }

  /**
   * The member list arrives through a callback before the picker opens.
   */
  public void onSelectReporter(View view) {
    viewModel.getMembers(this::showReporterPicker);
  }

  /**
   * Position 0 is the "unknown" entry, and members follow in list order, so onReporterPicked
   * shifts the index back by one. The dialog opens with no entry checked.
   */
  public final void showReporterPicker(List<HCUser> memberList) {
    ArrayList<String> memberNames = new ArrayList<String>();
    memberNames.add(getString(R.string.hunt_report_event_reporter_unknown));
    for (HCUser member : memberList) {
      memberNames.add(member.getFullName(WeHuntApplication.getContext()));
    }

    String[] memberNamesArray = memberNames.toArray(new String[0]);
    viewModel.getSelectedMemberIndex();

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

    if (event.getType() == HuntReportEventType.OBSERVATION) {
      builder.setTitle(R.string.hunt_report_reported_by);
    } else {
      builder.setTitle(R.string.hunt_report_shot_by);
    }

    builder.setSingleChoiceItems(
      memberNamesArray,
      -1,
      (dialog, which) -> onReporterPicked(memberList, dialog, which)
    );
    builder.show();
  }

  /**
   * Position 0 sets the reporter to null (unknown). Position 3, for example, picks
   * memberList.get(2).
   */
  public final void onReporterPicked(List<HCUser> memberList, DialogInterface dialog, int which) {
    HCUser user = (which > 0 ? memberList.get(which - 1) : null);
    viewModel.setReportedBy(user);
    dialog.dismiss();
  }

  /**
   * Reads the switch state after the click and hands it to the view model.
   */
  public void onCanSetTimeChanged(View view) {
    viewModel.setCanSetTime(canSetTimeSwitch.isChecked());
  }

  /**
   * Seeds the map picker with the current coordinate as a Location that has an empty provider, or
   * with null when no coordinate is set. The result comes back through onActivityResult.
   */
  public void onSelectCoordinate(View view) {
    Coordinate coordinate = event.getCoordinate();
    String huntAreaId = getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");

    if (coordinate != null) {
      Location location = new Location("");
      location.setLatitude(coordinate.getLatitude());
      location.setLongitude(coordinate.getLongitude());
      MapPickCoordinateActivity.startActivityForResult(this, huntAreaId, location);
    } else {
      MapPickCoordinateActivity.startActivityForResult(this, huntAreaId, null);
    }
  }

  /**
   * With the subscription feature, the current games, reports, area and hunt are passed to the
   * viltrapport screen, whose result returns through onActivityResult. Without it, the purchase
   * screen is launched.
   */
  public void onSendToViltrapport(View view) {
    if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration)) {
      List<Report> reports = viewModel.getViltrapportReports().getValue();
      HuntReportViltrapportActivity.startActivityForResult(this, viewModel.getGames().getValue(), reports, viewModel.getHuntArea(), viewModel.getHunt());
    } else {
      launchSubscription();
    }
  }

  public final void launchSubscription() {
    SubscriptionManager.instance().launchPurchaseSubscriptionActivity(this);
  }

  /**
   * Calls validate() again and uses the result as an index into values(), so it must run only when
   * validate() returned a non-negative value, as validateAndSave ensures.
   */
  private void showValidationError() {
    int errorMessage = 0;
    switch (ValidationErrors.values()[validate()]) {
      case PASS: errorMessage = R.string.hunt_report_event_error_pass; break;
      case COORDINATE: errorMessage = R.string.hunt_report_event_error_coordinate; break;
      case GAME: errorMessage = R.string.hunt_report_event_pick_animal; break;
    }

    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
    alert.setMessage(errorMessage);
    alert.setNegativeButton(R.string.ok, HuntReportEventActivity::dismissDialog);
    alert.show();
  }

  /**
   * Returns the ordinal of a ValidationErrors constant, or -1 when the event can be saved. A
   * missing coordinate yields PASS, and otherwise having no games yields GAME. Callers treat
   * any negative value as valid.
   */
  public final int validate() {
    // The coordinate is checked first, so an event with neither a coordinate nor games reports
    // only that first error.
    boolean hasCoordinate = event.getCoordinate() != null;
    boolean hasAnimals = event.getGames().size() > 0;

    if (!hasCoordinate) {
      return ValidationErrors.PASS.ordinal();
    } else if (!hasAnimals) {
      return ValidationErrors.GAME.ordinal();
    }

    return -1;
  }

  /**
   * Entry 0 is always the "no pass" text, followed by one name per POI in the view model's order.
   * Only the first POI also shows its distance, and only when that distance is not negative.
   * Distances of 1000 or more are divided by 1000 and shown in km, so 1530 becomes "(1.5 km)" and
   * 850 becomes "(850.0 m)".
   */
  public final String[] getPoiNames() {
    Locale locale = Locale.getDefault();
    List<String> result = new ArrayList<String>();
    result.add(0, getString(R.string.hunt_report_event_no_pass));

    List<PoI> pois = viewModel.getPois();
    if (pois.size() > 0) {
      PoI closestPoi = pois.get(0);
      float closestPoiDistance = viewModel.getDistanceToPoi(closestPoi);
      if (closestPoiDistance >= 0) {
        String distanceUnit = "m";
        if (closestPoiDistance >= 1000) {
          distanceUnit = "km";
          closestPoiDistance /= 1000;
        }
        result.add(String.format(locale, "%s (%.1f %s)", closestPoi.getName(), closestPoiDistance, distanceUnit));
      } else {
        result.add(closestPoi.getName());
      }
    }

    if (pois.size() > 1) {
      List<PoI> rest = pois.subList(1, pois.size());
      for (PoI poi : rest) {
        result.add(poi.getName());
      }
    }

    return result.toArray(new String[0]);
  }

  /**
   * Shifts the view model's POI index by one to make room for the "no pass" entry, so index 2
   * becomes position 3, while -1 stays -1 and leaves nothing checked.
   */
  public final int getSelectedPoiPosition() {
    int selectedIndex = viewModel.getSelectedPoiIndex();
    return (selectedIndex != -1 ? selectedIndex + 1 : selectedIndex);
  }

  /**
   * checkedItems starts all false and is updated by the multi-choice callback. Its positions match
   * animals, so the positive button can add each ticked animal by index.
   */
  public final void showAnimalPicker(Context context, List<Animal> animals) {
    String[] animalNames = new String[animals.size()];
    boolean[] checkedItems = new boolean[animals.size()];
    for (int i = 0; i < animals.size(); i++) {
      animalNames[i] = animals.get(i).getName();
    }

    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
    alert.setTitle(R.string.hunt_report_event_pick_animal);
    alert.setMultiChoiceItems(animalNames, null, (dialogInterface, i, b) -> checkedItems[i] = b);
    alert.setNegativeButton(R.string.cancel, HuntReportEventActivity::ignoreCancelClick);
    alert.setPositiveButton(R.string.add, (dialogInterface, i) -> addSelectedGames(checkedItems, animals, dialogInterface, i));
    alert.show();
  }

  /**
   * Adds the ticked animals in list order, one view model call each, then closes the dialog.
   */
  public final void addSelectedGames(boolean[] checkedItems, List<Animal> animals, DialogInterface dialogInterface, int i) {
    for (int idx = 0; idx < checkedItems.length; idx++) {
      if (checkedItems[idx]) {
        viewModel.addGame(animals.get(idx));
      }
    }

    dialogInterface.dismiss();
  }

  /**
   * Offers counts 1 through 100. The list position is zero-based, so setGameCount adds one.
   */
  public final void showGameCountPicker(final HuntReportEventGame game) {
    String[] gameCounts = new String[100];

    for (int i = 0; i < gameCounts.length; i++) {
      gameCounts[i] = Integer.toString(i + 1);
    }

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle(R.string.hunt_report_event_pick_count);
    builder.setItems(
      gameCounts,
      (dialog, which) -> setGameCount(game, dialog, which)
    );
    builder.show();
  }

  /**
   * For example, tapping the fifth entry gives which = 4 and sets the count to 5.
   */
  public final void setGameCount(HuntReportEventGame game, DialogInterface dialog, int which) {
    viewModel.setGameCount(game, which + 1);
    dialog.dismiss();
  }

  /**
   * Static click handlers used as method references for dialog buttons. These two close the
   * dialog.
   */
  public static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  public static void closeDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * These handlers do nothing. The dialog's own behaviour on a button click still applies.
   */
  public static void ignoreDialogClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

  public static void ignoreCancelClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

  public static void ignoreNegativeClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

  public static void ignoreDismissClick(DialogInterface dialog, int which) {
    // Do nothing.
  }

  /**
   * validate() returns these ordinals and showValidationError maps them back with values(), so
   * both rely on the declaration order.
   */
  public enum ValidationErrors {
    PASS,
    COORDINATE,
    GAME,
  }
}
