/*
 * Edits one hunt-area point of interest held in the shared HuntMapTransferState. onCreate fills
 * the form from that POI, the select* handlers open picker or text activities whose results come
 * back through onActivityResult, and the save menu item validates the form and writes it back into
 * the same object. Saving is a chain of callbacks: the POI is saved first, then the user's
 * NotificationConfig, then, depending on type and edit rights, a GamecamConfig save or a
 * FeedconConfig save or delete, and only the last step finishes the activity. Camera-type POIs
 * load a GamecamConfig and notification setting, bait and food-place types load a FeedconConfig
 * and a device list, and custom types show a color and letter picker, while the picture is
 * downloaded and uploaded asynchronously.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.ImageSelector;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;
import com.kizitonwose.colorpreference.ColorDialog;
import com.kizitonwose.colorpreference.ColorShape;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.wotonomy.foundation.NSData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.FeedconConfig;
import se.jalbemex.wehunt.datahandling.GamecamConfig;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.NotificationConfig;
import se.jalbemex.wehunt.feedcon.FeedconDevice;
import se.jalbemex.wehunt.feedcon.FeedconFullScreenActivity;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.uicomponents.EditTextActivity;
import se.jalbemex.wehunt.uicomponents.SelectObjectActivity;
import se.jalbemex.wehunt.utils.GetJSONAsyncTask;

import timber.log.Timber;

/**
 * Detail view for creating or editing a hunt area POI.
 */
public class HuntAreaPoIDetailsActivity extends AbstractWeHuntActivity implements NetworkRequestHandler.NetworkRequestHandlerDelegate, ImageSelector.ImageSelectorDelegate, ColorDialog.OnColorSelectedListener
{

    /**
     * Request codes for startActivityForResult; onActivityResult matches 10 to 16 and hands every
     * other code to the image selector, so new codes must stay distinct from any the selector
     * uses.
     */
    public final static int										REQUEST_EDIT_LONGITUDE = 10;
    public final static int										REQUEST_EDIT_LATITUDE = 11;
    public final static int										REQUEST_EDIT_NAME = 12;
    public final static int										REQUEST_SELECT_TYPE = 13;
    public final static int										REQUEST_SELECT_HUNT_AREA = 14;
    public final static int										REQUEST_FEEDCON_AUTHENTICATION = 15;
    public final static int										REQUEST_SELECT_FEEDCON_DEVICE = 16;
    public TextView												nameText;
    public TextView												latitudeText;
    public TextView												longitudeText;
    public TextView												typeNameText;
    public ImageView											typeIconView;
    /**
     * Id of the hunt area group the POI is saved under; while null, saving is refused and
     * updateVisibility hides every type-specific section.
     */
    public String												parentGroupId;
    public TextView												huntAreaNameText;
    public EditText												noteEditText;
    public TextView												noteCounter;
    public PoIType												poiType;
    public ImageView											poiPicture;
    public ProgressBar											imageProgressBar;
    public ImageSelector										imageSelector;
    public MenuItem												saveMenuItem;
    public MenuItem												cancelMenuItem;
    public ImageView											addPictureIcon;
    public ImageView											removePictureButton;
    /**
     * Download handler for the stored POI image; its result arrives in this activity's own
     * doOnExecutionFinished.
     */
    public HCObject.LoadFileDataRequestHandler					imageLoadHandler;
    /**
     * Used both to display and to parse latitude and longitude, so the text shown is read back
     * with the same rules on save.
     */
    public NumberFormat											numberFormat;
    public LinearLayout											gamecamSection;
    public LinearLayout 										gamecamOptionsSection;
    public RelativeLayout 										gamecamShareRow;
    public RelativeLayout 										gamecamChatRow;
    public RelativeLayout 										gamecamEmailRow;
    public Switch 												shareSwitch;
    public Switch 												chatSwitch;
    public Button												configureEmailButton;
    /**
     * Null until a config is loaded for a saved camera POI or created by configureEmail; whether
     * it is set switches the gamecam rows and the branch taken in the save chain.
     */
    public GamecamConfig										gamecamConfig;
    /**
     * Starts as a new instance and is replaced by the user's stored config if one is found, so
     * onPoISaved always has a config to save.
     */
    public NotificationConfig 									notificationConfig;
    public RelativeLayout 										notificationRow;
    public Switch												notificationSwitch;
    public TextView 											gamecamEmailText;
    /**
     * Captured before any change so updateNoteCounter can restore it after showing the warning
     * color.
     */
    public int noteCounterDefaultColor;

    public LinearLayout											customColorSection;
    public LinearLayout											customTypeSection;
    public LinearLayout											colorRow;
    public NumberPicker											customTypePicker;
    public MaterialCardView										colorPreviewCard;
    /**
     * ARGB color for custom-type POIs; the save handler writes only its RGB part as hex text.
     */
    public int													customColor;
    public LinearLayout 										feedconSection;
    public Button												feedconConnectButton;
    public Button												feedconDisconnectButton;
    public LinearLayout											feedconDeviceRow;
    /**
     * Devices parsed from the last successful device list response; null until then, and
     * feedconSelect does nothing while it is null.
     */
    public ArrayList<FeedconDevice> 							feedconDevices;
    public TextView												feedconImeiText;
    public FeedconConfig 										feedconConfig;
    /**
     * Set by feedconDisconnect and cleared when a device is picked; while set, the save chain
     * deletes feedconConfig instead of saving it.
     */
    public boolean												feedconDisconnected = false;
    public ImageView nordicGamekeeperLink;
    /**
     * Letters offered by customTypePicker; picker index 0 to 25 maps to the label stored as the
     * POI's custom type, and indexOf maps a stored label back when loading.
     */
    public List<String> customTypeLabels = Arrays.asList("A", "B","C", "D","E", "F","G", "H","I", "J","K", "L","M", "N","O", "P","Q", "R","S", "T","U", "V","W", "X","Y", "Z");


    /**
     * Sets the default custom color (opaque, RGB 100, 150, 150) before onCreate, so the color
     * preview has a value even for POIs without a stored color.
     */
    public HuntAreaPoIDetailsActivity()
        {
        this.customColor = Color.argb(255, 100, 150, 150);
        }

