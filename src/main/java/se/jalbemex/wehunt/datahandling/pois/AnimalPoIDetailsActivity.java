/*
 * Shows one animal point of interest on the hunt map and lets the user edit it: a note, category
 * check boxes, an optional photo and an optional game report. onCreate takes the PoI and its group
 * from the shared HuntMapTransferState and reads intent extras. It picks which category boxes to
 * show from the add-button id, then calls populateFields and refreshReportStatus.
 * refreshReportStatus chains the Viltrapport status, report and game callbacks that reveal the
 * report section. Saving stores the PoI with its image, then may post a report carrying the saved
 * PoI id. Only after that are events logged and hunt and chat messages sent, and the screen
 * finishes with RESULT_OK.
 */
package se.jalbemex.wehunt.datahandling.pois;

import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.ImageSelector;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.HuntReportEventCreatedMessage;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.uicomponents.ImageGalleryActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity.SelectObjectState;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.viltrapport.Game;
import se.jalbemex.wehunt.viltrapport.GameType;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

public class AnimalPoIDetailsActivity extends AbstractWeHuntActivity implements ImageSelector.ImageSelectorDelegate {

	/**
	 * Request codes for the two SelectObjectActivity picks; onActivityResult hands any other
	 * request code to the image selector.
	 */
	static final int REQUEST_CODE_SELECT_GAME = 10;
	static final int REQUEST_CODE_SELECT_GAME_TYPE = 11;

	private HuntPoI poi;
	private String animalName;
	private String animalId;
	/**
	 * Compared as a string: "false" makes the screen read-only, while null or "true" allow saving.
	 */
	private String editMode;

	private MenuItem saveMenuItem;
	private MenuItem cancelMenuItem;
	
	private ImageSelector imageSelector;
	private ImageView imageView;
	private ImageView placeholderImage;
	private ImageView cameraIcon;
	private ProgressBar imageLoadingProgress;
	private boolean imageLoaded;

	private EditText noteEditText;
	private TextView noteCounterView;
	/**
	 * Captured before the counter ever turns red, so updateNoteCounter can restore the original
	 * colour.
	 */
	private int defaultTextColor;

	private RelativeLayout viewModeLayout;
	private TextView creatorNameView;
	private TextView createdDateView;

	private CheckBox afterSearchCheckBox;
	private CheckBox observationCheckBox;
	private CheckBox pooCheckBox;
	private CheckBox tracksCheckBox;
	/**
	 * Menu id of the add button that opened the screen, or 0 when the extra is absent.
	 */
	private int addPoiButtonType;
	
	private LinearLayout reportContainer;
	private LinearLayout gameRow;
	private LinearLayout gameTypeRow;
	private Switch reportSwitch;
	private TextView gameNameView;
	private TextView gameTypeNameView;
	private ProgressBar loadingProgress;
	/**
	 * Keyed by species id, because the pickers look entries up with getSpeciesId. It stays null
	 * until getGames succeeds, and null is what makes updateGameSection fetch.
	 */
	private HashMap<Integer, Game> games;
	private Game selectedGame;
	private GameType selectedGameType;
	/**
	 * Existing report of a saved PoI. When set, it locks the switch, blocks both pickers and keeps
	 * hasReport false on save.
	 */
	private JSONObject report;
	private HCGroup group;
	private HCUser user;

