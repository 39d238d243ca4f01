/*
 * Tracks the hunter's position and check-in state and publishes it to Firebase for the hunt groups
 * the user is in. Notifications about sign-in, hunt groups, app lifecycle, devices and
 * preferences, plus property changes on each tracked HuntGroup, lead to updateLocationMode. That
 * method lets the current LocationMode object (idle, hunting or checked in) start or stop location
 * updates and replace itself. Starting launches HunterLocationService and a two-minute timer,
 * while stopping is put off for seven seconds so a quick restart can cancel it. Fixes arrive
 * through locationChanged, which grades GPS quality and calls updateFirebaseLocation; that method
 * throttles and then writes a location object under each ongoing group. A trail-recording flag
 * lives in shared preferences, and recorded trails are deleted through Realm.
 */
package se.jalbemex.wehunt.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.briririx.connect.datalayer.users.User;

import io.realm.Realm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.MapTrailDetailsActivity;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseUserLocationObject;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.map.components.RadarMapObjectsProvider;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.realm.RecordedTrailRO;
import se.jalbemex.wehunt.utils.BatteryOptimizationDisabler;

import timber.log.Timber;

/**
 * Process-wide singleton obtained through instance(). It registers itself as a
 * PropertyChangeListener on each tracked HuntGroup, so started, paused and finished changes reach
 * propertyChange.
 */
public class HunterLocationManager implements PropertyChangeListener {
  /**
   * Posted with this manager as object after each accepted fix and after each check-in or
   * check-out; listeners then read getUserLocation or getMostRecentHunterLocation.
   */
  public static final String HUNTER_LOCATION_CHANGED_NOTIFICATION = "HunterLocationManagerHunterLocationChanged";

  /**
   * Posted on each run of startLocationUpdates, including the second call that
   * restartLocationUpdates makes 7 000 ms later.
   */
  public static final String START_LOCATION_UPDATES = "HunterLocationManagerStartLocationUpdates";

  /**
   * Posted only from the delayed runnable in stopLocationUpdates, and only when no restart cleared
   * stopPending in the meantime.
   */
  public static final String STOP_LOCATION_UPDATES = "HunterLocationManagerStopLocationUpdates";

  public static final String CHECK_IN_STATUS_CHANGED_NOTIFICATION = "HunterLocationManagerHunterCheckInStatusChanged";

  /**
   * Posted when gpsStatusOk flips in locationChanged and when gpsActive changes on start or
   * deferred stop.
   */
  public static final String GPS_STATUS_CHANGED_NOTIFICATION = "HunterLocationManagerGPSStatusChanged";

  /**
   * Gap of 10 000 ms: a throttled call to updateFirebaseLocation(false) that comes sooner after
   * the last write returns early.
   */
  public static final long MIN_TIME_BETWEEN_FB_POSITION_UPDATES_MILLIS_REALTIME = 10000;

  /**
   * Used only in the foreground energy-saving check. Example: 30 s after a write, with 40 m moved,
   * the write is skipped; with 60 m moved, it goes through.
   */
  public static final long MIN_TIME_BETWEEN_FB_POSITION_UPDATES_MILLIS_ENERGYSAVING = 1000 * 60;

  public static final float MAX_LOCATION_UPDATE_DISTANCE_METERS = 50;

  /**
   * Largest accuracy radius in metres that still counts as a good fix in locationChanged; an
   * accuracy of 0, or none at all, counts as bad.
   */
  public static final float MAX_OK_GPS_ACCURACY = 100;

  /**
   * Period of the Timer made in startLocationUpdates, 120 000 ms; the first run fires at once
   * because the initial delay is 0.
   */
  public static final long LOCATION_TIMER_PERIOD_MILLIS = 1000 * 60 * 2;

  /**
   * Strategy for the current mode. apply receives freshly computed inputs and may start or stop
   * updates and replace manager.locationMode. The three implementations hold no state and are
   * shared singletons.
   */
  private interface LocationMode {
    void apply(HunterLocationManager manager, boolean ongoingHuntExists, CheckInInfo checkInInfo, boolean hasPublishUserPosition);
  }

  private static HunterLocationManager instance;

  /**
   * True once HunterLocationService was started without error; it is cleared only when a complete
   * deferred stop actually runs.
   */
  private boolean serviceStarted;

