/*
 * Shows a check-in box on the hunt map. When the hunter is checked out, a hunt is started, and a
 * location fix accurate to under 25 m lies within checkInRadius metres of a check-in-enabled PoI,
 * the box offers that PoI. When the hunter is checked in, it shows the PoI's name and a check-out
 * button. The registered notifications (location, check-in status, active group, saved PoI) all
 * lead to updateCheckInStatusUI, which rebuilds the box and switches the map's my-location layer
 * on or off. toggleCheckIn checks in or out through HunterLocationManager, arms or cancels a
 * motion trigger that checks out automatically, then refreshes the box; setHuntMap must be called
 * before anything is shown.
 */
package se.jalbemex.wehunt.map.components;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.location.CheckInInfo;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.map.IHuntMap;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class CheckInOutView extends RelativeLayout implements View.OnClickListener
{
	/**
	 * Largest distance, in metres as returned by Location.distanceTo, between the hunter and a PoI
	 * for that PoI to be offered.
	 */
	public static final int checkInRadius = 25;

	public final RelativeLayout nearbyPoIContainer;
	public final LinearLayout checkInButton;
	public final RelativeLayout checkedInContainer;
	public final LinearLayout checkOutButton;
	public TextView checkedInNameView;
	public TextView nearbyPoIName;
	public PoI nearestPoI;
	/**
	 * Wall-clock milliseconds at which nearestPoI last changed to a different PoI; 0 means there
	 * is no candidate, or the timer was reset after an automatic check-in.
	 */
	public long nearestPoISince = 0;
	/**
	 * Check-in seen on the previous update; it is compared with the current one to tell whether
	 * the check-in changed and hunters must be redrawn.
	 */
	public CheckInInfo lastCheckInInfo;

	/**
	 * Held weakly, so this view does not keep the map alive; once the map is collected, get()
	 * returns null.
	 */
	public WeakReference<IHuntMap> huntMap;
	public Runnable runnable;
	public Handler handler;
	/**
	 * Set through setVisible; the my-location layer is switched on only while this is true, though
	 * it may be switched off at any time.
	 */
	public boolean visible = false;
	/**
	 * Significant-motion listener armed on check-in; while it is non-null, check-out cancels it.
	 */
	public TriggerEventListener triggerListener;

	/**
	 * Inflates the layout into this view, sends both buttons' clicks to onClick, hides both boxes
	 * until the first update, and subscribes to the notifications until cleanUp is called.
	 */
	public CheckInOutView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.map_checkinoutbox, this, true);

		nearbyPoIContainer = (RelativeLayout)findViewById(R.id.checkinAtCacheBox);
		checkInButton = (LinearLayout)findViewById(R.id.checkinButton);
		checkedInContainer = (RelativeLayout)findViewById(R.id.checkedInBox);
		checkOutButton = (LinearLayout)findViewById(R.id.checkoutButton);
		checkedInNameView = (TextView)findViewById(R.id.group_name_textview);
		nearbyPoIName = (TextView)findViewById(R.id.pointofinterest_name_textview);

		checkInButton.setOnClickListener(this);
		checkOutButton.setOnClickListener(this);

		nearbyPoIContainer.setVisibility(GONE);
		checkedInContainer.setVisibility(GONE);

		// Each selector names its handler by a string and its parameter types, so a handler's name
		// and signature must match these exactly.
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handleCheckInStatusChangedNotification", new Class[]{NSNotification.class}), 
				"HunterLocationManagerHunterCheckInStatusChanged", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}), 
				"HCEntitySaved", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), 
				"PoIManagerPoIAdded", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), 
				"PoIManagerPoIRemoved", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), 
				"PoIManagerPoIUpdated", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handlePoIsChangedNotification", new Class[]{NSNotification.class}), 
				"PoIManagerPoILoadFinished", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handleHunterLocationChangedNotification", new Class[]{NSNotification.class}), 
				"HunterLocationManagerHunterLocationChanged", 
				null);
		NSNotificationCenter.defaultCenter().addObserver(
				this, 
				new NSSelector("handleActiveGroupChangedNotification", new Class[]{NSNotification.class}), 
				"HuntDataManagerActiveGroupChanged", 
				null);
	}
	
	/**
	 * Removes this view from every notification it subscribed to; call it before the view is
	 * discarded.
	 */
	public void cleanUp()
	{
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	public void handleActiveGroupChangedNotification(NSNotification notification)
	{
		updateCheckInStatusUI();
	}

	public void handleHunterLocationChangedNotification(NSNotification notification)
	{
		updateCheckInStatusUI();
	}

	public void handleCheckInStatusChangedNotification(NSNotification notification)
	{
		updateCheckInStatusUI();
	}

	/**
	 * Only PoI saves matter here, because a changed PoI can change what the box offers or shows.
	 */
	public void handleEntitySavedNotification(NSNotification notification)
	{
		if (notification.object() instanceof PoI) {
			updateCheckInStatusUI();
		}
	}

	public void handlePoIsChangedNotification(NSNotification notification)
	{
	}

	/**
	 * Steps run in a fixed order: hide everything unless a map exists in its default marker state;
	 * note whether the check-in changed; show the checked-in box or clear the last check-in; when
	 * checked out, search for the nearest eligible PoI and maybe check in automatically; finally
	 * redraw hunters if the check-in changed.
	 */
	public void updateCheckInStatusUI()
	{		
		if (huntMap == null || huntMap.get() == null || huntMap.get().getMapMarkerState() != IHuntMap.MapMarkerState.MARKER_STATE_DEFAULT) {
			nearbyPoIContainer.setVisibility(GONE);
    		checkedInContainer.setVisibility(GONE);
    		nearestPoI = null;
	    	return;
		}
		
		CheckInInfo info = HunterLocationManager.instance().getCheckInInfo();
		boolean shouldEnableLocation = false;
		boolean enableMyLocation = false;
		
		// A change means a check-in appears, disappears, or moves to a PoI with a different id;
		// for example, last null and current at PoI "a" gives true.
		if ((info == null && lastCheckInInfo != null) || (info != null && lastCheckInInfo == null) || (info != null && lastCheckInInfo != null && info.getPoIId().equals(lastCheckInInfo.getPoIId()) == false)) {
			shouldEnableLocation = true;
		}
		
		if (info != null) {
			nearbyPoIContainer.setVisibility(GONE);
			checkedInContainer.setVisibility(VISIBLE);
			nearestPoI = null;
			lastCheckInInfo = info;
	    	
			getResources().getString(R.string.checked_in);
			checkedInNameView.setText(lastCheckInInfo.getPoIName());

	    	// Turn off location updates, it will be enabled again when check out is pressed
			if (huntMap != null && huntMap.get() != null && huntMap.get().getMap() != null) {
				huntMap.get().getMap().setMyLocationEnabled(false);
			}
		} else {
			checkedInContainer.setVisibility(GONE);
	    	// Location is turned back on only if it is off and the view is visible.
	    	if (huntMap != null && huntMap.get() != null && huntMap.get().getMap() != null && huntMap.get().getMap().isMyLocationEnabled() == false && visible) {
	    		huntMap.get().getMap().setMyLocationEnabled(true);
	    	}
	    	// Clearing this sends control into the checked-out search below.
	    	lastCheckInInfo = null;
		}

		if (lastCheckInInfo == null) {
			// We are checked out
			HuntGroup hunt = getActiveHuntGroup();
			
			if (hunt == null || hunt.isStarted() == false) {
				// No hunt is started, so hide the check in at PoI button
				nearbyPoIContainer.setVisibility(GONE);
		    	nearestPoI = null;
		    	return;
			}
			
			Location myLocation = null;
			
			// The map's own fix is used only while its location layer is on.
			if (huntMap.get().getMap() != null && huntMap.get().getMap().isMyLocationEnabled()) {
				myLocation = huntMap.get().getMap().getMyLocation();
			}

			Location userLocation = HunterLocationManager.instance().getUserLocation();

			// The newer fix wins, and the manager's user location also wins ties; for example, a
			// map fix at time 1000 and a user fix at 1000 gives the user fix.
			if (myLocation == null || (userLocation != null && myLocation.getTime() <= userLocation.getTime())) {
				myLocation = userLocation;
			}

			// A fix without accuracy, or with accuracy of 25 m or worse, is skipped and location
			// stays on so a better fix can arrive.
			if (myLocation != null && myLocation.hasAccuracy() && myLocation.getAccuracy() < 25) {
				// Calculate distances
				
				PoI closestPoI = null;
				
				if (getActiveHuntGroup() != null && huntMap != null && huntMap.get() != null) {
					// PoIs come from the manager for the active group's hunt-area group id.
					PoIManager poiManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(getActiveHuntGroup().getHuntAreaGroupId());
					
		    		double shortestDistance = Double.MAX_VALUE;

			    	if (poiManager != null && poiManager.getPoIs() != null) {
						for (PoI p : poiManager.getPoIs()) {
							Location genericLocation = p.getLocation();

							if (genericLocation != null) {
								if (p.getPoIType() != null) {
									if (p.getPoIType().checkInEnabled() == true) {
										float currentDistance = genericLocation.distanceTo(myLocation);
										// Keeps the closest PoI inside the radius; with PoIs at
										// 30, 20 and 10 m, the 10 m one wins and the 30 m one
										// never qualifies, while equal distances keep the PoI met
										// first.
										if (currentDistance <= checkInRadius && currentDistance < shortestDistance) {
											shortestDistance = currentDistance;
											closestPoI = p;
										}
									}
								}
							}
						}
			    	}
		    	}

		    	if (closestPoI == null) {
		    		nearbyPoIContainer.setVisibility(GONE);
		        	nearestPoI = null;
		        	nearestPoISince = 0;
		    		// With no candidate, location stays on so the search continues on later fixes.
		    		enableMyLocation = true;
		    	} else {
        			nearbyPoIContainer.setVisibility(VISIBLE);
        			// Reference comparison: the timer restarts only when a different PoI object
        			// becomes nearest, so repeated updates near the same PoI keep counting.
        			if (nearestPoI != closestPoI) {
        				nearestPoISince = System.currentTimeMillis();
        			}
    	    		nearestPoI = closestPoI;
    	    		String name = closestPoI.getName();

		    		nearbyPoIName.setText(name);

        			// In energy-saving mode, staying near the same PoI for 3*60*1000 = 180000 ms
        			// (three minutes) checks in by clicking the button, which runs onClick,
        			// checkin and toggleCheckIn.
        			if (WeHuntPreferences.instance().isEnergySaving() && nearestPoISince > 0 && System.currentTimeMillis() - nearestPoISince >= 3*60*1000) {
        				// Check in
        				checkInButton.performClick();
        				nearestPoISince = 0;
        				
        				// Show notification
        				info = HunterLocationManager.instance().getCheckInInfo();

        				if (info != null && info.getPoIName() != null) {
        					NotificationCompat.Builder mBuilder =
        							new NotificationCompat.Builder(WeHuntApplication.getContext())
        							.setSmallIcon(R.drawable.wehunt_logo)
        							.setContentTitle(getResources().getString(R.string.app_name))
        							.setContentText(getResources().getString(R.string.checked_in_at, info.getPoIName()));

        					NotificationManager mNotificationManager =
        							(NotificationManager) WeHuntApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        					// The id is fixed at 0, so each automatic check-in replaces the
        					// previous notification.
        					mNotificationManager.notify(0, mBuilder.build());
        				}
        			} else {
        				// Still waiting out the three minutes, or not in energy-saving mode, so
        				// location stays on.
        				enableMyLocation = true;
        			}
		    	}
			} else {
				enableMyLocation = true;
			}

			// Switching off is always allowed, but switching on needs the view visible; after an
			// automatic check-in, enableMyLocation is still false, so location goes off here.
			if (huntMap != null && huntMap.get() != null && huntMap.get().getMap() != null && (enableMyLocation == false || visible)) {
		    	huntMap.get().getMap().setMyLocationEnabled(enableMyLocation);
			}
		}
		
		// Hunters are redrawn only when the check-in changed, not on every location update.
		if (shouldEnableLocation) {
	    	huntMap.get().updateHuntersOnMap();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Compares ids so each button's click leads to its own action.
		if (view.getId() == checkInButton.getId()) {
			checkin();
		} else if (view.getId() == checkOutButton.getId()) {
			checkout();
		}
	}

	public void checkin() 
	{
		// Checks in at the PoI found by the last update, then clears it so it is not reused.
		toggleCheckIn(true, nearestPoI);
    	nearestPoI = null;
	}

	/**
	 * When checked in, asks for confirmation and checks out only through the positive button; with
	 * no check-in, or if building the dialog throws, it checks out at once.
	 */
	public void checkout()
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			CheckInInfo info = HunterLocationManager.instance().getCheckInInfo();
			if (info != null) {
				builder.setTitle(getResources().getString(R.string.check_out_from_where, info.getPoIName()));
				builder.setMessage(getResources().getString(R.string.pref_promt_confirm_checkout, info.getPoIName()))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.check_out_from_where, info.getPoIName()), this::confirmCheckOut)
				.setNegativeButton(R.string.cancel, CheckInOutView::cancelDialog);

				AlertDialog alert = builder.create();

				try {
					alert.show();
				} catch (WindowManager.BadTokenException ex) {
					// Ignored if the window token is no longer valid
				}
			} else {
				toggleCheckIn(false, null);
			}
		} catch (Exception e) {
			toggleCheckIn(false, null);
		}
	}

	public static void cancelDialog(DialogInterface dialog, int id)
	{
        dialog.cancel();
	}
	
	/**
	 * Static entry used by the motion trigger, so an automatic check-out takes the same path as a
	 * button press.
	 */
	public static void setCheckInState(CheckInOutView checkInOutView, boolean state, PoI poi)
	{
		checkInOutView.toggleCheckIn(state, poi);
	}

	public final void confirmCheckOut(DialogInterface dialog, int id)
	{
        toggleCheckIn(false, null);
	}
	
	/**
	 * Check-in records the PoI and arms a significant-motion trigger; check-out records the
	 * check-out and cancels any armed trigger. Sensor errors are printed and do not stop either.
	 * Location then goes off on check-in, or back on after check-out if visible, and the box is
	 * refreshed.
	 */
	public final void toggleCheckIn(boolean state, PoI poi) 
	{
		if (state) {
           	HunterLocationManager.instance().checkInAtPoI(poi);
           	
       		try {
	           	SensorManager sensorMgr = (android.hardware.SensorManager) WeHuntApplication.getContext().getSystemService(android.content.Context.SENSOR_SERVICE);
	        	Sensor mSignificantMotionSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
	        	triggerListener = new TriggerEventListener() {
					@Override
					public void onTrigger(TriggerEvent event) {
						// User moved, so check out
						setCheckInState(CheckInOutView.this, false, null);
					}
				};

				// A trigger sensor fires once and then disarms itself, and the listener then
				// checks the hunter out.
				sensorMgr.requestTriggerSensor(triggerListener, mSignificantMotionSensor);
           	} catch (Exception e) {
           		e.printStackTrace();
           	}
		} else { 
			HunterLocationManager.instance().checkOut();

       		try {
       			// Skipped when no trigger is armed, for example on a second check-out.
       			if (triggerListener != null) {
       				SensorManager sensorMgr = (android.hardware.SensorManager) WeHuntApplication.getContext().getSystemService(android.content.Context.SENSOR_SERVICE);
       				Sensor mSignificantMotionSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
       				sensorMgr.cancelTriggerSensor(triggerListener, mSignificantMotionSensor);
       				triggerListener = null;
       			}
           	} catch (Exception e) {
           		e.printStackTrace();
           	}
		}

		// Check-in always switches location off, while check-out switches it on only when the view
		// is visible.
		if (huntMap != null && huntMap.get() != null && huntMap.get().getMap() != null && (state == true || visible == true)) {
			huntMap.get().getMap().setMyLocationEnabled(state == false);
		}
		
		updateCheckInStatusUI();
	}

	private HuntGroup getActiveHuntGroup()
	{
		// Returns null when there is no active group or it is not a HuntGroup.
		if (HuntDataManager.sharedInstance().getActiveGroup() != null && HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup) {
			return (HuntGroup)HuntDataManager.sharedInstance().getActiveGroup();
		} else {
			return null;
		}
	}

	public void setHuntMap(IHuntMap huntMap_)
	{
		// Stores the map weakly; updates hide the box until this has been called.
		huntMap = new WeakReference<IHuntMap>(huntMap_);
	}

	public void setVisible(boolean visible_)
	{
		visible = visible_;
	}

}