	/**
	 * Builds the form from the POI stored in HuntMapTransferState. The order matters:
	 * parentGroupId must be resolved before updateVisibility and loadTypeSpecificConfig, because
	 * both check edit rights against that hunt area, and the picture views must be bound before
	 * loadPoIImage uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huntarea_poi_edit);
		nameText = (TextView)findViewById(R.id.huntareapoi_name_text);
		latitudeText = (TextView)findViewById(R.id.huntareapoi_latitude_text);
		longitudeText = (TextView)findViewById(R.id.huntareapoi_longitude_text);
		typeIconView = (ImageView)findViewById(R.id.huntareapoi_type_icon_view);
		typeNameText = (TextView)findViewById(R.id.huntareapoi_type_text);
		huntAreaNameText = (TextView)findViewById(R.id.huntareapoi_huntarea_text);
		noteEditText = (EditText)findViewById(R.id.huntareapoi_note_edit_text);
		noteCounter = findViewById(R.id.huntarea_poi_note_counter);
		noteCounterDefaultColor = noteCounter.getCurrentTextColor();
		gamecamSection = findViewById(R.id.gamecam_config_section);
		gamecamOptionsSection = findViewById(R.id.gamecam_config_section_options);
		gamecamShareRow = findViewById(R.id.gamecam_config_section_share_row);
		gamecamChatRow = findViewById(R.id.gamecam_config_section_chat_row);
		shareSwitch = findViewById(R.id.gamecam_config_section_share_switch);
		chatSwitch = findViewById(R.id.gamecam_config_section_chat_switch);
		configureEmailButton = findViewById(R.id.gamecam_config_section_email_button);
		notificationRow = findViewById(R.id.gamecam_config_section_notification_row);
		notificationSwitch = findViewById(R.id.gamecam_config_section_notification_switch);
		gamecamEmailRow = findViewById(R.id.gamecam_config_section_email_row);
		gamecamEmailText = findViewById(R.id.gamecam_config_section_email_text);
		gamecamConfig = null;
		notificationConfig = new NotificationConfig();
		feedconSection = findViewById(R.id.feedcon_config_section);
		feedconConnectButton = findViewById(R.id.feedcon_connect);
		feedconDisconnectButton = findViewById(R.id.feedcon_disconnect);
		feedconDeviceRow = findViewById(R.id.feedcon_config_section_device_row);
        feedconImeiText = findViewById(R.id.feedcon_config_section_device_text);
        nordicGamekeeperLink = findViewById(R.id.feedcon_nordic_gamekeeper_link);

		HuntMapTransferState mapTransferState = HuntMapTransferState.instance();

		// Every later step reads this POI, so without one the activity closes at once.
		if(mapTransferState.getNewPoI() == null)
			{
			finish();
			return;
			}

		customColorSection = findViewById(R.id.custom_color_section);
		customTypeSection = findViewById(R.id.custom_poi_type_section);
		colorRow = findViewById(R.id.color_row);
		customTypePicker = findViewById(R.id.custom_poi_type_picker);
		colorPreviewCard = findViewById(R.id.color_preview);
		colorPreviewCard.setBackgroundTintList(ColorStateList.valueOf(customColor));

        customTypePicker.setDisplayedValues(customTypeLabels.toArray(new String[0]));
        customTypePicker.setMinValue(0);
        customTypePicker.setMaxValue(customTypeLabels.size()-1);

		// Uses the device locale with up to seven decimals; in a Swedish locale 59.3293 shows as
		// 59,3293, and the save handler parses with the same format.
		numberFormat = NumberFormat.getInstance(Locale.getDefault());
		numberFormat.setMaximumFractionDigits(7);
		latitudeText.setText(numberFormat.format(mapTransferState.getNewPoI().getLocation().getLatitude()));
		longitudeText.setText(numberFormat.format(mapTransferState.getNewPoI().getLocation().getLongitude()));

		poiType = mapTransferState.getNewPoI().getPoIType();

		this.parentGroupId = mapTransferState.getNewPoI().getParentId();

		// An isEdit extra keeps the POI's stored name; a new POI gets the type name as its default
		// name and, if it has no parent yet, takes its hunt area from the active group.
		if(getIntent().getStringExtra("isEdit") != null)
			{
			nameText.setText(mapTransferState.getNewPoI().getName());
			}
		else
			{
			nameText.setText(poiType.getName(this));

			if(this.parentGroupId == null)
				{
				HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

				if(activeGroup != null && activeGroup instanceof HuntAreaGroup)
					{
					this.parentGroupId = activeGroup.getEntityId();
					}
				else if(activeGroup != null && activeGroup instanceof HuntGroup)
					{
					// A hunt group is not itself a hunt area, so its linked hunt area id is used
					// instead.
					this.parentGroupId = ((HuntGroup)activeGroup).getHuntAreaGroupId();
					}
				}
			}

		// Recomputes the counter after each edit so the save item stays disabled while the note is
		// over the limit.
		noteEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

			@Override
			public void afterTextChanged(Editable s)
				{
				updateNoteCounter();
				}
		});

		nordicGamekeeperLink.setOnClickListener(this::openNordicGamekeeper);
		nordicGamekeeperLink.setClickable(true);

		updateVisibility();
		// Starts the asynchronous config loads; their callbacks refresh the sections again when
		// results arrive.
		loadTypeSpecificConfig();

		HCGroup huntArea = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(this.parentGroupId);
		if(huntArea != null)
			{
			huntAreaNameText.setText(huntArea.getName(this));
			}

		// Restores the stored custom letter and color; the color text is parsed with
		// Color.parseColor and painted on the preview card.
		if(mapTransferState.getNewPoI().getCustomType() != null)
		    {
			customTypePicker.setValue(customTypeLabels.indexOf(mapTransferState.getNewPoI().getCustomType()));
		    }

		if(mapTransferState.getNewPoI().getCustomColor() != null)
		    {
			customColor = Color.parseColor(mapTransferState.getNewPoI().getCustomColor());
			colorPreviewCard.setBackgroundTintList(ColorStateList.valueOf(customColor));
		    }

		typeNameText.setText(poiType.getName(this));
		getSupportActionBar().setTitle(poiType.getName(this));
		typeIconView.setImageDrawable(poiType.getDrawable(this));
		noteEditText.setText(mapTransferState.getNewPoI().getNote());
		updateNoteCounter();

		poiPicture = (ImageView)findViewById(R.id.huntarea_poi_picture_image_view);
		addPictureIcon = (ImageView)findViewById(R.id.huntarea_poi_picture_view_add_image_view);
		removePictureButton = (ImageView)findViewById(R.id.huntarea_poi_picture_view_remove_image_button);
		imageProgressBar = (ProgressBar)findViewById(R.id.huntarea_poi_picture_view_progress);
		loadPoIImage(mapTransferState);
		Drawable placeholderDrawable = getResources().getDrawable(R.drawable.editobject_image_addpicture);
		// The selector targets the picture view and limits images to 1024 by 1024; its changes
		// arrive in imageHasChanged.
		imageSelector = new ImageSelector(this, poiPicture, null, placeholderDrawable, 1024, 1024, this);
		}

    /**
     * Opens the partner website in whatever app handles ACTION_VIEW for the link.
     */
    private void openNordicGamekeeper(View view) {
		String url = "https://nordicgamekeeper.com";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Ends the save chain with the error's localized message and leaves the activity open, so the
	 * user can try saving again.
	 */
	private void onGamecamSaveFailed(HCEntity entity, Error error) {
		dismissProgressDialog();
    	UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

    /**
     * Shows the note length out of 255; at 256 characters it reads 256/255 in the warning color
     * and save is disabled. The null check on saveMenuItem matters because onCreate calls this
     * before onCreateOptionsMenu has set it.
     */
    private void updateNoteCounter() {
		int length = noteEditText.getText().length();
		noteCounter.setText(String.format("%d/255", length));
		if (length > 255) {
			if (noteCounter != null) {
				noteCounter.setTextColor(getResources().getColor(R.color.materialyellow_700));
			}
			if (saveMenuItem != null) {
				saveMenuItem.setEnabled(false);
			}
		}
		else {
			if (noteCounter != null) {
				noteCounter.setTextColor(noteCounterDefaultColor);
			}
			if (saveMenuItem != null) {
				saveMenuItem.setEnabled(true);
			}
		}
	}

    /**
     * Requests the device list asynchronously; the response goes to onFeedconDevicesResponse,
     * which dismisses the loading dialog started here.
     */
    public final void loadFeedconDevices() {
        startProgressDialog(null, getString(R.string.generic_loading), null);

		(new GetJSONAsyncTask(this::onFeedconDevicesResponse)).execute("https://rpc.backend.example/feedcon/request.php");
    }
    /**
     * Reads the authentication URL from the JSON response and opens it full screen; returning from
     * that activity triggers a fresh device load in onActivityResult. A response without the key
     * is only logged and nothing opens.
     */
    public final void onFeedconAuthenticationResponse(AbstractWeHuntActivity activity, Object responseObject, Integer statusCode) {
		dismissProgressDialog();
		try
			{
			JSONObject response = (JSONObject)responseObject;
			String authenticationUrl = response.getString("authenticationUrl");
			Intent intent = new Intent(activity, FeedconFullScreenActivity.class);
			intent.putExtra("authenticationUrl", authenticationUrl);
			activity.startActivityForResult(intent, REQUEST_FEEDCON_AUTHENTICATION);
			}
		catch(JSONException e)
			{
			e.printStackTrace();
			}
	}
    /**
     * Runs when the device list returns, possibly after the POI or edit rights have changed, so it
     * checks both again before touching the views.
     */
    public final void onFeedconDevicesResponse(Object responseObject, Integer statusCode) {
		dismissProgressDialog();

		HuntMapTransferState mapTransferState = HuntMapTransferState.instance();

		HuntAreaPoI poi = (HuntAreaPoI)mapTransferState.getNewPoI();

		if(poi == null || !isFeedconEditable(poi))
			{
			return;
			}

		// A 200 response makes the device row visible and tappable; any other status shows the
		// connect button when there is no config or the config is marked for disconnect.
		if (statusCode == 200) {
			try {
				JSONArray response = (JSONArray) responseObject;
				feedconDevices = FeedconDevice.parse(response);
				feedconDeviceRow.setVisibility(View.VISIBLE);
				feedconDeviceRow.setClickable(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			if (feedconConfig == null || feedconDisconnected) {
				feedconDeviceRow.setVisibility(View.GONE);
				feedconConnectButton.setVisibility(View.VISIBLE);
			}
		}
		// The disconnect button appears only for a config the user has not already marked for
		// removal.
		if (feedconConfig != null && !feedconDisconnected) {
			feedconDisconnectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Click handler for the picture; the selector's result comes back through onActivityResult and
	 * then imageHasChanged.
	 */
	public void changePicture(View view)
		{
		imageSelector.changeImage();
		}

	/**
	 * Takes the first matching config as the POI's config and shows its IMEI, then continues with
	 * the device load whether or not a config existed.
	 */
	public final void onFeedconConfigLoaded(ArrayList<FeedconConfig> feedconConfigs,HCQuery query, List results, HCQuery.LoadMoreResults loadMoreResults)
		{
        dismissProgressDialog();
        if(results != null && results.size() > 0)
            {
			feedconConfigs.addAll(results);
			feedconConfig = feedconConfigs.get(0);
			feedconImeiText.setText(feedconConfig.getIMEI());
			feedconDeviceRow.setVisibility(View.VISIBLE);
            }
        updateVisibility();

        loadFeedconDevices();
		}

	public final void onFeedconConfigLoadFailed(HuntAreaPoI poi, HCQuery query, Error error)
		{
        dismissProgressDialog();
        loadFeedconConfig(poi);
		}

	/**
	 * Asks the backend function registergamecam to create a camera config for the current hunt
	 * area; on success the JSON result becomes gamecamConfig, so updateVisibility reveals the
	 * share and chat rows. A result that is not valid JSON is dropped without updating the views.
	 */
	public void configureEmail(View view) {
		startProgressDialog(null, getString(R.string.generic_loading), null);

		HashMap<String, String> map = new HashMap<>();
		map.put("groupId", parentGroupId);
		HCFunction.executeFunctionWithName("registergamecam", map, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH, new HCFunction.FunctionDelegate() {
			@Override
			public void functionExecutionError(Error error) {
				dismissProgressDialog();
				UIUtils.showMessage(error.getLocalizedErrorDescription(WeHuntApplication.getContext()), WeHuntApplication.getContext());
			}

			@Override
			public void functionExecutionSuccessful(String functionName, byte[] result) {
				dismissProgressDialog();
				if(result != null){
					String resultString = new String(result, StandardCharsets.UTF_8);
					JSONObject jsonResult;
					try {
						jsonResult = new JSONObject(resultString);
						setGamecamConfigOf(HuntAreaPoIDetailsActivity.this, new GamecamConfig(jsonResult));
						EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.GameCamera, CrudAction.Create));
					} catch (JSONException e) {
						return;
					}
					updateVisibility();
				}
			}
		});
	}

	/**
	 * Last step of the save chain for camera POIs: reports success to the caller and closes.
	 */
	public final void onGamecamSaved(HCEntity entity, boolean saved) {
		dismissProgressDialog();
		setResult(RESULT_OK);
		finish();
	}

	public final void onFeedconSaved(HCEntity entity, boolean saved) {
        dismissProgressDialog();
        setResult(RESULT_OK);
        finish();
	}

	public final void onFeedconSaveFailed(HCEntity entity, Error error) {
		dismissProgressDialog();

		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

	public final void onFeedconDeleteFailed(HCEntity entity, Error error) {
		dismissProgressDialog();

		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

	/**
	 * Keeps the first stored config, then loads the user's notification setting; both happen only
	 * for saved POIs, since loadGamecamConfig is reached only with an entity id.
	 */
	public final void onGamecamConfigLoaded(ArrayList<GamecamConfig> gamecamConfigs, HuntAreaPoI poi, HCQuery query, List results, HCQuery.LoadMoreResults loadMoreResults) {
		dismissProgressDialog();

		if(results != null && results.size() > 0)
			{
			gamecamConfigs.addAll(results);
			gamecamConfig = gamecamConfigs.get(0);
			updateVisibility();
			}

		loadNotificationConfig(poi);
	}

	public final void onGamecamConfigLoadFailed(HCQuery query, Error error) {
		dismissProgressDialog();
		loadTypeSpecificConfig();
	}

	/**
	 * Starts the authentication flow; the activity reference is captured so the callback can start
	 * the next activity for a result.
	 */
	public void feedconConnect(View view) {
		startProgressDialog(null, getString(R.string.generic_loading), null);
		AbstractWeHuntActivity activity = this;
		(new GetJSONAsyncTask((responseObject, statusCode) -> onFeedconAuthenticationResponse(activity, responseObject, statusCode))).execute("https://rpc.backend.example/feedcon/authenticate.php");
	}

	/**
	 * Only marks the config for deletion; the stored config is removed later in
	 * onPoIDependenciesSaved when the user saves. The device list is fetched again so another
	 * device can be picked.
	 */
	public void feedconDisconnect(View view) {
		feedconDisconnected = true;
		feedconDisconnectButton.setVisibility(View.GONE);
		feedconImeiText.setText(R.string.feedcon_select_device);
		loadFeedconDevices();
    }

	/**
	 * Hands the device list to the shared SelectObjectState, preselecting the device whose IMEI
	 * matches the current config; the pick returns as REQUEST_SELECT_FEEDCON_DEVICE.
	 */
	public void feedconSelect(View view) {
		Intent intent = new Intent(this, SelectObjectActivity.class);
		intent.putExtra("title", getResources().getString(R.string.feedcon_select_device));
		final SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
		ArrayList<Object> objects = new ArrayList<>();
		if(feedconDevices != null) {
			for(FeedconDevice device : feedconDevices) {
				objects.add(device);
				if(feedconConfig != null && feedconConfig.getIMEI().equals(device.getImei())) {
					state.setSelectedObject(device);
				}
			}
			state.setObjects(objects);
			startActivityForResult(intent, REQUEST_SELECT_FEEDCON_DEVICE);
		}
	}

	/**
	 * Keeps both items so onOptionsItemSelected can compare them by identity and updateNoteCounter
	 * can toggle save.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        getMenuInflater().inflate(R.menu.huntarea_poi_edit, menu);
        cancelMenuItem = menu.findItem(R.id.huntarea_view_map_menu_cancel);
        saveMenuItem = menu.findItem(R.id.huntarea_view_map_menu_save);
        return(true);
        }

	/**
	 * Third step of the save chain, after the notification config. The camera config takes
	 * precedence: it gets the POI id, hunt area and switch states and is saved. Otherwise an
	 * editable feeder config is deleted or saved, and with neither the activity finishes here;
	 * each branch's callbacks dismiss the dialog.
	 */
	public final void onPoIDependenciesSaved(HCEntity poi, HCEntity dependency, boolean saved) {
		if(gamecamConfig != null && isGamecamEditable((HuntAreaPoI)poi)) {
			gamecamConfig.setPoiId(poi.getEntityId());
			gamecamConfig.setGroupId(parentGroupId);
			gamecamConfig.setChat(chatSwitch.isChecked());
			gamecamConfig.setShare(shareSwitch.isChecked());
			gamecamConfig.save(this::onGamecamSaved, this::onGamecamSaveFailed);
		}
		else if(feedconConfig != null && isFeedconEditable((HuntAreaPoI)poi)) {
			if(feedconDisconnected) {
				feedconConfig.delete(this::onFeedconDeleted, this::onFeedconDeleteFailed);
			}
			else {
				feedconConfig.setPoiId(poi.getEntityId());
				feedconConfig.setGroupId(parentGroupId);
				feedconConfig.save(this::onFeedconSaved, this::onFeedconSaveFailed);
			}
		}
		else {
			dismissProgressDialog();
			setResult(RESULT_OK);
			finish();
		}
	}

	public final void onFeedconDeleted(HCEntity feedconConfig, boolean result) {
		dismissProgressDialog();

		setResult(RESULT_OK);
		finish();
	}

	public final void onNotificationSaveFailed(HCEntity entity, Error error) {
        Timber.e(error.toString());
		dismissProgressDialog();
		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	}

	/**
	 * Second step of the save chain. The POI's entity id becomes the notification channel, which
	 * is why this can only run after the POI has an id; the switch state is saved and its callback
	 * continues with onPoIDependenciesSaved.
	 */
	public final void onPoISaved(Boolean created, HCEntity entity, boolean saved)
		{
		if (created) {
			EventLogManager.instance().logObjectCreate(this, "huntarea_poi", entity.getEntityId(), true);
		}
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.POI, created ? CrudAction.Create : CrudAction.Update));

		if(notificationConfig != null) {
			notificationConfig.setChannelId(entity.getEntityId());
			notificationConfig.setEnabled(notificationSwitch.isChecked());
			notificationConfig.save((notificationConfig, success) -> {
				onPoIDependenciesSaved(entity, notificationConfig, success);
			}, this::onNotificationSaveFailed);
		}
	}

	/**
	 * Cancel closes without writing anything. Save checks name, coordinates, hunt area and note
	 * length in that order and stops at the first failure, with a message except for an over-long
	 * note, which the counter already flags; it then writes every field into the shared POI and
	 * saves it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		if(item == cancelMenuItem)
			{
			setResult(RESULT_CANCELED);
			finish();
			}

		else if(item == saveMenuItem)
			{
			if(nameText.getText().length() == 0)
				{
				UIUtils.showMessage(R.string.huntarea_edit_poi_invalid_name, this);
				return(true);
				}

			double latitude;
			try
				{
				// Any exception from parsing is reported as an invalid latitude.
				latitude = numberFormat.parse(latitudeText.getText().toString()).doubleValue();
				}
			catch(Exception e)
				{
				UIUtils.showMessage(R.string.huntarea_edit_poi_invalid_latitude, this);
				return(true);
				}

			double longitude;
			try
				{
				longitude = numberFormat.parse(longitudeText.getText().toString()).doubleValue();
				}
			catch(Exception e)
				{
				UIUtils.showMessage(R.string.huntarea_edit_poi_invalid_longitude, this);
				return(true);
				}

			if(this.parentGroupId == null)
				{
				UIUtils.showMessage(R.string.huntarea_edit_poi_invalid_huntarea, this);
				return(true);
				}

			int length = noteEditText.getText().length();
			if(length > 255)
				{
				return(true);
				}

			boolean isNew;
			HuntAreaPoI poi = (HuntAreaPoI)HuntMapTransferState.instance().getNewPoI();
			// Custom types store the color as RGB hex with alpha dropped, so the default argb(255,
			// 100, 150, 150) becomes #649696, along with the picked letter; other types clear both
			// fields. A color value of 0 stops the save without a message.
			if(this.poiType instanceof CustomPoIType) {
				if(this.customColor == 0) {
					return(true);
				}
				String hex = String.format("#%06X", 0xFFFFFF & customColor);
				poi.setCustomColor(hex);
				poi.setCustomType(customTypeLabels.get(customTypePicker.getValue()));
			}
			else {
				poi.setCustomColor(null);
				poi.setCustomType(null);
			}

			poi.setPoIType(this.poiType);
			poi.setName(nameText.getText().toString());
			// The cast selects the Location(String provider) constructor over the copy
			// constructor; no provider name is recorded.
			Location location = new Location((String)null);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			poi.setLocation(location);
            poi.setParentId(this.parentGroupId);
            poi.setPoIType(this.poiType);
			poi.setNote(noteEditText.getText().toString());

			updateNoteCounter();

			// Decided before saving, while a new POI still has no entity id; onPoISaved uses it to
			// log a create or an update.
			isNew = poi.getEntityId() == null;

			startProgressDialog(null, getResources().getString(R.string.generic_saving));

			final Boolean created = isNew;

			// Allowed to start in the background with high network priority; success goes to
			// onPoISaved with the captured created flag.
			poi.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (entity, saved) -> onPoISaved(created, entity, saved), this::onPoISaveFailed);
			}
		return(true);
		}

	/**
	 * The selector is null when onCreate closed early for lack of a POI, hence the check before
	 * cleanup.
	 */
	@Override
	public void onDestroy()
		{
		if(imageSelector != null)
			{
			imageSelector.cleanup();
			}

		super.onDestroy();

		HLog.d("HuntAreaPoIDetailsActivity", "onDestroy");
		}

	@Override
	public void onStart()
		{
		super.onStart();

		HLog.d("HuntAreaPoIDetailsActivity", "onStart");
		}

	@Override
	public void onStop()
		{
		super.onStop();

		HLog.d("HuntAreaPoIDetailsActivity", "onStop");
		}

	@Override
	public void onResume()
		{
		super.onResume();

		HLog.d("HuntAreaPoIDetailsActivity", "onResume");
		}

	/**
	 * Failure of the first step: nothing else in the chain runs and the activity stays open.
	 */
	public final void onPoISaveFailed(HCEntity targetEntity, Error error)
	    {
        Timber.e(error.toString());
		dismissProgressDialog();

		UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
	    }

	/**
	 * Shows a spinner while the stored image downloads, with completion arriving in
	 * doOnExecutionFinished; without an image the add-picture icon is shown instead.
	 */
	public final void loadPoIImage(HuntMapTransferState mapTransferState)
		{
		if(mapTransferState.getNewPoI().getImage() != null)
			{
			addPictureIcon.setVisibility(View.GONE);
			imageProgressBar.setVisibility(View.VISIBLE);
			imageLoadHandler = new HCObject.LoadFileDataRequestHandler(WeHuntApplication.getContext(), mapTransferState.getNewPoI(), "image", this);
			imageLoadHandler.asyncExecute();
			}
		else
			{
			addPictureIcon.setVisibility(View.VISIBLE);
			imageProgressBar.setVisibility(View.GONE);
			}
		}

	/**
	 * Chooses the load from the type of the stored POI, not this.poiType, so a type picked later
	 * only changes visibility. Camera configs load only for POIs that already exist; feeder
	 * configs go through loadFeedconConfig, which handles new POIs itself.
	 */
	public final void loadTypeSpecificConfig()
		{
		HuntMapTransferState mapTransferState = HuntMapTransferState.instance();

		if(mapTransferState.getNewPoI() == null)
			{
			return;
			}

		HuntAreaPoI poi = (HuntAreaPoI)mapTransferState.getNewPoI();

		if(poi.getPoIType() instanceof CamPoIType)
			{
			if(poi.getEntityId() != null)
				{
				loadGamecamConfig(poi);
				}
			}
		else if(poi.getPoIType() instanceof BaitPoIType || poi.getPoIType() instanceof FoodPlacePoIType)
			{
			loadFeedconConfig(poi);
			}
		}

	/**
	 * A new POI cannot have a stored config yet, so only the device list is fetched. Otherwise
	 * configs whose poiId equals the POI id are queried, and the callback receives a fresh list to
	 * collect them.
	 */
	public final void loadFeedconConfig(HuntAreaPoI poi) {
		if (poi.getEntityId() == null) {
			loadFeedconDevices();
			return;
		}
        startProgressDialog(null, getString(R.string.generic_loading), null);
		HCQuery<FeedconConfig> query = new HCQuery<>("objects", "FeedconConfig");
		query.wherePropertyEqualToValue("poiId", poi.getEntityId());
		ArrayList<FeedconConfig> feedconConfigs = new ArrayList<>();
		query.executeWithOptions(FeedconConfig.class,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(query1, results, loadMoreResults) -> onFeedconConfigLoaded(feedconConfigs,query1, results, loadMoreResults),
				(query1, error) -> onFeedconConfigLoadFailed(poi, query1, error));
	}

    public final void loadGamecamConfig(HuntAreaPoI poi) {
        startProgressDialog(null, getString(R.string.generic_loading), null);

        HCQuery<GamecamConfig> query = new HCQuery<>("objects", "GamecamConfig");
        query.wherePropertyEqualToValue("poiId", poi.getEntityId());
		ArrayList<GamecamConfig> gamecamConfigs = new ArrayList<>();
		query.executeWithOptions(GamecamConfig.class,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(query1, results, loadMoreResults) -> onGamecamConfigLoaded(gamecamConfigs, poi, query1, results, loadMoreResults),
				(query1, error) -> onGamecamConfigLoadFailed(query1, error));
    }

	/**
	 * Queries the setting stored with this POI as channel and created by the signed-in user, so
	 * each user keeps a separate notification choice.
	 */
	public final void loadNotificationConfig(HuntAreaPoI poi) {
		startProgressDialog(null, getString(R.string.generic_loading), null);

		HCQuery<NotificationConfig> query = new HCQuery<>("objects", "NotificationConfig");
		query.wherePropertyEqualToValue("channelId", poi.getEntityId());
		query.wherePropertyEqualToValue("createdBy", SecurityManager.defaultSecurityManager().getUser().getEntityId());
		ArrayList<NotificationConfig> notificationConfigs = new ArrayList<>();
		query.executeWithOptions(NotificationConfig.class,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(query1, results, loadMoreResults) -> onNotificationConfigLoaded(notificationConfigs, query1, results, loadMoreResults),
				(query1, error) -> onNotificationConfigLoadFailed(poi, query1, error));
	}

	/**
	 * With no stored setting a new config is kept, so the save chain later creates one for this
	 * user.
	 */
	public final void onNotificationConfigLoaded(ArrayList<NotificationConfig> notificationConfigs, HCQuery query, List results, HCQuery.LoadMoreResults loadMoreResults) {
        dismissProgressDialog();
        if(results != null && results.size() > 0)
            {
			notificationConfigs.addAll(results);
			notificationConfig = notificationConfigs.get(0);
			updateVisibility();
            }
		else {
			notificationConfig = new NotificationConfig();
		}

	}

    public final void onNotificationConfigLoadFailed(HuntAreaPoI poi, HCQuery query, Error error)
        {
        dismissProgressDialog();
        loadNotificationConfig(poi);
        }



	/**
	 * Name and coordinate edits return text under the value key, with null shown as empty text.
	 * Type and hunt area picks are read from the shared SelectObjectState rather than from the
	 * intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if(requestCode == REQUEST_EDIT_NAME)
			{
			if(resultCode == RESULT_OK)
				{
				String value = data.getStringExtra("value");
				nameText.setText(value != null ? value : "");
				}
			}
		else if(requestCode == REQUEST_EDIT_LATITUDE)
			{
			if(resultCode == RESULT_OK)
				{
				String value = data.getStringExtra("value");
				latitudeText.setText(value != null ? value : "");
				}
			}
		else if(requestCode == REQUEST_EDIT_LONGITUDE)
			{
			if(resultCode == RESULT_OK)
				{
				String value = data.getStringExtra("value");
				longitudeText.setText(value != null ? value : "");
				}
			}
		else if(requestCode == REQUEST_SELECT_TYPE)
			{
			if(resultCode == RESULT_OK)
				{
				this.poiType = (PoIType)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
				typeIconView.setImageDrawable(this.poiType.getDrawable(this));
				typeNameText.setText(this.poiType.getName(this));
				getSupportActionBar().setTitle(this.poiType.getName(this));
				// A new type can change which sections apply.
				updateVisibility();
				}
			}
		else if(requestCode == REQUEST_SELECT_HUNT_AREA)
			{
			if(resultCode == RESULT_OK)
				{
				HuntAreaGroup huntAreaGroup = (HuntAreaGroup)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
				this.parentGroupId = huntAreaGroup.getEntityId();
				huntAreaNameText.setText(huntAreaGroup.getName(this));
				}
			}
		else if(requestCode == REQUEST_FEEDCON_AUTHENTICATION)
			{
			// Runs for any result code, so the device list is refreshed even after a cancelled
			// sign-in.
			loadFeedconDevices();
			}
		else if(requestCode == REQUEST_SELECT_FEEDCON_DEVICE) {
            // Picking a device creates a config if none exists and undoes a pending disconnect;
            // nothing is stored until the save chain runs.
            if(resultCode == RESULT_OK) {
            FeedconDevice device = (FeedconDevice)SelectObjectActivity.SelectObjectState.instance().getSelectedObject();
            feedconImeiText.setText(device.getImei());
            if(feedconConfig == null){
                feedconConfig = new FeedconConfig();
            }
            feedconConfig.setIMEI(device.getImei());
            feedconDisconnected = false;
            }
			}
		else
			{
			// Any request code not matched above is handled by the image selector.
			imageSelector.handleImageSelectionResult(requestCode, resultCode, data);
			}
		}

	/**
	 * Called when the selector sets or clears the picture. A new picture is taken from the image
	 * view, scaled to fit 1024 by 1024, compressed as JPEG at quality 85 and uploaded, and the
	 * POI's image is replaced only once the upload returns a file. Clearing sets the POI's image
	 * to null at once.
	 */
	@Override
	public void imageHasChanged()
		{
		final HuntMapTransferState mapTransferState = HuntMapTransferState.instance();

		if(imageSelector.getImage() != null)
			{
			Bitmap bitmap = ((BitmapDrawable)poiPicture.getDrawable()).getBitmap();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			Bitmap scaledBitmap = ImageUtils.scaleToFit(bitmap, 1024, 1024);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
			byte[] data = byteArrayOutputStream.toByteArray();
			NetworkRequestHandler uploadFileRequest = new HCFile.UploadFileRequestHandler(new NSData(data), "image", new NetworkRequestHandler.NetworkRequestHandlerDelegate() {

				@Override
				public void doOnProgressUpdate(NetworkRequestHandler progressUpdateHandler, Float... progress)
					{
					}

				@Override
				public void doOnExecutionFinished(NetworkRequestHandler finishedHandler, Error error)
					{
					if(error != null)
						{
						return;
						}
					else
						{
						try
							{
							// The finished handler is the upload request built above, so the cast
							// yields the uploaded file.
							HCFile file = ((HCFile.UploadFileRequestHandler)finishedHandler).getFile();
							mapTransferState.getNewPoI().setImage(file);
							imageProgressBarOf(HuntAreaPoIDetailsActivity.this).setVisibility(View.GONE);
							}
						catch(Exception e)
							{
							e.printStackTrace();
							}
						}
					}
			});

			addPictureIcon.setVisibility(View.GONE);
			imageProgressBar.setVisibility(View.VISIBLE);
			uploadFileRequest.asyncExecute();
			}
		else
			{
			addPictureIcon.setVisibility(View.VISIBLE);
			mapTransferState.getNewPoI().setImage(null);
			}
		}

	/**
	 * Completion of the stored-image download started in loadPoIImage. Picasso draws the file into
	 * the picture view, fitted and center-cropped, and on success the resulting bitmap is handed
	 * to the selector so it treats it as the current image.
	 */
	@Override
	public void doOnExecutionFinished(NetworkRequestHandler finishedHandler, Error error)
		{
		if(error != null)
			{
			return;
			}
		else
			{
			imageProgressBar.setVisibility(View.GONE);
			File imageFile = imageLoadHandler.getImageFile();
			if(imageFile != null)
				{
					Picasso.get().load(imageFile)
							.fit()
							.centerCrop()
							.into(poiPicture, new Callback() {
														@Override
														public void onSuccess() {
															try {
																imageSelectorOf(HuntAreaPoIDetailsActivity.this).setImage(((BitmapDrawable) poiPicture.getDrawable()).getBitmap());
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onError(Exception e) {
															e.printStackTrace();
														}


							});
				}
			}
		}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler progressUpdateHandler, Float... progress)
		{
		}

	/**
	 * Static accessors let the anonymous callbacks reach this activity's fields through
	 * HuntAreaPoIDetailsActivity.this.
	 */
	public static ImageSelector imageSelectorOf(HuntAreaPoIDetailsActivity huntAreaPoIDetailsActivity)
		{
		return(huntAreaPoIDetailsActivity.imageSelector);
		}

	public static ProgressBar imageProgressBarOf(HuntAreaPoIDetailsActivity huntAreaPoIDetailsActivity)
		{
		return(huntAreaPoIDetailsActivity.imageProgressBar);
		}

	public static ImageView poiPictureOf(HuntAreaPoIDetailsActivity huntAreaPoIDetailsActivity)
		{
		return(huntAreaPoIDetailsActivity.poiPicture);
		}

	public static void setGamecamConfigOf(HuntAreaPoIDetailsActivity gamecamDetailsActivity, GamecamConfig gamecamConfig)
		{
		gamecamDetailsActivity.gamecamConfig = gamecamConfig;
		}

	public static void updateVisibilityFor(HuntAreaPoIDetailsActivity huntAreaPoIDetailsActivity)
		{
        huntAreaPoIDetailsActivity.updateVisibility();
		}

	public static void updateNoteCounterFor(HuntAreaPoIDetailsActivity huntAreaPoIDetailsActivity)
		{
        huntAreaPoIDetailsActivity.updateNoteCounter();
		}

    /**
     * Hides every type section first, then reveals the one matching poiType; with no hunt area
     * nothing is shown. For camera types, editors see the email and options rows, with share and
     * chat only once a config exists, while other users see only the notification row, and only
     * when the config is shared.
     */
    public final void updateVisibility() {
        gamecamSection.setVisibility(View.GONE);
        feedconSection.setVisibility(View.GONE);
        customColorSection.setVisibility(View.GONE);
        if(parentGroupId == null) {
            return;
        }
        if(poiType instanceof CamPoIType) {
            gamecamSection.setVisibility(View.VISIBLE);
            if(isGamecamEditable((HuntAreaPoI)HuntMapTransferState.instance().getNewPoI())) {
                gamecamEmailRow.setVisibility(View.VISIBLE);
                gamecamEmailText.setVisibility(View.VISIBLE);
                notificationRow.setVisibility(View.VISIBLE);

                if(gamecamConfig != null) {
                    configureEmailButton.setVisibility(View.GONE);
                    gamecamChatRow.setVisibility(View.VISIBLE);
                    gamecamShareRow.setVisibility(View.VISIBLE);
                    shareSwitch.setChecked(gamecamConfig.getShare());
                    chatSwitch.setChecked(gamecamConfig.getChat());
                }
                else {
                    configureEmailButton.setVisibility(View.VISIBLE);
                    gamecamChatRow.setVisibility(View.GONE);
                    gamecamShareRow.setVisibility(View.GONE);
                }
                gamecamOptionsSection.setVisibility(View.VISIBLE);
            }
            else {
                gamecamOptionsSection.setVisibility(View.GONE);
                gamecamEmailRow.setVisibility(View.GONE);
                gamecamEmailText.setVisibility(View.GONE);
                if(gamecamConfig != null && gamecamConfig.getShare()) {
                    notificationRow.setVisibility(View.VISIBLE);
                } else {
                    notificationRow.setVisibility(View.GONE);
                }
            }
			// A missing notification config shows as disabled.
			if(notificationConfig != null) {
				notificationSwitch.setChecked(notificationConfig.getEnabled());
			} else {
				notificationSwitch.setChecked(false);
			}
            updateGamecamEmailText();


        }
		else if(poiType instanceof CustomPoIType) {
			customColorSection.setVisibility(View.VISIBLE);
		}
        else if(poiType instanceof FoodPlacePoIType || poiType instanceof BaitPoIType) {
            feedconSection.setVisibility(View.GONE);
            feedconConnectButton.setVisibility(View.GONE);
        }
    }

    // Editable by the hunt area's creator, or when the POI/config belongs to the current user
    public final boolean isFeedconEditable(HuntAreaPoI poi)
        {
		// Worked cases: a missing POI or hunt area fails; otherwise the hunt area's creator
		// passes; with no config, anyone passes when the POI's creator is unset or is themselves;
		// with a config, only that config's creator passes.
		HCGroup huntArea = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(this.parentGroupId);

		if(poi == null || huntArea == null)
		    {
		    return(false);
		    }

		if(!CurrentUserIds.currentUserEntityId().equals(huntArea.getCreatedBy()) && (feedconConfig != null || (poi.getCreatedBy() != null && !AccessChecks.StringUtils.isCurrentUserId(poi.getCreatedBy()))) && !(feedconConfig != null && AccessChecks.StringUtils.isCurrentUserId(feedconConfig.getCreatedBy()))){
			return false;
		}

		return(true);
		}

	// Editable by the hunt area's creator, or when the POI/config belongs to the current user
	public final boolean isGamecamEditable(HuntAreaPoI poi)
		{
		// Same rule as isFeedconEditable, applied to gamecamConfig.
		HCGroup huntArea = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(this.parentGroupId);

		if(poi == null || huntArea == null)
			{
			return(false);
			}

		if(!CurrentUserIds.currentUserEntityId().equals(huntArea.getCreatedBy()) && (gamecamConfig != null || (poi.getCreatedBy() != null && !AccessChecks.StringUtils.isCurrentUserId(poi.getCreatedBy()))) && !(gamecamConfig != null && AccessChecks.StringUtils.isCurrentUserId(gamecamConfig.getCreatedBy()))){
			return false;
		}

		return(true);
		}

	/**
	 * Passes the current name to the text editor; the result comes back as REQUEST_EDIT_NAME.
	 */
	public void selectName(View v)
		{
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("hint", getResources().getString(R.string.huntarea_poi_details_name));
		intent.putExtra("title", getResources().getString(R.string.huntarea_poi_details_name));
		intent.putExtra("value", nameText.getText());
		startActivityForResult(intent, REQUEST_EDIT_NAME);
		}

	/**
	 * Offers only hunt-area-scoped types marked for listing; a type that fails the check or the
	 * cast is skipped. Icons are registered for all types, listed or not.
	 */
	public void selectType(View v)
		{
		Intent intent = new Intent(this, SelectObjectActivity.class);
		intent.putExtra("title", getResources().getString(R.string.huntarea_poi_details_type));
		final SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();
		ArrayList<Object> objects = new ArrayList<>();
		for(PoIType type : PoIType.allPoITypes())
			{
			try
				{
				if(type.getPoIScope() == PoIType.PoIScope.HuntAreaPoIScope && ((HuntAreaPoIType)type).displayInList())
					{
					objects.add(type);
					}
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
			}
		state.setObjects(objects);
		state.setSelectedObject(this.poiType);
		for(PoIType type : PoIType.allPoITypes())
			{
			state.addIconForObject(type, type.getDrawable(this));
			}
		startActivityForResult(intent, REQUEST_SELECT_TYPE);
		}

	public void selectLatitude(View v)
		{
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("hint", getResources().getString(R.string.huntarea_poi_details_latitude));
		intent.putExtra("title", getResources().getString(R.string.huntarea_poi_details_latitude));
		intent.putExtra("value", latitudeText.getText());
		startActivityForResult(intent, REQUEST_EDIT_LATITUDE);
		}

	public void selectLongitude(View v)
		{
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("hint", getResources().getString(R.string.huntarea_poi_details_longitude));
		intent.putExtra("title", getResources().getString(R.string.huntarea_poi_details_longitude));
		intent.putExtra("value", longitudeText.getText());
		startActivityForResult(intent, REQUEST_EDIT_LONGITUDE);
		}

	/**
	 * Lists every hunt area and preselects the current one; the pick returns as
	 * REQUEST_SELECT_HUNT_AREA.
	 */
	public void selectHuntArea(View v)
		{
		Intent intent = new Intent(this, SelectObjectActivity.class);
		intent.putExtra("title", getResources().getString(R.string.huntarea_poi_details_huntarea));
		final SelectObjectActivity.SelectObjectState state = SelectObjectActivity.SelectObjectState.instance();

		ArrayList<Object> objects = new ArrayList<>();
		for(HuntAreaGroup huntArea : HuntDataManager.sharedInstance().getHuntAreaGroups())
			{
			objects.add(huntArea);
			if(this.parentGroupId != null && this.parentGroupId.equals(huntArea.getEntityId()))
				{
				state.setSelectedObject(huntArea);
				}
			}
		state.setObjects(objects);
		startActivityForResult(intent, REQUEST_SELECT_HUNT_AREA);
		}

	/**
	 * Shows the camera's address built from the config's email plus the backend mail domain, and
	 * logs an update event each time it does; with no config, or if building the address throws,
	 * it shows the setup hint instead.
	 */
	public void updateGamecamEmailText() {
		try {
			if (this.gamecamConfig != null) {
				this.gamecamEmailText.setVisibility(View.VISIBLE);
				this.gamecamEmailRow.setVisibility(View.VISIBLE);
				this.gamecamEmailText.setText(this.gamecamConfig.getEmail().concat("@cam.backend.example"));
				EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.GameCamera, CrudAction.Update));
			} else {
				this.gamecamEmailText.setText(R.string.gamecam_setup_email_info);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			this.gamecamEmailText.setText(R.string.gamecam_setup_email_info);
		}
	}

    /**
     * Opens a four-column circle palette from R.array.colors with the current color preselected;
     * the pick arrives in onColorSelected.
     */
    public void selectCustomColor(View v)
        {
        new ColorDialog.Builder(this)
                .setColorShape(ColorShape.CIRCLE)
                .setColorChoices(R.array.colors)
                .setSelectedColor(this.customColor)
                .setNumColumns(4)
                .show();
        }

	/**
	 * Only updates the field and the preview; the color reaches the POI when the user saves.
	 */
	@Override
	public void onColorSelected(int color, String tag) {
		this.customColor = color;
		colorPreviewCard.setBackgroundTintList(ColorStateList.valueOf(color));
	}
	}