  /**
   * Non-null while checked in at a PoI. Its location replaces the GPS fix in getUserLocation and
   * in the lastFirebaseLocation bookkeeping.
   */
  private CheckInInfo checkInInfo;

  /**
   * Quality of the latest fix, kept apart from whether updates are running; isGpsStatusOK combines
   * it with gpsActive.
   */
  private boolean gpsStatusOk = false;

  /**
   * Taken from the Boolean object of AppPausedStatus notifications and read only by the
   * energy-saving throttle.
   */
  private Boolean appInForeground = false;

  /**
   * Set when a deferred stop is scheduled. While it is set, startLocationUpdates does nothing, and
   * clearing it before the 7 s delay ends cancels the stop.
   */
  private boolean stopPending = false;

  private boolean gpsActive;

  /**
   * Wall-clock time of the last write attempt. Sign-out resets it to 0 so the next throttled
   * update is not held back.
   */
  private long lastFirebaseUpdateMillis;

  private Location lastFirebaseLocation;

  /**
   * Bound to the looper of the thread that constructed the manager; PeriodicUpdateTask uses it to
   * move timer ticks off the Timer thread.
   */
  private final Handler mainHandler = new Handler();

  private Timer locationTimer;

  private TimerTask locationTimerTask;

  private Location lastLocation;

  private LocationMode locationMode = IdleState.INSTANCE;

  /**
   * Groups that were neither finished nor left at the last reload. Each entry has this manager
   * registered for started, finished and paused.
   */
  private final ArrayList<HuntGroup> huntGroups = new ArrayList<>();

  /**
   * One calculator per tracked group, rebuilt together with huntGroups in reloadHuntGroups.
   */
  private final ArrayList<HuntAreaGroupDistanceCalculator> huntAreaGroupCalculators = new ArrayList<>();

  // Not hunting and not checked in
  static final class IdleState implements LocationMode {
    static final IdleState INSTANCE = new IdleState();

    public IdleState() {}

    @Override
    public void apply(HunterLocationManager manager, boolean ongoingHuntExists, CheckInInfo checkInInfo, boolean hasPublishUserPosition) {
      // A check-in takes priority and only switches the mode, leaving location updates as they
      // are. Otherwise a started, unpaused hunt with publishing enabled restarts updates and
      // enters HuntingState; with neither, the mode stays idle.
      if (checkInInfo != null) {
        manager.locationMode = CheckedInState.INSTANCE;
      } else {
        if (ongoingHuntExists && hasPublishUserPosition) {
          manager.restartLocationUpdates();
          manager.locationMode = HuntingState.INSTANCE;
        }
      }
    }
  }

  // Ongoing hunt with the user's position being published
  static final class HuntingState implements LocationMode {
    static final HuntingState INSTANCE = new HuntingState();

    public HuntingState() {}

    @Override
    public void apply(HunterLocationManager manager, boolean ongoingHuntExists, CheckInInfo checkInInfo, boolean hasPublishUserPosition) {
      // Leaving hunting stops updates. The service is stopped completely only when no started,
      // unfinished hunt remains, so a merely paused hunt keeps it running.
      if (checkInInfo != null) {
        manager.stopLocationUpdates(!manager.ongoingOrPausedHuntExists());
        manager.locationMode = CheckedInState.INSTANCE;
      } else {
        // A pause also ends up here, because ongoingHuntExists does not count paused groups.
        if (!ongoingHuntExists || !hasPublishUserPosition) {
          manager.stopLocationUpdates(!manager.ongoingOrPausedHuntExists());
          manager.locationMode = IdleState.INSTANCE;
        }
      }
    }
  }

  // The user is checked in at a PoI
  static final class CheckedInState implements LocationMode {
    static final CheckedInState INSTANCE = new CheckedInState();

    public CheckedInState() {}

    @Override
    public void apply(HunterLocationManager manager, boolean ongoingHuntExists, CheckInInfo checkInInfo, boolean hasPublishUserPosition) {
      // On check-out, chooses between hunting and idle the same way IdleState does.
      if (checkInInfo == null) {
        if (ongoingHuntExists && hasPublishUserPosition) {
          manager.restartLocationUpdates();
          manager.locationMode = HuntingState.INSTANCE;
        } else {
          manager.locationMode = IdleState.INSTANCE;
        }
      }
      // Runs on every apply, even right after a mode switch. Example: checking out after the last
      // hunt finished gives IdleState followed by a complete stop.
      if (!manager.ongoingOrPausedHuntExists()) {
        manager.stopLocationUpdates(true);
      }
    }
  }

