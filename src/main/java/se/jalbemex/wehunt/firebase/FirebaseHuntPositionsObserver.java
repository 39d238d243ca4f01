/*
 * Subscribes to Firebase Realtime Database child events for one hunt group: hunter locations, the
 * group's GPS locations, and the signed-in user's private GPS locations. Which of these
 * subscriptions exist depends on the current subscription's features. Notifications about sign-in,
 * preferences and subscription state all call refreshObservers, which tears down every listener
 * and rebuilds the set. Each incoming snapshot passes through processSnapshot, which drops
 * positions arriving too soon after the last one per device and forwards the rest to
 * FirebasePositionsManager. The shared cancelled flag, set by cancelObservers and cleared by
 * setupObservers, stops both refreshes and delayed retries from subscribing again.
 */
package se.jalbemex.wehunt.firebase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import firebasehelpers.ChannelSubscription;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.FirebasePositionsManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

/**
 *
 * Handles firebase listeners and position data.
 * FirebaseHuntPositionsObserver keeps track of wehunt group members positions and user device positions and update
 * FirebasePositionsManager when positions has changed. It also restricts how fast new positions are processed.
 *
 */
public class FirebaseHuntPositionsObserver
{
	/**
	 * These event tags are passed to processSnapshot, where they pick the FirebasePositionsManager
	 * call and decide whether throttling applies.
	 */
	public final static String FIREBASE_GPS_CHANGED = "firebaseGpsChanged";
	public final static String FIREBASE_GPS_ADDED = "firebaseGpsAdded";
	public final static String FIREBASE_HUNTER_CHANGED = "firebaseHunterChanged";
	public final static String FIREBASE_HUNTER_ADDED = "firebaseHunterAdded";
	public final static String FIREBASE_HUNTER_REMOVED = "firebaseHunterRemoved";
	/**
	 * Used with limitToLast on both GPS queries, so only the 5000 records with the newest
	 * timestamps are read.
	 */
	public static final int MAX_POSITIONS_TO_READ = 5000;
	public static final int MIN_MILLISECONDS_BETWEEN_POSITIONS = 3000;
	/**
	 * The product is 172,800,000, which fits in an int. A span of 25 days (2,160,000,000) would
	 * overflow this int arithmetic.
	 */
	public static final int MAX_TRAIL_LENGTH_MILLIS =  1000 * 60 * 60 * 24 * 2; // Limit to 2 days

	private final FirebaseConnection connection;
	private final HuntGroup huntGroup;
	/**
	 * Holds every live subscription, including ones added later by retry timers on other threads.
	 * Iterating the copy-on-write list reads a snapshot, so clearObservers does not fail when a
	 * timer adds an entry at the same time.
	 */
	private final CopyOnWriteArrayList<ChannelSubscription> observers = new CopyOnWriteArrayList<>();
	private Boolean cancelled = false;

	/**
	 * Keyed by deviceId. clearObservers does not reset this map, so throttling carries over across
	 * refreshes.
	 */
	private ConcurrentHashMap<String, Long> lastTimestamps = new ConcurrentHashMap<>(); // Stores the last timestamps we've processed

	public FirebaseHuntPositionsObserver(final FirebaseConnection connection, final HuntGroup huntGroup) {
		super();

		this.connection = connection;
		this.huntGroup = huntGroup;

		// Listen for notifications that may require refreshing the observers.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleFirebaseSignedInChanged", new Class[] { NSNotification.class }), FirebaseConnection.FIREBASE_SIGNED_IN_CHANGED_NOTIFICATION, null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleRefreshObservers", new Class[] { NSNotification.class }), "DeviceTrailLengthPreferenceChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleDevicesLoadedNotification", new Class[] { NSNotification.class }), "DeviceConfigurationsChanged", null);
		// This one only fires when the notification's object is "DefaultTrailLength", not for
		// every change to the hunt map preferences.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePreferenceChanged", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "DefaultTrailLength");
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChangedNotification", new Class[] { NSNotification.class }), "SubscriptionStateChanged", null);

		// Subscribes right away, so a new instance starts listening without any notification
		// arriving first.
		this.refreshObservers();
	}

	public void cancelObservers() {
		// The flag is set before clearing, so retry timers that are already scheduled do not
		// subscribe again.
		this.cancelled = true;
		this.clearObservers();
	}