	/**
	 * Applied to the switch only when the status call succeeds for a PoI that has no entity id
	 * yet.
	 */
	private boolean reportInitiallyChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.poi_details_animal_layout);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageLoadingProgress = findViewById(R.id.poiDetailsAnimalLoadingProgressBar);
		imageLoadingProgress.setVisibility(View.GONE);
		
		noteEditText = findViewById(R.id.editTextAnimalNote);
		noteCounterView = findViewById(R.id.animalNoteCounterView);
		defaultTextColor = noteEditText.getCurrentTextColor();
 		afterSearchCheckBox = findViewById(R.id.afterSearchCheckBox);
 		
 		viewModeLayout = findViewById(R.id.relativeLayoutAnimalPoiViewMode);
 		creatorNameView = findViewById(R.id.poiDetailsAnimalCreatorName);
 		createdDateView = findViewById(R.id.textViewPoiDetailsAnimalCreatedDate);
 		
		afterSearchCheckBox.setOnClickListener(this::onAfterSearchClicked);

		noteEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateNoteCounter();
			}
		});

		observationCheckBox = findViewById(R.id.observationCheckBox);

		pooCheckBox = findViewById(R.id.pooCheckBox);
		tracksCheckBox = findViewById(R.id.tracksCheckbox);
		pooCheckBox = findViewById(R.id.pooCheckBox);

		// Tracks and poo boxes are never shown, but their checked state is still saved and still
		// read by refreshReportStatus.
		tracksCheckBox.setVisibility(View.GONE);
		pooCheckBox.setVisibility(View.GONE);
		
		placeholderImage = findViewById(R.id.imageViewAnimalPlaceholderImage);
		cameraIcon = findViewById(R.id.takePictureAnimalCameraIcon);
		
		Intent intent = getIntent();
		animalId = intent.getStringExtra("animalId");
		animalName = intent.getStringExtra("animalName");
		reportInitiallyChecked = intent.getBooleanExtra("animalReportSwitchState", false);

		getSupportActionBar().setTitle(animalName);

		editMode = intent.getStringExtra("edit");

		addPoiButtonType = intent.getIntExtra("addPoiBtnTypePressed", 0);

 		// Read-only mode: removing the key listener stops typing but keeps the note visible, and
 		// the photo placeholder and camera icon are hidden so only the view-mode layout remains.
 		if (editMode != null && editMode.equals("false")) {
			noteEditText.setKeyListener(null);
			afterSearchCheckBox.setClickable(false);
			observationCheckBox.setClickable(false);

			placeholderImage.setVisibility(View.GONE);
			cameraIcon.setVisibility(View.GONE);

			viewModeLayout.setVisibility(View.VISIBLE);
		}
		else {
			viewModeLayout.setVisibility(View.GONE);
		}

		

		// Category setup by button. For action_add_observation, observation ends up checked and
		// both boxes hidden, so refreshReportStatus returns before loading any report. With 0,
		// both boxes start hidden and unchecked; populateFields may re-show them for a saved PoI.
		if (addPoiButtonType == 0) {
			observationCheckBox.setVisibility(View.GONE);
			afterSearchCheckBox.setVisibility(View.GONE);
		}
		else if (addPoiButtonType == R.id.action_add_observation) {
			observationCheckBox.setChecked(true);
			afterSearchCheckBox.setChecked(false);

			observationCheckBox.setVisibility(View.GONE);
			afterSearchCheckBox.setVisibility(View.GONE);
		}
		else if (addPoiButtonType == R.id.action_add_after_search) {
			afterSearchCheckBox.setVisibility(View.VISIBLE);
			observationCheckBox.setChecked(false);
			observationCheckBox.setVisibility(View.GONE);
		}
		else if (addPoiButtonType == R.id.action_add_kill) {
			afterSearchCheckBox.setChecked(true);
			afterSearchCheckBox.setVisibility(View.GONE);

			observationCheckBox.setChecked(false);
			observationCheckBox.setVisibility(View.GONE);
		}
		else if (addPoiButtonType == R.id.action_add_tracks || addPoiButtonType == R.id.action_add_poo) {
			observationCheckBox.setVisibility(View.GONE);
			afterSearchCheckBox.setVisibility(View.GONE);

			observationCheckBox.setVisibility(View.GONE);
			pooCheckBox.setVisibility(View.GONE);

			observationCheckBox.setChecked(false);
			afterSearchCheckBox.setChecked(false);

			tracksCheckBox.setChecked(addPoiButtonType == R.id.action_add_tracks);
			pooCheckBox.setChecked(addPoiButtonType == R.id.action_add_poo);
		}
		
		// The PoI is handed over through this singleton, not the intent, and may be null;
		// populateFields and handleImage guard against that.
		HuntMapTransferState helper = HuntMapTransferState.instance();
		poi = (HuntPoI)helper.getNewPoI();

		// Falls back to looking the group up by the PoI's parent id when the transfer state holds
		// no "context" value.
		group = (HCGroup)helper.getContextValues().get("context");
		if (group == null && poi != null && poi.getParentId() != null) {
			String groupId = poi.getParentId();
			group = HuntDataManager.sharedInstance().getGroupWithId(groupId);
		}

		if (group != null) {
			if (group instanceof HuntGroup) {
				HuntGroup huntGroup = (HuntGroup)group;
				String afterSearchUserId = huntGroup.getAfterSearchUserId();

				// Members are loaded only when the hunt group names an after-search user; the
				// callback stores the member with that id in the user field.
				if (afterSearchUserId != null) {
					EnumSet<HCEntityOptions> options = EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY);
					huntGroup.loadMembersWithOptions(options, (entity, data, error) -> {
						onGroupMembersLoaded(afterSearchUserId, entity, data, error);
					});
				}
			}
		}
		
		imageView = findViewById(R.id.imageViewAnimalImage);
		Drawable placeholderImageDrawable = getResources().getDrawable(R.drawable.ic_photo_camera_black_24dp);
		// The selector is limited to 1024x1024, and this activity is its delegate so
		// imageHasChanged can toggle the placeholder.
		imageSelector = new ImageSelector(this, imageView, null, placeholderImageDrawable, 1024, 1024, this);
		
		populateFields();

		reportContainer = findViewById(R.id.animalReportContainer);
		gameRow = findViewById(R.id.animalReportGameNameRow);
		gameTypeRow = findViewById(R.id.animalReportGameTypeRow);
		loadingProgress = findViewById(R.id.animalReportLoadingProgress);
		reportSwitch = findViewById(R.id.animalReportSwitch);
		gameNameView = findViewById(R.id.animalReportGameNameView);
		gameTypeNameView = findViewById(R.id.animalReportGameTypeView);
		gameRow.setOnClickListener(this::onSelectGameClicked);
		gameTypeRow.setOnClickListener(this::onSelectGameTypeClicked);
		reportSwitch.setOnCheckedChangeListener(this::onReportSwitchChanged);
		// Must run last: it reads the check boxes set above and the report views found just
		// before.
		refreshReportStatus();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		
		cancelMenuItem = menu.findItem(R.id.cancel_item);
		saveMenuItem = menu.findItem(R.id.save_item);
		
		// Read-only screens hide both actions, leaving only the home button to leave.
		if (editMode != null && editMode.equals("false")) {
			cancelMenuItem.setVisible(false);
			saveMenuItem.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if (imageSelector != null) {
			imageSelector.cleanup();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and the home arrow both finish with RESULT_CANCELED and save nothing.
		// cancelMenuItem is set in onCreateOptionsMenu.
		if (item.getItemId() == cancelMenuItem.getItemId() ||item.getItemId() == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else if (item.getItemId() == saveMenuItem.getItemId()) {
			// Notes over 255 characters are refused silently; updateNoteCounter has already shown
			// the counter in red.
			if (noteEditText.getText().length() > 255) {
				return true;
			}

			if (editMode == null || editMode.equals("true")) {
				// Shadows the field but comes from the same transfer state, so both refer to the
				// PoI being edited. The group must be non-null for setParentId.
				HuntPoI poi = (HuntPoI) HuntMapTransferState.instance().getNewPoI();
				poi.setName(animalName);
				poi.setAnimalId(animalId);
				poi.setParentId(group.getEntityId());

				JSONObject reportJSONObject = new JSONObject();
				// A new report is posted only when the section is shown, the switch is on and no
				// report was loaded. For a saved PoI with a loaded report this is false, so only
				// the PoI is saved.
				boolean hasReport = reportContainer.getVisibility() == View.VISIBLE && reportSwitch.isChecked() && report == null;

				if (hasReport) {
					if (selectedGame == null) {
						UIUtils.showMessage(R.string.edit_animal_no_game_selected_error, this);
						return true;
					}

					if (selectedGameType == null) {
						UIUtils.showMessage(R.string.edit_animal_no_game_type_selected_error, this);
						return true;
					}

					// huntId is sent only for hunt groups; species and species type ids are always
					// sent, and failing to add them aborts the save.
					try {
						if (group instanceof HuntGroup) {
							reportJSONObject.put("huntId", group.getEntityId());
						}
						reportJSONObject.put("speciesId", selectedGame.getSpeciesId());
						reportJSONObject.put("speciesTypeId", selectedGameType.getSpeciesTypeId());
					}
					catch (JSONException e) {
						UIUtils.showMessage(R.string.edit_animal_invalid_data, this);
						e.printStackTrace();

						return true;
					}

					// Added in a separate try, so a failure here is logged and the save still goes
					// ahead.
					try {
						reportJSONObject.put("gameId", selectedGameType.getGameId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The image is touched only when the selector reports a change: a picked image is
				// scaled to 1024x1024, and a cleared one removes the stored image.
				if (imageSelector.imageHasChanged()) {
					Bitmap image = imageSelector.getImage();
					if (image != null) {
						// If an image has been selected..
						image = ImageUtils.scaleToFit(imageSelector.getImage(), 1024, 1024);
						poi.setNewImage(new SerializedBitmap(image));
					}
					else {
						// A null image removes the existing one.
						poi.setNewImage(null);
					}
				}

				poi.setAnimalNote(noteEditText.getText().toString());
				poi.setIsAfterSearch(afterSearchCheckBox.isChecked());
				poi.setIsObservation(observationCheckBox.isChecked());
				poi.setIsPoo(pooCheckBox.isChecked());
				poi.setIsTracks(tracksCheckBox.isChecked());

				// Taken before saving, since a saved PoI gets an entity id; it decides whether
				// onPoiSaveFinished runs the create path or just finishes.
				Boolean isNew = poi.getEntityId() == null;

				EnumSet<HCEntityOptions> saveOptions = EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY);

				// The success callback posts the report if needed and then finishes; errors go to
				// onSaveError, which keeps the screen open.
				poi.saveWithImageAndOptions(saveOptions,
						(savedPoi, savedReport) -> {
							saveReportThenPoi(hasReport, reportJSONObject, isNew, poi, savedPoi, savedReport);
						},

						(entity, error) -> {
							onSaveError(entity, error);
						});

				// Every completion path later calls dismissProgressDialog on this dialog.
				startProgressDialog(null, getResources().getString(R.string.animal_saving_data));
			}
			return true;
		}

		return true;
	}

	/**
	 * Scope for every Viltrapport call: a hunt group gives its hunt area group id, a hunt area
	 * group gives its own id, and anything else, including null, gives null.
	 */
	private String getHuntAreaGroupId() {
		if (group == null) {
			return null;
		}
		if (group instanceof HuntGroup) {
			return ((HuntGroup) group).getHuntAreaGroupId();
		}
		if (group instanceof HuntAreaGroup) {
			return group.getEntityId();
		}
		return null;
	}

	/**
	 * Checking after-search clears observation; refreshReportStatus then hides the report section,
	 * because a category is now checked.
	 */
	private void onAfterSearchClicked(View view) {

		if (afterSearchCheckBox.isChecked()) {
			observationCheckBox.setChecked(false);
		}
		refreshReportStatus();
	}


	private void onSelectGameClicked(View v) {
		selectGame();
	}

	/**
	 * Shows the localized error and leaves the form open, so the user can retry.
	 */
	private void onSaveError(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
		dismissProgressDialog();
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

	/**
	 * A new PoI triggers the hunt report event, the logs and the chat share, and shareToChat
	 * finishes the activity. An updated PoI finishes here directly.
	 */
	private void onPoiSaveFinished(Boolean isNew, HuntPoI poi) {
		if (isNew) {
			sendHuntReportEvent();
			
			// isNew is always true in this branch, so the logged action is Create.
			EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.POI, isNew ? CrudAction.Create : CrudAction.Update));

			EventLogManager.instance().logObjectCreate(this, "hunt_poi", poi.getEntityId(), true);

			shareToChat(poi);
		} else {
			dismissProgressDialog();

			// Finish activity.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Only 201 counts as success. Other codes each show their own message, and the screen stays
	 * open even though the PoI itself is already saved.
	 */
	private void onReportPostResult(Boolean isNew, HuntPoI poi, JSONObject response, Integer statusCode) {
		if (statusCode == 201) {
			onPoiSaveFinished(isNew, poi);
			return;
		}
		else if (statusCode == 400) {
			UIUtils.showMessage(R.string.edit_animal_invalid_data, this);
		}
		else if (statusCode == 404) {
			UIUtils.showMessage(R.string.edit_animal_endpoint_not_found, this);
		}
		else if (statusCode == 403) {
			UIUtils.showMessage(R.string.edit_animal_not_authorized, this);
		}
		else if (statusCode == 409) {
			UIUtils.showMessage(R.string.edit_animal_report_already_exists, this);
		}
		else {
			UIUtils.showMessage(R.string.edit_animal_post_failed, this);
		}

		dismissProgressDialog();
	}

	/**
	 * The report needs the saved PoI's id, which is why it is posted from the save callback rather
	 * than before it.
	 */
	private void saveReportThenPoi(boolean hasReport, JSONObject reportJSONObject, Boolean isNew, HuntPoI poi, HCEntity savedEntity, boolean savedReport) {
		if (hasReport) {
			try {
				reportJSONObject.put("poiId", savedEntity.getEntityId());
			}
			catch (JSONException e) {
				e.printStackTrace();

				dismissProgressDialog();
				UIUtils.showMessage(R.string.edit_animal_invalid_data, this);
			}

			Viltrapport.postReport(getHuntAreaGroupId(), reportJSONObject, (jsonResult, resultStatus) -> {
				onReportPostResult(isNew, poi, jsonResult, resultStatus);
			});
		}
		else {
			onPoiSaveFinished(isNew, poi);
		}
	}

	/**
	 * On 200 the array is parsed; if parsing fails the map becomes empty, so later calls open
	 * empty pickers instead of fetching again. The container is shown whatever the outcome.
	 */
	private void onGamesLoaded(Object result, Integer status) {
		if (status == 200 && result instanceof JSONArray) {
			try {
				games = Game.parse((JSONArray) result);
			}
			catch (Exception e) {
				e.printStackTrace();

				games = new HashMap<>();
			}
		}
		else if (status == 404) {
			UIUtils.showMessage(R.string.edit_animal_endpoint_not_found, this);
		}
		else {
			UIUtils.showMessage(R.string.edit_animal_game_get_failed, this);
		}

		reportContainer.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.GONE);
	}

	/**
	 * An existing report fills the game name from "name" and the type from "type.name", then turns
	 * the switch on and disables it. A result that is not a JSON object leaves report null.
	 */
	private void onReportLoaded(Object result, Integer statusCode) {
		if (result != null && result instanceof JSONObject) {
			report = (JSONObject)result;
			reportSwitch.setChecked(true);
			reportSwitch.setEnabled(false);
			try {
				gameNameView.setText(report.getString("name"));
				gameTypeNameView.setText(report.getJSONObject("type").getString("name"));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		updateReportVisibility();
		updateGameSection();
	}

	/**
	 * A 200 status leads a saved PoI to fetch its report, and a new PoI to fetch games and apply
	 * the initial switch state. On 404 only the spinner is hidden, so the section stays out of
	 * sight; other codes also show an error.
	 */
	private void onReportStatusLoaded(Object result, Integer statusCode) {
		if (statusCode == 200) {
			if (poi != null && poi.getEntityId() != null) {
				Viltrapport.getReport(getHuntAreaGroupId(), poi.getEntityId(), (jsonResult, resultStatus) -> {
					onReportLoaded(jsonResult, resultStatus);
				});
			}
			else {
				updateGameSection();
				// setChecked runs onReportSwitchChanged whenever the value changes, which checks
				// the subscription and shows or hides the rows.
				reportSwitch.setChecked(reportInitiallyChecked);
			}
		}
		else if (statusCode == 404) {
			loadingProgress.setVisibility(View.GONE);
		}
		else {
			loadingProgress.setVisibility(View.GONE);
			UIUtils.showMessage(R.string.edit_animal_game_get_failed, this);
		}
	}

	/**
	 * Without the report subscription feature the switch is forced off and the purchase screen
	 * opens; otherwise the game rows follow the switch.
	 */
	private void onReportSwitchChanged(CompoundButton buttonView, boolean isChecked) {
		if (!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.viltrapportIntegration)) {
			reportSwitch.setChecked(false);
			SubscriptionManager.instance().launchPurchaseSubscriptionActivity(AnimalPoIDetailsActivity.this);
		}
		else {
			updateReportVisibility();
		}
	}

	/**
	 * Fetches games only while the map is null; otherwise it reveals the loaded section at once.
	 * Either way it shows any selection already made.
	 */
	private void updateGameSection() {
		if (games == null) {
			Viltrapport.getGames(getHuntAreaGroupId(), (result, statusCode) -> {
				onGamesLoaded(result, statusCode);
			});
		}
		else {
			reportContainer.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.GONE);
		}

		if (selectedGame != null) gameNameView.setText(selectedGame.toString());
		if (selectedGameType != null) gameTypeNameView.setText(selectedGameType.toString());
	}

	private void selectGame() {
		// Picking is allowed only once games are loaded and no existing report is shown. The list
		// travels through the SelectObjectState singleton.
		if (games != null && report == null) {
			Intent intent = new Intent(this, SelectObjectActivity.class);
			intent.putExtra("title", getResources().getString(R.string.edit_animal_no_game_selected_error));

			SelectObjectState state = SelectObjectState.instance();
			state.setObjects(new ArrayList<Object>(games.values()));
			state.setSelectedObject(selectedGame);

			startActivityForResult(intent, REQUEST_CODE_SELECT_GAME);
		}
	}

	private void onSelectGameTypeClicked(View v) {
		selectGameType();
	}

	private void selectGameType() {
		if (games != null && report == null) {
			// A game type can be picked only after a game; its choices are that species' types.
			if (selectedGame != null) {

				Intent intent = new Intent(this, SelectObjectActivity.class);
				intent.putExtra("title", getResources().getString(R.string.edit_animal_no_game_type_selected_error));

				SelectObjectState state = SelectObjectState.instance();
				state.setObjects((List) games.get(selectedGame.getSpeciesId()).getTypes());
				state.setSelectedObject(selectedGameType);

				startActivityForResult(intent, REQUEST_CODE_SELECT_GAME_TYPE);
			}
		}
	}

	/**
	 * Chat sharing happens only when the active group is a hunt group. The label follows the order
	 * after-search, observation, tracks, poo, then the kill label; a PoI flagged both observation
	 * and tracks gets the observation label.
	 */
	private void shareToChat(HuntPoI poi) {
		if (!(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)) {
			dismissProgressDialog();

			// Finish activity.
			setResult(Activity.RESULT_OK);
			finish();
		}
		else {
			int titleId = R.string.animal_kill_label;
			if (poi.isAfterSearch()) {
				titleId = R.string.afterSearchLabel;
			}
			else if (poi.isObservation()) {
				titleId = R.string.observation_quick_label;
			}
			else if (poi.isTracks()) {
				titleId = R.string.animal_tracks_label;
			}
			else if (poi.isPoo()) {
				titleId = R.string.animal_poo_label;
			}

			String typeName = getString(titleId);

			// The name comes from the field PoI, while location and note come from the parameter.
			final String message = getResources().getString(R.string.after_search_chat_message, typeName + ": " + this.poi.getName(), String.valueOf(poi.getLocation().getLatitude()), String.valueOf(poi.getLocation().getLongitude()), poi.getAnimalNote());

			// With a photo, it is scaled, compressed as JPEG at quality 85 and uploaded. The chat
			// message is sent only if the upload returns a file, but the activity finishes either
			// way.
			if (imageSelector.getImage() != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Bitmap image = ImageUtils.scaleToFit(imageSelector.getImage(), 1024, 1024);
				ImageUtils.scaleToFit(image, 1024, 1024).compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] bytes = bos.toByteArray();
				new HCFile.UploadFileRequestHandler(new NSData(bytes), "image", new NetworkRequestHandlerDelegate() {
					@Override
					public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... percentage) {

					}

					@Override
					public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error) {
						HCFile.UploadFileRequestHandler handler = (HCFile.UploadFileRequestHandler)requestHandler;
						if (error == null && handler.getFile() != null) {
							ChatHelper.sendMessage(group, message, image);
						}

						dismissProgressDialog();

						// Finish activity.
						setResult(Activity.RESULT_OK);
						finish();
					}
				}).asyncExecute();
			} else {

				ChatHelper.sendMessage(group, message, null);
				dismissProgressDialog();

				// Finish activity.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * The event type defaults to KILL, and tracks or poo PoIs also report KILL. Only hunt groups
	 * get an event.
	 */
	private void sendHuntReportEvent() {
		HuntGroup huntGroup = group instanceof HuntGroup ? (HuntGroup)group : null;

		if (huntGroup != null) {
			HuntReportEventType huntReportEventType = HuntReportEventType.KILL;
			if (poi != null && poi.isAfterSearch()) {
				huntReportEventType = HuntReportEventType.AFTER_SEARCH;
			}
			else if (poi != null && poi.isObservation()) {
				huntReportEventType = HuntReportEventType.OBSERVATION;
			}

			User user = SecurityManager.defaultSecurityManager().getUser();
			new HuntReportEventCreatedMessage.Builder(this)
					.ofType(huntReportEventType)
					.forAnimal(animalName)
					.inHunt(huntGroup)
					.byUser(user)
					.build()
					.send();
		}
	}


	/**
	 * Both game rows follow the switch, so turning it off hides the pickers without clearing the
	 * selections.
	 */
	private void updateReportVisibility() {
		gameRow.setVisibility(reportSwitch.isChecked() ? View.VISIBLE : View.GONE);
		gameTypeRow.setVisibility(reportSwitch.isChecked() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the length against 255. At 256 characters it reads "256/255" in red and save is
	 * disabled; saveMenuItem is null-checked because text may change before the menu exists.
	 */
	private void updateNoteCounter() {
		int length = noteEditText.getText().length();
		noteCounterView.setText(String.format("%d/255", length));

		if (length > 255) {
			if (noteCounterView != null) {
				noteCounterView.setTextColor(getResources().getColor(R.color.testSpinnerRed));
			}

			if (saveMenuItem != null) {
				saveMenuItem.setEnabled(false);
			}
		}
		else {
			if (noteCounterView != null) {
				noteCounterView.setTextColor(defaultTextColor);
			}

			if (saveMenuItem != null) {
				saveMenuItem.setEnabled(true);
			}
		}
	}

	private void populateFields() {
 		// Only a stored PoI fills the form; a new one just hides the spinner. With no add button,
 		// a category box is shown only if it is checked.
 		if (poi != null && poi.isPersistent()) {
			noteEditText.setText(poi.getAnimalNote());

			updateNoteCounter();

			afterSearchCheckBox.setChecked(poi.isAfterSearch());
			observationCheckBox.setChecked(poi.isObservation());
			pooCheckBox.setChecked(poi.isPoo());
			tracksCheckBox.setChecked(poi.isTracks());

			if (addPoiButtonType == 0) {
				afterSearchCheckBox.setVisibility(afterSearchCheckBox.isChecked() ? View.VISIBLE: View.GONE);
				observationCheckBox.setVisibility(observationCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			}

			User user = User.getPublicUserDataForUserId(poi.getCreatedBy());
			if (user != null) {
				creatorNameView.setText(user.getFullName(this));
			} else {
				creatorNameView.setText("");
			}

			Date created = poi.getCreated();
			if (created != null) {
				createdDateView.setText(DateUtils.getDayInMonthAndMonthWithTimeDateFormat().format(created));
			} else {
				createdDateView.setText("");
			}

			if (imageLoadingProgress != null) imageLoadingProgress.setVisibility(View.GONE);
 		}
 		else {
 			imageLoadingProgress.setVisibility(View.GONE);
 		}

		imageLoadingProgress.setVisibility(View.GONE);

 		// Runs for both new and stored PoIs; handleImage itself returns when poi is null.
 		handleImage();
	}
	/**
	 * Stores the first member whose id matches; on error, or with no match, user is left
	 * unchanged.
	 */
	private void onGroupMembersLoaded(String creatorUserId, HCGroup groupEntity, List entityData, com.briririx.connect.errorhandling.Error error) {
		if (error == null) {
			for (HCUser member : (List<HCUser>)entityData) {
				if (member.getEntityId().equals(creatorUserId)) {
					this.user = member;
					return;
				}
			}
		}
	}


 	/**
 	 * Notification handlers that reload the image or the whole form after data changes, or after
 	 * forms load or fail to load.
 	 */
 	public void handleFormFieldDataChangedNotification(NSNotification notification) {
 	    handleImage();
 	}
 	
 	public void handleFormsLoadedNotification(NSNotification notification) {
 		populateFields();
 	}
 	
 	public void handleFormsLoadFailedNotification(NSNotification notification) {
 		populateFields();
 	}
 	
 	/**
 	 * Read-only mode opens the gallery with the current image passed in a static field, and allows
 	 * sharing only when the current user created the PoI. Edit mode asks the selector for a new
 	 * image.
 	 */
 	public void changePicture(View view) {
		if (editMode != null && editMode.equals("false")) {
  			Bitmap image = imageSelector.getImage();
  			if (image != null) {
  				ImageGalleryActivity.sImage = image;

				Entity currentUser = SecurityManager.defaultSecurityManager().getUser();
  				ImageGalleryActivity.sEnableShare = currentUser != null && poi != null && poi.getCreatedBy().equals(currentUser.getEntityId());

  				Intent intent = new Intent(AnimalPoIDetailsActivity.this, ImageGalleryActivity.class);
  				startActivity(intent);
  			}
		} else {
			imageSelector.changeImage();
		}
 	}

	/**
	 * Starts by hiding the whole report section and enables the switch only in edit mode. It calls
	 * getStatus only when no category box is checked, and the callback decides what to show.
	 */
	private void refreshReportStatus() {
		reportContainer.setVisibility(View.GONE);

		gameRow.setVisibility(View.GONE);
		gameTypeRow.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		reportSwitch.setEnabled(editMode == null || editMode.equals("true"));

		// Reports are only loaded when none of the other types is checked.
		if (observationCheckBox.isChecked() || afterSearchCheckBox.isChecked() || tracksCheckBox.isChecked() || pooCheckBox.isChecked()) {
			return;
		}

		loadingProgress.setVisibility(View.VISIBLE);
		Viltrapport.getStatus(getHuntAreaGroupId(), (jsonResult, resultStatus) -> {
			onReportStatusLoaded(jsonResult, resultStatus);
		});
	}

 	public void handleImage() {

		if (poi == null) return;

 		// imageLoaded is false until either callback runs. A loaded image hides the placeholder
 		// and goes to the selector; a null image leaves the placeholder visible.
 		imageLoaded = false;
 		poi.loadAnimalImageIfNeeded(new HuntPoI.AnimalImageLoadedDelegate() {

			@Override
			public void animalImageLoadFailed(com.briririx.connect.errorhandling.Error error) {
				imageLoaded = true;
			}

			@Override
			public void animalImageLoaded(final Bitmap image) {
				try{
					if (image != null) {
						placeholderImage.setVisibility(View.GONE);
					}

					imageLoaded = true;

					imageSelector.setImage(image);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
 	}
 	
 	/**
 	 * Selector callback: the placeholder shows exactly when the selector holds no image.
 	 */
 	@Override
 	public void imageHasChanged() {
 		if (imageSelector.getImage() != null) {
 			placeholderImage.setVisibility(View.GONE);
 		} else {
 			placeholderImage.setVisibility(View.VISIBLE);
 		}
 	}

	/**
	 * A new game clears the game type, unless that species has exactly one type, which is then
	 * chosen automatically. For example, a game whose types list has one entry fills the type row
	 * right away.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SELECT_GAME_TYPE) {
			if (resultCode == Activity.RESULT_OK) {
				selectedGameType = (GameType)SelectObjectState.instance().getSelectedObject();
				gameTypeNameView.setText(selectedGameType != null ? selectedGameType.toString() : "");
			}
		}
		else if (requestCode == REQUEST_CODE_SELECT_GAME) {
			if (resultCode == Activity.RESULT_OK) {
				selectedGame = (Game)SelectObjectState.instance().getSelectedObject();
				gameNameView.setText(selectedGame != null ? selectedGame.toString() : "");

				if (selectedGame != null) {
					List<GameType> types = games.get(selectedGame.getSpeciesId()).getTypes();
					if (types.size() == 1) {
						selectedGameType = types.get(0);
						gameTypeNameView.setText(selectedGameType != null ? selectedGameType.toString() : "");

						return;
					}
				}
				selectedGameType = null;
				gameTypeNameView.setText(R.string.edit_animal_no_game_type_selected_error);
			}
		}
		else {
			// Any other request code belongs to the image selector's camera or gallery flow.
			imageSelector.handleImageSelectionResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
}
