/*
 * Keeps the phone's own position history, newest first, and forwards each accepted position to
 * Firebase for every hunt group that is running. addGpsLocation drops a position equal to the
 * latest one or lying on zero or edge coordinates. For each group it then uses this device's
 * stored active and visibility status to choose the private user path, the public group path, both
 * or neither. The status getters and setters keep that status in WeHuntPreferences and announce
 * changes through the notification center.
 */
package se.jalbemex.wehunt.devices.model;

import android.location.Location;

import com.google.firebase.database.DatabaseReference;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.HashSet;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseGpsLocationObject;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class LocalGPSDevice extends GPSDevice {
	private final ArrayList<GPSLocation> mGpsLocations = new ArrayList<>();
	/**
	 * Ids of groups whose last public position was sent while visible; lets one final position
	 * marked not visible go out after visibility is turned off.
	 */
	private final HashSet<String> mSendFinalPublicPositionGroups = new HashSet<>();

	public void addGpsLocation(GPSLocation gpsLocation) {
		//Check if it is same as last
		try {
			// On an empty list get(0) throws, which is caught, so the first position skips this
			// duplicate check.
			GPSLocation previous = mGpsLocations.get(0);
			if(previous != null) {
				Location loc = previous.getLocation();
				Location newloc = gpsLocation.getLocation();
				if(loc.getLatitude() == newloc.getLatitude() &&
					loc.getLongitude() == newloc.getLongitude())
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Coordinates of exactly 0 on either axis, or at ±90 latitude or ±180 longitude, are
		// rejected; for example latitude 0 or longitude 180.
		if (gpsLocation.getLocation().getLongitude() == 0 || gpsLocation.getLocation().getLatitude() == 0
				|| gpsLocation.getLocation().getLongitude() == -180 || gpsLocation.getLocation().getLongitude() == 180
				|| gpsLocation.getLocation().getLatitude() == -90 || gpsLocation.getLocation().getLatitude() == 90)
		{
			return;
		}

		// Inserted at index 0, so index 0 is the latest position the duplicate check compares
		// against; positions are kept here even when no group receives them.
		mGpsLocations.add(0, gpsLocation);

		// Nothing is sent unless a user is signed in both to the security manager and to Firebase.
		if(SecurityManager.defaultSecurityManager().getUser() != null && FirebaseConnection.sharedInstance().getSignedInUserId() != null) {
			try {
				for(HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyHuntGroups()) {
					// Only groups that are started and not left, paused or finished receive
					// positions.
					if(!huntGroup.hasLeft() && huntGroup.isStarted() && !huntGroup.isPaused() && !huntGroup.isFinished()) {
						HuntActiveStatus activeStatus = getHuntActiveStatusForHuntGroup(huntGroup);
						boolean isActive = false;
						if(activeStatus.equals(HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE)) {
							isActive = true;
						}

						HuntVisibilityStatus visibilityStatus = getHuntVisibilityStatusForHuntGroup(huntGroup);
						boolean isVisible = visibilityStatus.equals(HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE);

						//Send to the private path only if active in the group
						if(isActive) {
							FirebaseGpsLocationObject gpsLocationJson = new FirebaseGpsLocationObject(gpsLocation, isVisible);
							gpsLocationJson.setVendor(getVendor());


							String firebaseGpsLocationsConfiguration = huntGroup.getFirebaseGpsLocationsConfiguration();
							if(firebaseGpsLocationsConfiguration != null) {
								gpsLocationJson.setExistsInSlave(true);
								// Private positions go under the signed-in user's entity id, one
								// list per hunt group; nothing is written when the group has no
								// Firebase configuration.
								String key  = SecurityManager.defaultSecurityManager().getUser().getEntityId();
								String dbpath = "users/" + key + "/private/gpsLocations/" + huntGroup.getEntityId();
								DatabaseReference ref = FirebaseConnection.sharedInstance().getDatabase(firebaseGpsLocationsConfiguration).getReference().child(dbpath).push();
								ref.setValue(gpsLocationJson);
							}
						} else {
							// A device not active in a group is treated as invisible there, so at
							// most the one final public position can still be sent.
							isVisible = false;
						}

						//Only send to public if visible, or once more after becoming invisible
						String groupKey = String.valueOf(huntGroup.getEntityId());
						if(isVisible || mSendFinalPublicPositionGroups.contains(groupKey)) {
							FirebaseGpsLocationObject gpsLocationJson = new FirebaseGpsLocationObject(gpsLocation, isVisible);
							gpsLocationJson.setVendor(getVendor());

							try {
								String firebaseGpsLocationsConfiguration = huntGroup.getFirebaseGpsLocationsConfiguration();
								if(firebaseGpsLocationsConfiguration != null) {
									String dbpath = "groups/" + huntGroup.getEntityId() +  "/gpsLocations";
									DatabaseReference ref = FirebaseConnection.sharedInstance().
											getDatabase(firebaseGpsLocationsConfiguration).
											getReference().child(dbpath).push();
									gpsLocationJson.setExistsInSlave(true);

									ref.setValue(gpsLocationJson);
								}

							} catch (Exception e) {
								gpsLocationJson.setExistsInSlave(null);
								e.printStackTrace();
							}

							// The group stays marked while visible, so the first position after turning
							// invisible is still sent, marked as not visible, and then the mark
							// is removed.
							if(isVisible) {
								mSendFinalPublicPositionGroups.add(groupKey);
							} else {
								mSendFinalPublicPositionGroups.remove(groupKey);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public ArrayList<GPSLocation> getGpsLocations() {
		return new ArrayList<>(mGpsLocations);
	}

	@Override
	public HuntActiveStatus getHuntActiveStatusForHuntGroup(HuntGroup huntGroup) {
		return WeHuntPreferences.instance().getHuntActiveStatus(this, huntGroup);
	}

	@Override
	public HuntVisibilityStatus getHuntVisibilityStatusForHuntGroup(HuntGroup huntGroup) {
		return WeHuntPreferences.instance().getHuntVisibilityStatus(this, huntGroup);
	}

	@Override
	public void setHuntActiveStatus(HuntActiveStatus status, HuntGroup huntGroup) {
		WeHuntPreferences.instance().setHuntActiveStatus(this, huntGroup, status);
		// Posted after the preference is saved, so observers reading the status get the new value.
		NSNotificationCenter.defaultCenter().postNotification("GPSDeviceHuntActiveStatusChanged", this);
	}

	@Override
	public void setHuntVisibilityStatus(HuntVisibilityStatus status, HuntGroup huntGroup) {
		WeHuntPreferences.instance().setHuntVisibilityStatus(this, huntGroup, status);
		NSNotificationCenter.defaultCenter().postNotification("GPSDeviceHuntVisibilityStatusChanged", this);
	}

}
