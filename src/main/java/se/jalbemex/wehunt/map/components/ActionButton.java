/*
 * A floating action menu for the map screen that opens and closes with a staggered animation and
 * shows actions that depend on the active hunt group and on whether a trail is being recorded. The
 * constructor inflates the layout, wires clicks to onClick and registers for notifications that
 * call updateButtons. Tapping the main button runs toggleMenu(true), which hands the visible items
 * to animateButtons; nearly any other click closes the menu the same way in reverse. The animating
 * flag and the close button's visibility together track menu state. cleanUp must be called to drop
 * the notification observers.
 */
package se.jalbemex.wehunt.map.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.ui.ImageSelector;
import com.briririx.connect.v2.HCGroup;

import java.util.ArrayList;
import java.util.Collections;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivity;
import se.jalbemex.wehunt.joincode.JoinCodeActivity;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.map.WehuntMapFragment;

public class ActionButton extends RelativeLayout
	implements View.OnClickListener
{
	public ImageSelector.ImageSelectorDelegate imageSelectorDelegate;
	public final LinearLayout closeButton;
	public final LinearLayout reportButton;
	public final LinearLayout trailButton;
	public final LinearLayout stopRecordingButton;
	public final LinearLayout startRecordingButton;
	public final LinearLayout sightingButton;
	public final LinearLayout noteButton;
	public final LinearLayout photoButton;
	public final LinearLayout waypointButton;
	public final LinearLayout poiButton;
	/**
	 * Its image switches to the red drawable when the menu opens and back to the white one when it
	 * closes.
	 */
	public final ImageView mainButton;
	/**
	 * Blinks while a trail is recording; tapping it opens the menu just like the main button.
	 */
	public final ImageView recordingIndicator;
	public final RelativeLayout menuContainer;
    public final LinearLayout addHuntAreaButton;
    public final LinearLayout joinCodeButton;
	/**
	 * With attachToRoot true, inflate returns the root it was given, so this is this view itself;
	 * bringToFront on it raises the whole control above its siblings.
	 */
	public final View rootView;
	public final LinearLayout groupContainer;
	public final ImageView indicatorImage;
	public final RelativeLayout overlayContainer;


	/**
	 * Set through setDelegate; the report, note, photo, sighting, waypoint and point-of-interest
	 * actions do nothing while it is null.
	 */
	public WehuntMapFragment mapFragment;
	/**
	 * onActivityResult forwards results here only when it is non-null.
	 */
	public ImageSelector imageSelector;

	/**
	 * Loaded once and reused each time recording starts or the indicator is shown again.
	 */
	public final Animation recordingAnimation;
	/**
	 * True from the start of toggleMenu until animateButtons has handled its last button; while
	 * set, new toggles and the closing click are ignored.
	 */
	public boolean animating = false;

	public ActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.merge_miscview_actionbutton, this, true);
		groupContainer = findViewById(R.id.groupcontainer);
		mainButton = findViewById(R.id.actionbutton);
		recordingIndicator = findViewById(R.id.recording_indicator);
		closeButton = findViewById(R.id.actionbutton_close_container);
		reportButton = findViewById(R.id.actionbutton_report_container);
		trailButton = findViewById(R.id.actionbutton_trail_container);
		startRecordingButton = findViewById(R.id.actionbutton_start_recording_container);
		stopRecordingButton = findViewById(R.id.actionbutton_stop_recording_container);
		sightingButton = findViewById(R.id.actionbutton_sighting_container);
		noteButton = findViewById(R.id.actionbutton_note_container);
		photoButton = findViewById(R.id.actionbutton_photo_container);
		waypointButton = findViewById(R.id.actionbutton_waypoint_container);
		poiButton = findViewById(R.id.actionbutton_poi_container);
		menuContainer = findViewById(R.id.actionbuttoncontainer);
		addHuntAreaButton = findViewById(R.id.actionbutton_addhuntarea_container);
		joinCodeButton = findViewById(R.id.actionbutton_joincode_container);
		indicatorImage = findViewById(R.id.actionbutton_indicatorimage);
		overlayContainer = findViewById(R.id.actionbutton_overlay_container);

		recordingAnimation = AnimationUtils.loadAnimation(context, R.anim.slow_blink_animation);
		// The menu starts closed: onClick treats a hidden close button as "menu closed".
		overlayContainer.setVisibility(View.GONE);
		recordingIndicator.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		mainButton.setOnClickListener(this);
		recordingIndicator.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		trailButton.setOnClickListener(this);
		sightingButton.setOnClickListener(this);
		waypointButton.setOnClickListener(this);
		noteButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		menuContainer.setOnClickListener(this);
		addHuntAreaButton.setOnClickListener(this);
        joinCodeButton.setOnClickListener(this);
        poiButton.setOnClickListener(this);

		// The selector is resolved by name, so the string must match the public handler below and
		// its single NSNotification parameter.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);

		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleHunterLocationChangedNotification", new Class[]{NSNotification.class}),
				"HunterLocationManagerHunterLocationChanged", null);

		// Sets the initial visibility from the current group and recording state.
		updateButtons();
	}

	private HuntGroup getActiveHuntGroup()
	{
		HuntGroup activeGroup = null;
		if (HuntDataManager.sharedInstance().getActiveGroup() != null && HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
		{
			activeGroup = (HuntGroup)HuntDataManager.sharedInstance().getActiveGroup();
		}
		return activeGroup;
	}

	/**
	 * Only six items take part in the staggered animation, in a fixed order; other items appear
	 * and disappear with the container. For example, when the hunt-area membership check has
	 * hidden report, note and photo, the list is trail, sighting, waypoint, and closing runs
	 * waypoint, sighting, trail.
	 */
	public final void toggleMenu(boolean open)
	{
		// animating is cleared only at the end of animateButtons, so a second toggle during a run
		// is dropped.
		if (animating) return;
		animating = true;

		ArrayList<LinearLayout> visibleButtons = new ArrayList<>();
		if (reportButton.getVisibility() == View.VISIBLE) visibleButtons.add((reportButton));
		if (trailButton.getVisibility() == View.VISIBLE) visibleButtons.add((trailButton));
		if (photoButton.getVisibility() == View.VISIBLE) visibleButtons.add((photoButton));
		if (noteButton.getVisibility() == View.VISIBLE) visibleButtons.add((noteButton));
		if (sightingButton.getVisibility() == View.VISIBLE) visibleButtons.add((sightingButton));
		if (waypointButton.getVisibility() == View.VISIBLE) visibleButtons.add((waypointButton));
		// The slide is attached to the container rather than started, and is chosen by direction.
		Animation menuAnimation = AnimationUtils.loadAnimation(getContext(), open ? R.anim.slide_down_animation : R.anim.slide_up_animation);
		if (menuContainer != null && menuAnimation != null)
		{
			menuContainer.setAnimation(menuAnimation);
		}

		if (open)
		{
			menuContainer.setVisibility(View.VISIBLE);
			// Items are hidden first so each can reappear with its own grow animation in turn.
			for(LinearLayout button : visibleButtons)
			{
				button.setVisibility(View.GONE);
			}
			// Showing the close button marks the menu as open for onClick.
			closeButton.setVisibility(View.VISIBLE);
			animateButtons(visibleButtons, open);
		}
		else
		{
			Collections.reverse(visibleButtons);
			animateButtons(visibleButtons, open);
		}
	}

	public void cleanUp()
	{
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	// Shows or hides the buttons one at a time, 25 ms apart.
	public final void animateButtons(ArrayList<LinearLayout> buttons, boolean open)
	{
		if (buttons.size() > 0)
		{
			// Each call takes the head of the caller's list and schedules the rest 25 ms later, so
			// three buttons finish after about 75 ms and the list ends up empty.
			LinearLayout button = buttons.remove(0);
			button.setVisibility(View.VISIBLE);
			Animation buttonAnimation = AnimationUtils.loadAnimation(getContext(), open ? R.anim.grow_animation : R.anim.shrink_animation);
			button.startAnimation(buttonAnimation);
			new Handler().postDelayed(() -> {
				if (!open)
				{
					// When closing, each button is hidden once its step is over.
					button.setVisibility(View.GONE);
				}
				animateButtons(buttons, open);
				}, 25);
			return;
		}
		// Reached only after the list is used up; the container is hidden only when closing.
		if (!open)
		{
			closeButton.setVisibility(View.GONE);
			menuContainer.setVisibility(View.GONE);
		}
		// Closing left the items GONE; this restores their visibility from the current state so
		// the next open finds them visible again.
		updateButtons();
		animating = false;
	}

	/**
	 * Index 0 (Save) and index 1 (Save as a fixed line) save, index 2 (Delete) deletes, following
	 * the order of the items built in onClick; there is no separate save for a fixed line, so both
	 * save items open the trail's details. If saving or deleting throws, the indicator stays
	 * visible.
	 */
	public final void onTrailDialogChoice(DialogInterface dialog, int which)
	{
		try {
			if (which == 0 || which == 1)
			{
				// Recording is switched off before the trail is saved.
				HunterLocationManager.instance().setTrailIsRecording(false);
				HunterLocationManager.instance().saveRecordedTrail();
				recordingIndicator.setVisibility(View.GONE);
				recordingIndicator.clearAnimation();
			}
			else if (which == 2)
			{
				// Same teardown as the save branch, but the recorded trail is discarded.
				HunterLocationManager.instance().setTrailIsRecording(false);
				HunterLocationManager.instance().deleteRecordedTrail();

				recordingIndicator.setVisibility(View.GONE);
				recordingIndicator.clearAnimation();
			}
		}
		catch (Exception e)
		{
			// Button visibility is not refreshed here; the next updateButtons call, such as the
			// end of a close animation, picks up the new recording state.
			e.printStackTrace();
		}
	}

	public final void updateButtons()
	{
		HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
		// With an active group, the group actions are shown and the add-hunt-area and join-code
		// entries are hidden.
		if (activeGroup != null)
		{
			groupContainer.setVisibility(View.VISIBLE);
			reportButton.setVisibility(View.VISIBLE);
			trailButton.setVisibility(View.VISIBLE);
            addHuntAreaButton.setVisibility(View.GONE);
            joinCodeButton.setVisibility(View.GONE);
            noteButton.setVisibility(View.VISIBLE);
			photoButton.setVisibility(View.VISIBLE);
			sightingButton.setVisibility(View.VISIBLE);
			waypointButton.setVisibility(View.VISIBLE);
			poiButton.setVisibility(View.VISIBLE);

			if (activeGroup instanceof HuntGroup)
			{
				HuntGroup activeHuntGroup = (HuntGroup)activeGroup;
				String huntAreaGroupId = activeHuntGroup.getHuntAreaGroupId();
				HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaGroupId);
				// For a HuntGroup, report, note and photo also need membership in its hunt area
				// group; a failed lookup counts as not a member. Other group types keep every
				// action.
				if (huntAreaGroup == null || !huntAreaGroup.isMember())
				{
					reportButton.setVisibility(View.GONE);
					noteButton.setVisibility(View.GONE);
					photoButton.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			groupContainer.setVisibility(View.GONE);
			addHuntAreaButton.setVisibility(View.VISIBLE);
			joinCodeButton.setVisibility(View.VISIBLE);
		}
		// The recording part runs whether or not a group is active.
		if (HunterLocationManager.instance().trailIsRecording())
		{
			stopRecordingButton.setVisibility(View.VISIBLE);
			startRecordingButton.setVisibility(View.GONE);
			// The blink is started only when the indicator is not already shown, so repeated
			// notifications do not restart it; outside the constructor, the indicator is hidden
			// only in onTrailDialogChoice.
			if (recordingIndicator.getVisibility() != View.VISIBLE)
			{
				recordingIndicator.startAnimation(recordingAnimation);
				recordingIndicator.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			stopRecordingButton.setVisibility(View.GONE);
			startRecordingButton.setVisibility(View.VISIBLE);
		}
	}

	public void handleCheckInStatusChangedNotification(NSNotification notification)
	{
	}

	public void handleEntitySavedNotification(NSNotification notification)
	{
	}

	public void handlePoIsChangedNotification(NSNotification notification)
	{
	}

	/**
	 * Reached through the selector registered in the constructor.
	 */
	public void handleActiveGroupChangedNotification(NSNotification notification)
	{
		updateButtons();
	}

	public void handleHunterLocationChangedNotification(NSNotification notification)
	{
		updateButtons();
	}

	public void actionButtonPressed()
	{

	}

	/**
	 * A view does not receive activity results itself; the host must forward them here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (imageSelector != null)
			imageSelector.handleImageSelectionResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		// When the menu is already open these clicks fall through to the close step at the end, so
		// the same tap toggles.
		if (v.getId() == mainButton.getId() || v.getId() == recordingIndicator.getId() || v.getId() == menuContainer.getId() || v.getId() == groupContainer.getId())
		{
			EventLoggerManager.getInstance().logScreenShown(ScreenEvent.ActionButtonsShown);
			if (!animating && closeButton.getVisibility() == View.GONE)
			{
				mainButton.setImageResource(R.drawable.trailcontentclosewithbutton_red);
				toggleMenu(true);
				rootView.bringToFront();
				return;
			}
		}
		else if (v.getId() == reportButton.getId() || v.getId() == noteButton.getId() || v.getId() == photoButton.getId() || v.getId() == sightingButton.getId() || v.getId() == waypointButton.getId() || v.getId() == poiButton.getId())
		{
			if (mapFragment != null)
			{
				mapFragment.setAnimalReportSwitchState(false);
				mapFragment.addPoIButtonPressed(v.getId());
			}
		}
		else if (v.getId() == addHuntAreaButton.getId())
        {
            // When no activity is visible nothing is launched, but the menu still closes.
            Activity activity = WeHuntApplication.getContext().getCurrentVisibleActivity();
            if (activity != null)
            {
                Intent intent;
                intent = new Intent(activity, EditHuntAreaActivity.class);

                activity.startActivity(intent);
            }

        }
        else if (v.getId() == joinCodeButton.getId())
        {
            Activity activity = WeHuntApplication.getContext().getCurrentVisibleActivity();
            if (activity != null)
            {
                Intent intent;
                intent = new Intent(activity, JoinCodeActivity.class);

                activity.startActivity(intent);
            }

        }
		else if (v.getId() == trailButton.getId())
		{
			AppCompatActivity activity = WeHuntApplication.getContext().getCurrentVisibleActivity();
			if (activity != null)
			{
				// While recording, the trail button offers save, save as a fixed line or delete;
				// otherwise it starts a new recording.
				if (HunterLocationManager.instance().trailIsRecording())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setItems(new String[]{ getResources().getString(R.string.saverecordingpromptsaveoption), getResources().getString(R.string.saverecordingpromptsaveasstaticoption), getResources().getString(R.string.saverecordingpromptdeleteoption) }, (dialog, which) -> onTrailDialogChoice(dialog, which));

					Dialog dialog = builder.create();
					try {
						// show throws BadTokenException when the activity's window is already
						// gone; the click then ends without a dialog instead of crashing.
						dialog.show();
					}
					catch (WindowManager.BadTokenException e)
					{
					}
				}
				else
				{
					HunterLocationManager.instance().setTrailIsRecording(true);
					recordingIndicator.startAnimation(recordingAnimation);
					recordingIndicator.setVisibility(View.VISIBLE);
					// Asks the radar to redraw now that recording has started.
					NSNotificationCenter.defaultCenter().postNotification(RadarMapObjectsProvider.REDRAW_RADAR, null);
				}
			}
			// Refreshes the start/stop items at once, even when no activity was found.
			updateButtons();
		}

		// Every click that did not return above closes the menu unless an animation is running.
		if (!animating)
		{
			mainButton.setImageResource(R.drawable.trailcontentclosewithbutton_white);
			toggleMenu(false);
		}
	}

	/**
	 * Stores the fragment that receives the item actions.
	 */
	public void setDelegate(WehuntMapFragment fragment) {
		mapFragment = fragment;
	}
}