	private void observeHunterLocations() {
		// Ordered by key with no time window or record limit, unlike the two GPS queries.
		final Query baseQuery = this.connection.getDatabase(this.huntGroup.getFirebaseHunterLocationsConfiguration()).getReference().child("groups/" + this.huntGroup.getEntityId() + "/hunterLocations").orderByKey();

		final ChildEventListener listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				try {
					processSnapshot(snapshot, FIREBASE_HUNTER_ADDED);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				try {
					processSnapshot(snapshot, FIREBASE_HUNTER_CHANGED);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {
				try {
					processSnapshot(snapshot, FIREBASE_HUNTER_REMOVED);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

			}

			@Override
			public void onCancelled(DatabaseError error) {
				// Retries only when the shared connection allows it and observers are not
				// cancelled. The flag is checked when scheduling and again when the timer fires.
				// Each retry adds another query to observers.
				final FirebaseConnection connection = FirebaseConnection.sharedInstance();
				final Boolean retry = connection.shouldRetry();

				if (retry && !cancelled)
				{
					// Try again in 5 seconds if we should retry.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (!cancelled) observeHunterLocations();
							// Cancelling the Timer after its single task lets its background
							// thread end.
							timer.cancel();
						}
					}, 5000);
				}
			}
		};

		// The wrapper keeps the query and listener together, so clearObservers can later detach
		// the listener through removeListener.
		final ChannelSubscription query = new ChannelSubscription(baseQuery);
		query.addListener(listener);
		this.observers.add(query);
	}

	private void refreshObservers() {
		try
		{
			// When observing is cancelled or no user is signed in, all listeners are removed and
			// none are re-added.
			if (cancelled || this.huntGroup == null || this.connection == null || this.connection.getSignedInUserId() == null) {
				this.clearObservers();
				return;
			}

			SubscriptionManager.instance().getCurrentSubscription(subscription -> {
				// Clearing first inside the callback keeps repeated refreshes from stacking
				// duplicate listeners on the same paths.
				clearObservers();

				if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.huntersRealTimePositions))
				{
					this.observeHunterLocations();
				}

				// Any one of the four features enables both GPS queries. huntersRealTimePositions
				// alone is therefore enough to start all three subscriptions.
				if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.huntersRealTimePositions) || SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminRealTimePositions) || SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.wehuntGPSRealTimePositions) || SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.thirdPartyGPSRealTimePositions))
				{
					this.observeGroupGpsLocations();
					this.observeUserGpsLocations();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each public handler simply rebuilds all subscriptions through refreshObservers.
	 */
	public void handleFirebaseSignedInChanged(NSNotification notification) {
		this.refreshObservers();
	}

	public void handleRefreshObservers(NSNotification notification) {
		this.refreshObservers();
	}

	public void handleSubscriptionStateChangedNotification(NSNotification notification) {
		this.refreshObservers();
	}

	public void handleDevicesLoadedNotification(NSNotification notification) { }

	public void handlePreferenceChanged(NSNotification notification) {
		this.refreshObservers();
	}

	// Observes the signed-in user's own GPS device locations for this group.
	private void observeUserGpsLocations() {
		// Returns without subscribing when no hunt group or security-manager user is available.
		if (this.huntGroup == null || SecurityManager.defaultSecurityManager().getUser() == null)
			return;

		// Reads at most 5000 records from the last two days, counted from when this query was
		// built. Later events are still delivered against that fixed start time.
		final Query query = this.connection.getDatabase(this.huntGroup.getFirebaseGpsLocationsConfiguration()).getReference().child("users/" + SecurityManager.defaultSecurityManager().getUser().getEntityId() + "/private/gpsLocations/" + this.huntGroup.getEntityId()).orderByChild("timestamp").startAt(System.currentTimeMillis() - MAX_TRAIL_LENGTH_MILLIS).limitToLast(MAX_POSITIONS_TO_READ);

		final ChildEventListener listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				try {
					processSnapshot(snapshot, FIREBASE_GPS_ADDED);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				try {
					processSnapshot(snapshot, FIREBASE_GPS_CHANGED);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Removals here are not forwarded, so the positions of a deleted record stay in
			// FirebasePositionsManager.
			@Override
			public void onChildRemoved(DataSnapshot snapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

			}

			@Override
			public void onCancelled(DatabaseError error) {
				final FirebaseConnection connection = FirebaseConnection.sharedInstance();
				final Boolean retry = connection.shouldRetry();

				if (retry && !cancelled)
				{
					// Try again in 5 seconds if we should retry.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (!cancelled) observeUserGpsLocations();
							timer.cancel();
						}
					}, 5000);
				}
			}
		};

		ChannelSubscription observer = new ChannelSubscription(query);
		observer.addListener(listener);
		this.observers.add(observer);
	}

	// In groups, the positions are all stored in one collection, that's why we need to check all positions and ignore the ones that belong to us.
	private void observeGroupGpsLocations() {
		if (this.huntGroup == null)
			return;

		// Uses the same two-day window and 5000-record limit as the user query, but on the
		// group-wide path.
		final Query query = this.connection.getDatabase(this.huntGroup.getFirebaseGpsLocationsConfiguration()).getReference().child("groups/" + this.huntGroup.getEntityId() + "/gpsLocations").orderByChild("timestamp").startAt(System.currentTimeMillis() - MAX_TRAIL_LENGTH_MILLIS).limitToLast(MAX_POSITIONS_TO_READ);

		final ChildEventListener listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				try {
					final Map<String, Object> user = (Map<String, Object>)snapshot.getValue();
					if (user != null) {
						// A record with no owner field is treated as someone else's and processed.
						// Only records whose owner equals the current user's entity id are
						// skipped.
						if (user.get("owner") == null || !((String) user.get("owner")).equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
							processSnapshot(snapshot, FIREBASE_GPS_ADDED);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
				try {
					final Map<String, Object> user = (Map<String, Object>)snapshot.getValue();
					if (user != null) {
						if (user.get("owner") == null || !((String) user.get("owner")).equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
							processSnapshot(snapshot, FIREBASE_GPS_CHANGED);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

			}

			@Override
			public void onCancelled(DatabaseError error) {
				final FirebaseConnection connection = FirebaseConnection.sharedInstance();
				final Boolean retry = connection.shouldRetry();

				if (retry && !cancelled)
				{
					// Try again in 5 seconds if we should retry.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (!cancelled) observeGroupGpsLocations();
							timer.cancel();
						}
					}, 5000);
				}
			}
		};

		ChannelSubscription observer = new ChannelSubscription(query);
		observer.addListener(listener);
		this.observers.add(observer);
	}

	// Reads the trail length preference and returns the largest trail length, based on the following rules:
	// It's at least 10 minutes
	// It's the default trail length (from preferences)
	// It's the largest trail length for any single device
	private long getTrailLengthMillis() {
		long max = 1000 * 60 * 10;

		try {
			max = Math.max(max, WeHuntPreferences.instance().getDefaultTrailLengthPreference());

			final ArrayList<GPSDevice> devices = (ArrayList<GPSDevice>) DevicesManager.instance().getDevices();

			if (devices != null) {
				for (GPSDevice device : devices) {
					max = Math.max(max, DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId()));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return max;
	}

	// Do the actual position processing
	// Contains logic to ignore some incoming positions.
	private void processSnapshot(DataSnapshot snapshot, String event) {
		try {
			// The snapshot value must be a map. A failed cast, or a null timestamp reaching the
			// comparison, throws and is sent to Crashlytics instead of propagating.
			final Map<String, Object> user = (Map<String, Object>) snapshot.getValue();

			if (user != null) {
				// deviceId is read from the record itself, not from the snapshot key.
				final String deviceId = (String)user.get("deviceId");
				final Long timestamp = (Long)user.get("timestamp");
				final Boolean visible = (Boolean)user.get("visible");

				// Skips a position less than 3000 ms after the last processed one for the same
				// device. With last 10,000, new 12,500 is skipped (10,000 > 9,500) and new 13,000
				// is kept. Check-ins, positions with visible false and removal events always
				// pass.
				if (!FIREBASE_HUNTER_REMOVED.equals(event) && !user.containsKey("checkInLatitude") && this.lastTimestamps.containsKey(deviceId) && this.lastTimestamps.get(deviceId) > timestamp - MIN_MILLISECONDS_BETWEEN_POSITIONS && !Boolean.FALSE.equals(visible))
					return;

				// Stored for every event that gets past the throttle, including check-ins and
				// removals, so the next position of that device is measured from it.
				this.lastTimestamps.put(deviceId, timestamp);

				// Hunter added and changed events become user positions, and GPS events become
				// device positions. A hunter removal drops all user positions stored for that
				// deviceId.
				switch (event) {
					case FIREBASE_GPS_ADDED:
					case FIREBASE_GPS_CHANGED:
						FirebasePositionsManager.getInstance().addDevicePosition(deviceId, user);
						break;
					case FIREBASE_HUNTER_CHANGED:
					case FIREBASE_HUNTER_ADDED:
						FirebasePositionsManager.getInstance().addUserPosition(deviceId, user);
						break;
					case FIREBASE_HUNTER_REMOVED:
						FirebasePositionsManager.getInstance().removeUserPositions(deviceId);
						break;
				}
			}
		}
		catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void clearObservers() {
		// Removing each listener before clearing means no detached query keeps delivering into
		// processSnapshot.
		if (this.observers == null)
			return;

		for (ChannelSubscription query : this.observers) {
			query.removeListener();
		}


		this.observers.clear();
	}

	public void setupObservers() {
		// Reverses cancelObservers: the flag is reset before refreshing so that refreshObservers
		// does not bail out.
		this.cancelled = false;
		this.refreshObservers();
	}
}