  public HunterLocationManager() {
    // Observers are bound by selector name, so each handler must stay public, keep its exact name
    // and take a single NSNotification. AppPausedStatus is observed twice: once to reload groups
    // and once to record the foreground state.
    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignInStatusChangedNotification", new Class[]{NSNotification.class}), "SecurityManagerSignedInStatusChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsStateChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupsChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsStateChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntAreaGroupsChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsStateChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntsStateChangedNotification", new Class[]{NSNotification.class}), "AppPausedStatus", null);


    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}), "EntitySaveSuccessfully", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleDevicesChangedNotification", new Class[]{NSNotification.class}), "DevicesChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleDeviceConfigurationsChangedNotification", new Class[]{NSNotification.class}), "DeviceConfigurationsChanged", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePreferencesChangedNotification", new Class[]{NSNotification.class}), "HuntMapPreferencesPreferenceChanged", "PublishUserPosition");

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppStartedNotification", new Class[]{NSNotification.class}), "AppLifeCycleManager_appStarted", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppStoppedNotification", new Class[]{NSNotification.class}), "AppLifeCycleManager_appStopped", null);

    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppPausedStatusNotification", new Class[]{NSNotification.class}), "AppPausedStatus", null);

    // A user may already be signed in before the manager exists, so the signed-in path runs here
    // directly.
    if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
      onSignedInUserAvailable();
    }

    reloadHuntGroups();

    updateLocationMode();
  }

  /**
   * Creates the singleton lazily under the class lock; construction registers the observers and
   * may start location updates.
   */
  public static synchronized HunterLocationManager instance() {
    if (instance == null) {
      instance = new HunterLocationManager();
    }
    return instance;
  }

  private void updateLocationMode() {
    // Reads ongoing-hunt state, check-in and the publish preference at call time and hands them to
    // the current mode, which may replace locationMode as a side effect.
    locationMode.apply(this, ongoingHuntExists(), checkInInfo, WeHuntPreferences.instance().isPublishUserPosition());
  }

  public void handleAppPausedStatusNotification(NSNotification notification) {
    // Notifications whose object is not a Boolean are ignored, so the last known value stays.
    if (notification.object() != null && notification.object() instanceof Boolean) {
      this.appInForeground = (Boolean) notification.object();
    }
  }

  public void handleHuntsStateChangedNotification(NSNotification notification) {
    reloadHuntGroups();
  }

  private void setLocationModeInternal(LocationMode locationMode) {
    this.locationMode = locationMode;
  }

  public void handleAppStartedNotification(NSNotification notification) {
    updateLocationMode();

    // If the mode is still idle while an eligible hunt exists, it moves to hunting here. Otherwise
    // updates restart only when a trail is being recorded, which resumes recording without
    // changing the mode.
    if (locationMode == IdleState.INSTANCE && ongoingHuntExists() && WeHuntPreferences.instance().isPublishUserPosition()) {
      restartLocationUpdates();
      this.locationMode = HuntingState.INSTANCE;
    } else {
      if (trailIsRecording()) {
        restartLocationUpdates();
      }
    }
  }

  public void handleAppStoppedNotification(NSNotification notification) {
    updateLocationMode();
  }

  private void startLocationUpdates() {
    // A scheduled stop blocks starting; callers that must override it go through
    // restartLocationUpdates, which clears the flag first.
    if (stopPending) {
      return;
    }
    // The timer is created once per start/stop cycle. stopLocationUpdates cancels it and sets it
    // to null, and a cancelled java.util.Timer cannot take new tasks.
    if (locationTimer == null) {
      locationTimer = new Timer();
      locationTimerTask = new PeriodicUpdateTask();
      locationTimer.scheduleAtFixedRate(locationTimerTask, 0, LOCATION_TIMER_PERIOD_MILLIS);
    }
    if (!serviceStarted) {
      Context context = WeHuntApplication.getContext();

      // Battery optimisation is disabled each time the service is about to be started.
      BatteryOptimizationDisabler.create().disableOptimizations(context);

      // Android 8 and later need startForegroundService here. serviceStarted is set only when the
      // call succeeds, so a later start tries again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          context.startForegroundService(new Intent(context, HunterLocationService.class));
          serviceStarted = true;
        } catch (Exception e) {
          Timber.e(e, "Could not start the location service");
        }
      } else {
        context.startService(new Intent(context, HunterLocationService.class));
        serviceStarted = true;
      }
      stopPending = false;
    }
    // gpsActive is set between the two posts, so GPS status listeners already see the active
    // state.
    NSNotificationCenter.defaultCenter().postNotification(START_LOCATION_UPDATES, this);
    gpsActive = true;
    NSNotificationCenter.defaultCenter().postNotification(GPS_STATUS_CHANGED_NOTIFICATION, this);
  }

  // Stopping is delayed so that a restart within the delay cancels it
  private void stopLocationUpdates(boolean completely) {
    // The timer stops at once, while the service and the STOP notification wait for the delayed
    // runnable.
    if (locationTimer != null) {
      locationTimer.cancel();
      locationTimer = null;
    }
    stopPending = true;
    // If restartLocationUpdates clears stopPending within the 7 000 ms, this runnable finds it
    // false and does nothing.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (stopPending) {
          stopPending = false;
          NSNotificationCenter.defaultCenter().postNotification(STOP_LOCATION_UPDATES, this);
          gpsActive = false;
          // With completely false, only the updates stop and the service keeps running.
          if (serviceStarted && completely) {
            Context context = WeHuntApplication.getContext();
            context.stopService(new Intent(context, HunterLocationService.class));
            serviceStarted = false;
          }
          NSNotificationCenter.defaultCenter().postNotification(GPS_STATUS_CHANGED_NOTIFICATION, this);
        }
      }
    }, 7000);
    // Runs right away, before the deferred stop. ignoreStatus bypasses the throttle, but the call
    // still returns unless an unpaused hunt is ongoing.
    updateFirebaseLocation(true);
  }

  private void restartLocationUpdates() {
    // Clears any pending stop, then starts at once.
    this.stopPending = false;
    startLocationUpdates();
    // The second call matches the 7 000 ms stop delay. It does nothing if a newer stop is pending
    // by then; otherwise it posts START_LOCATION_UPDATES again and retries the service start if
    // the first attempt failed.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        startLocationUpdates();
      }
    }, 7000);
  }

  public void handleDeviceConfigurationsChangedNotification(NSNotification notification) {
    updateLocationMode();
  }

  public void handleDevicesChangedNotification(NSNotification notification) {
    updateLocationMode();
  }

  public void handleEntitySavedNotification(NSNotification notification) {
    // Matters only when the saved entity is the checked-in PoI and its name has changed. The
    // cached name is updated and the position republished; other saves are ignored.
    if (checkInInfo != null && notification.object() instanceof PoI) {
      PoI poI = (PoI) notification.object();
      if (checkInInfo.getPoIId().equals(poI.getEntityId()) && !checkInInfo.getPoIName().equals(poI.getName())) {
        checkInInfo.setPoIName(poI.getName());
        updateFirebaseLocation(true);
      }
    }
  }

  public void handlePreferencesChangedNotification(NSNotification notification) {
    // Registered only for the PublishUserPosition key. The forced write happens before the mode
    // reacts to the new value.
    updateFirebaseLocation(true);
    updateLocationMode();
  }

  private void reloadHuntGroups() {
    // Listeners are removed before the list is cleared, so groups that get dropped stop calling
    // propertyChange.
    removeAllHuntGroupObservers();
    huntGroups.clear();
    huntAreaGroupCalculators.clear();

    for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyHuntGroups()) {
      // Finished or left groups are not tracked, so they never count as ongoing and receive no
      // writes.
      if (!huntGroup.isFinished() && !huntGroup.hasLeft()) {
        huntGroups.add(huntGroup);
        huntGroup.addPropertyChangeListener("started", this);
        huntGroup.addPropertyChangeListener("finished", this);
        huntGroup.addPropertyChangeListener("paused", this);
        HuntAreaGroupDistanceCalculator calculator = new HuntAreaGroupDistanceCalculator(huntGroup.getHuntAreaGroupId());
        huntAreaGroupCalculators.add(calculator);
      }
    }

    updateLocationMode();
  }

  /**
   * Returns the first tracked group of this hunt area group that is started and not finished,
   * paused ones included; returns null when none matches or the id is null.
   */
  private HuntGroup findGroupByHuntArea(String huntAreaId) {
    for (int i = 0; i < huntGroups.size(); i++) {
      HuntGroup group = huntGroups.get(i);
      if (group.getHuntAreaGroupId() != null &&
          group.getHuntAreaGroupId().equals(huntAreaId) &&
          group.isStarted() &&
          !group.isFinished()) {
        return group;
      }
    }

    return null;
  }

  private void onSignedInUserAvailable() {
    // Returns early while the security manager has no user object.
    // handleUserPositionFormLoadChangedNotification runs the same path.
    if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser() == null) {
      return;
    }

    updateFirebaseLocation(true);
    updateLocationMode();
    NSNotificationCenter.defaultCenter().postNotification(CHECK_IN_STATUS_CHANGED_NOTIFICATION, this);
  }

  public void handleSignInStatusChangedNotification(NSNotification notification) {
    if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
      onSignedInUserAvailable();
    } else {
      NSNotificationCenter.defaultCenter().removeObserver(this, "FormListFormsLoadFailed", null);
      NSNotificationCenter.defaultCenter().removeObserver(this, "FormListFormsLoadedNotification", null);
      // On sign-out, updates stop completely after the 7 s delay and the cached state is reset, so
      // the next user starts idle with no check-in or old fix.
      stopLocationUpdates(true);

      locationMode = IdleState.INSTANCE;
      lastFirebaseUpdateMillis = 0;
      lastLocation = null;
      checkInInfo = null;
    }
  }

  public void handleUserPositionFormLoadChangedNotification(NSNotification notification) {
    onSignedInUserAvailable();
  }

  /**
   * Detaches this manager from the three properties on every tracked group; the list itself is
   * left unchanged.
   */
  public void removeAllHuntGroupObservers() {
    for (int i = 0; i < huntGroups.size(); i++) {
      HuntGroup huntGroup = huntGroups.get(i);
      huntGroup.removePropertyChangeListenerForProperty("started", this);
      huntGroup.removePropertyChangeListenerForProperty("paused", this);
      huntGroup.removePropertyChangeListenerForProperty("finished", this);
    }
  }

  /**
   * True when any tracked group is started, not paused and not finished.
   */
  public boolean ongoingHuntExists() {
    if (huntGroups != null) {
      for (int i = 0; i < huntGroups.size(); i++) {
        if (huntGroups.get(i).isStarted() && !huntGroups.get(i).isPaused() && !huntGroups.get(i).isFinished()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Like ongoingHuntExists, but paused groups count too; used to decide whether a stop also shuts
   * the service down.
   */
  public boolean ongoingOrPausedHuntExists() {
    if (huntGroups != null) {
      for (int i = 0; i < huntGroups.size(); i++) {
        if (huntGroups.get(i).isStarted() && !huntGroups.get(i).isFinished()) {
          return true;
        }
      }
    }

    return false;
  }

  // The PoI's location when checked in, otherwise the hunter's current location
  public Location getUserLocation() {
    if (checkInInfo != null) {
      return checkInInfo.getLocation();
    }

    return lastLocation;
  }

  public void checkInAtPoI(PoI poI) {
    // A null PoI is ignored, and checking in again at the same PoI id does nothing. A different
    // PoI replaces the current check-in, with longitude passed before latitude.
    if (poI != null) {
      if (checkInInfo == null || !checkInInfo.getPoIId().equals(poI.getEntityId())) {
        checkInInfo = new CheckInInfo(poI.getEntityId(), poI.getName(), poI.getLocation().getLongitude(), poI.getLocation().getLatitude());
        notifyCheckInChanged();
      }
    }
  }

  public void checkOut() {
    if (checkInInfo != null) {
      checkInInfo = null;
      notifyCheckInChanged();
    }
  }

  private void notifyCheckInChanged() {
    // The write runs before the mode update. On check-out, locationMode is still CheckedInState at
    // that point, so the last FirebaseUserLocationObject argument is false.
    updateFirebaseLocation(true);
    updateLocationMode();
    NSNotificationCenter.defaultCenter().postNotification(CHECK_IN_STATUS_CHANGED_NOTIFICATION, this);
    NSNotificationCenter.defaultCenter().postNotification(HUNTER_LOCATION_CHANGED_NOTIFICATION, this);
  }

  public CheckInInfo getCheckInInfo() {
    return this.checkInInfo;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // A finished group is dropped by the reload and any check-in is cleared; started or paused
    // changes only re-evaluate the mode.
    if (evt.getPropertyName().equals("finished")) {
      reloadHuntGroups();

      checkOut();
    } else if (evt.getPropertyName().equals("started") || evt.getPropertyName().equals("paused")) {
      updateLocationMode();
    }
  }

  public synchronized void locationChanged(Location newLocation) {

    long locationTime = newLocation.getTime();
    // Compares the fixes' own timestamps; a fix with a time equal to the stored one is accepted.
    if (lastLocation != null && lastLocation.getTime() > locationTime) {
      // Ignore readings older than the current one
      return;
    }

    // Measured against the device clock, so a fix stamped in the future has a negative age and
    // counts as fresh.
    long locationAgeMillis = System.currentTimeMillis() - locationTime;
    // Becomes good only for a fix at most 60 000 ms old with accuracy above 0 and at most 100 m.
    // It becomes bad on an older fix, accuracy above 100, none, or 0. Example: 30 m at 5 s old
    // sets it good, and a later 150 m fix sets it bad; only a change posts a notification.
    if (!this.gpsStatusOk && locationAgeMillis <= 1000 * 60 &&
        newLocation.hasAccuracy() && newLocation.getAccuracy() <= MAX_OK_GPS_ACCURACY && newLocation.getAccuracy() > 0) {
      this.gpsStatusOk = true;
      NSNotificationCenter.defaultCenter().postNotification(GPS_STATUS_CHANGED_NOTIFICATION, this);
    } else if (this.gpsStatusOk && (locationAgeMillis > 1000 * 60 || newLocation.getAccuracy() > MAX_OK_GPS_ACCURACY ||
        !newLocation.hasAccuracy() || newLocation.getAccuracy() == 0)) {
      this.gpsStatusOk = false;
      NSNotificationCenter.defaultCenter().postNotification(GPS_STATUS_CHANGED_NOTIFICATION, this);
    }

    // Poor fixes are stored too, but only a good one triggers a throttled write.
    lastLocation = newLocation;

    if (gpsStatusOk) {
      updateFirebaseLocation(false);
    }

    NSNotificationCenter.defaultCenter().postNotification(HUNTER_LOCATION_CHANGED_NOTIFICATION, this);
  }

  // Publishes the hunter's location to every ongoing hunt group, throttled unless ignoreStatus is set
  private void updateFirebaseLocation(boolean ignoreStatus) {

    // Nothing is written without a started, unpaused, unfinished hunt. Throttled calls also need
    // HuntingState, while forced calls run in any mode.
    if (!ongoingHuntExists() || (!ignoreStatus && locationMode != HuntingState.INSTANCE)) {
      return;
    }

    long now = System.currentTimeMillis();
    // A check-in alone is enough to continue without any GPS fix.
    if (getMostRecentHunterLocation() == null && checkInInfo == null) {
      return;
    }

    if (!ignoreStatus) {
      long timeSinceLastUpdate = now - lastFirebaseUpdateMillis;
      if (timeSinceLastUpdate < MIN_TIME_BETWEEN_FB_POSITION_UPDATES_MILLIS_REALTIME) {
        return;
      }
    }

    // Skips a write within 2 min of the last one if the hunter moved under 5 m. In the foreground
    // with energy saving on, it also skips within 60 s if the move was under 50 m. Example: after
    // 90 s, 3 m is skipped; after 130 s, it is written.
    if (!ignoreStatus &&
        lastFirebaseLocation != null &&
        (now - lastFirebaseUpdateMillis < 1000 * 60 * 2) &&
        (getMostRecentHunterLocation().distanceTo(lastFirebaseLocation) < 5 || (
            appInForeground
                && WeHuntPreferences.instance().isEnergySaving()
                && (now - lastFirebaseUpdateMillis < MIN_TIME_BETWEEN_FB_POSITION_UPDATES_MILLIS_ENERGYSAVING)
                && getMostRecentHunterLocation().distanceTo(lastFirebaseLocation) < MAX_LOCATION_UPDATE_DISTANCE_METERS))) {
      return;
    }

    // Recorded before any write, so a write that fails or a missing Firebase user still counts for
    // throttling.
    lastFirebaseUpdateMillis = now;
    // While checked in, the PoI location is what the next distance check compares against.
    lastFirebaseLocation = checkInInfo != null ? checkInInfo.getLocation() : getMostRecentHunterLocation();

    final String firebaseUserId = FirebaseConnection.sharedInstance().getSignedInUserId();
    if (firebaseUserId != null) {
      try {
        User signedInUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
        // The last argument is true only while hunting without a check-in.
        FirebaseUserLocationObject object = new FirebaseUserLocationObject(signedInUser, getMostRecentHunterLocation(), checkInInfo,
            locationMode == HuntingState.INSTANCE && checkInInfo == null);

        if (huntGroups != null) {
          for (int i = 0; i < huntGroups.size(); i++) {
            HuntGroup huntGroup = huntGroups.get(i);
            if (!huntGroup.hasLeft() && huntGroup.isStarted() && !huntGroup.isPaused() && !huntGroup.isFinished()) {
              try {
                // Each group is written under groups/<group entityId>/hunterLocations/<user
                // entityId> in that group's own database; groups with no configuration are
                // skipped.
                String firebaseConfiguration = huntGroup.getFirebaseHunterLocationsConfiguration();
                if (firebaseConfiguration != null) {
                  final DatabaseReference reference = FirebaseConnection.sharedInstance().getDatabase(firebaseConfiguration)
                      .getReference().child("groups/" + huntGroup.getEntityId() + "/hunterLocations");

                  // The same object is shared by all groups. Its flag is set to TRUE before each
                  // write and to null after a failure, before the next group.
                  object.setExistsInSlave(Boolean.TRUE);
                  reference.child(signedInUser.getEntityId()).setValue(object);
                }
              } catch (Exception e) {
                object.setExistsInSlave(null);
                e.printStackTrace();
              }
            }
          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public Location getMostRecentHunterLocation() {
    return this.lastLocation;
  }

  /**
   * A good last fix is reported only while updates are active.
   */
  public boolean isGpsStatusOK() {
    return this.gpsStatusOk && gpsActive;
  }

  public boolean isGpsActive() {
    return gpsActive;
  }

  public void saveRecordedTrail() {
    // Does nothing without a visible activity. Otherwise it opens trail details with an empty
    // transfer-state map and asks the radar to redraw.
    Context currentActivity = WeHuntApplication.getContext().getCurrentVisibleActivity();
    if (currentActivity != null) {
      Intent intent = new Intent(currentActivity, MapTrailDetailsActivity.class);
      HuntMapTransferState.instance().setContextValues(new HashMap<>());
      currentActivity.startActivity(intent);
      NSNotificationCenter.defaultCenter().postNotification(RadarMapObjectsProvider.REDRAW_RADAR, null);
    }
  }

  public void deleteRecordedTrail() {
    // Deletes every RecordedTrailRO in one transaction. The Realm is closed by try-with-resources,
    // and errors are printed, not rethrown.
    try (Realm realm = Realm.getDefaultInstance()) {
      realm.executeTransaction(realm1 -> deleteAllRecordedTrails(realm1));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setTrailIsRecording(boolean trailIsRecording) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean("trailIsRecording", trailIsRecording);
    // commit writes synchronously, so trailIsRecording returns the new value at once.
    editor.commit();
    if (trailIsRecording) {
      restartLocationUpdates();
    } else {
      // Turning recording off stops updates only when no unpaused hunt still needs them, and stops
      // them completely only if no started hunt remains.
      if (!ongoingHuntExists()) {
        stopLocationUpdates(!ongoingOrPausedHuntExists());
      }
    }
  }

  /**
   * Stored in default shared preferences, so it survives app restarts;
   * handleAppStartedNotification reads it to resume updates.
   */
  public boolean trailIsRecording() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());
    return sharedPreferences.getBoolean("trailIsRecording", false);
  }

  public static void deleteAllRecordedTrails(Realm transaction) {
    // Must run inside a Realm transaction; the redraw is posted from within the transaction,
    // before it commits.
    transaction.where(RecordedTrailRO.class).findAll().deleteAllFromRealm();
    NSNotificationCenter.defaultCenter().postNotification(RadarMapObjectsProvider.REDRAW_RADAR, null);
  }

  /**
   * Runs on the Timer thread every two minutes and posts a throttled update to mainHandler.
   * updateFirebaseLocation therefore runs on that handler's thread, and the throttle decides
   * whether anything is written.
   */
  class PeriodicUpdateTask extends TimerTask {

    @Override
    public void run() {
      mainHandler.post(() -> updateFirebaseLocation(false));
    }
  }

}
