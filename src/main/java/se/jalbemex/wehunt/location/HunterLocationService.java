package se.jalbemex.wehunt.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.garmin.GarminConnection;
import se.jalbemex.wehunt.intro.IntroActivity;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.texttospeech.WeHuntVoiceOver;

import timber.log.Timber;

/**
 * Foreground service that passes phone (fused provider) and Garmin locations to
 * HunterLocationManager. It is started through onStartCommand or the start/stop notifications, and
 * it holds a partial wake lock while phone updates run.
 */
public class HunterLocationService extends Service {
	public static final String PACKAGE_NAME = "se.jalbemex.wehunt";
	public static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
	public static final String NOTIFICATION_CHANNEL_ID = "notificationChannelOngoingHunt";

	/**
	 * The desired interval for location updates. Inexact. Updates may be more or
	 * less frequent.
	 */
	public static final long MIN_LOCATION_UPDATE_TIME_MILLIS = 5000;

	/**
	 * Minimum location update distance (meters).
	 */
	public static final float MIN_LOCATION_UPDATE_DISTANCE_METERS = 5.0f;

	/**
	 * Every startForeground call uses this id, so each call replaces the one ongoing notification
	 * instead of adding another.
	 */
	public static final int FOREGROUND_NOTIFICATION_ID = 12345678;

	public LocationCallback locationCallback;
	public FusedLocationProviderClient fusedLocationClient;
	public NotificationManager notificationManager;

	public WeHuntVoiceOver voiceOver = null;

	public boolean garminUpdatesActive = false;

	public PowerManager.WakeLock wakeLock = null;

	/**
	 * Check if the app has FOREGROUND_SERVICE_LOCATION permission
	 * This is required for Android 14+ location foregroundServiceType
	 *
	 * @return true if permission is granted, false otherwise
	 */
	public final boolean hasForegroundLocationPermission() {
		// The permission exists only from API 34. Older versions return true, so callers can AND
		// this result without checking the version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			boolean permissionGranted = ContextCompat.checkSelfPermission(this,
				Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			Timber.d("Foreground service location permission check (Android %d): %s",
				Build.VERSION.SDK_INT, permissionGranted ? "GRANTED" : "DENIED");
			return permissionGranted;
		} else {
			Timber.d("Foreground service location permission not required for Android %d", Build.VERSION.SDK_INT);
			return true; // Not required on Android 13 and below
		}
	}

	/**
	 * Check if the app has notification permission
	 * This is required for Android 13+ foreground service notifications
	 *
	 * @return true if permission is granted, false otherwise
	 */
	public final boolean hasNotificationPermission() {
		// POST_NOTIFICATIONS exists only from API 33. Older versions return true, so callers can
		// combine the result without checking the version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			boolean permissionGranted = ContextCompat.checkSelfPermission(this,
				Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
			Timber.d("Notification permission check (Android %d): %s",
				Build.VERSION.SDK_INT, permissionGranted ? "GRANTED" : "DENIED");
			return permissionGranted;
		} else {
			Timber.d("Notification permission not required for Android %d", Build.VERSION.SDK_INT);
			return true; // Not required on Android 12 and below
		}
	}

	/**
	 * Asks for an update about every 5000 ms and accepts one as often as every 1000 ms, with high
	 * accuracy. It waits for an accurate first fix rather than delivering a rough one.
	 */
	public LocationRequest createLocationRequest() {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(MIN_LOCATION_UPDATE_TIME_MILLIS);
		locationRequest.setFastestInterval(1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setWaitForAccurateLocation(true);
		return locationRequest;
	}

	/**
	 * On API 26+ a notification posted to a missing channel is not shown, so both builders call
	 * this first. Needs notificationManager, which onCreate sets before the first call. A failure
	 * to create is only logged, and the builders still use the channel id.
	 */
	public final void ensureNotificationChannel() {
		// Handle notification channels on API >= 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created once only. Later changes to importance or sound here do not
			// alter a channel that already exists on the device.
			if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
				Timber.w("Notification channel %s does not exist, creating it", NOTIFICATION_CHANNEL_ID);
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

				notificationChannel.enableVibration(false);
				notificationChannel.enableLights(false);
				notificationChannel.setSound(null, null);
				try {
					notificationManager.createNotificationChannel(notificationChannel);
					Timber.d("Created notification channel %s", NOTIFICATION_CHANNEL_ID);
				}
				catch (Exception e) {
					Timber.e(e, "Failed to create notification channel %s", NOTIFICATION_CHANNEL_ID);
				}
			}
		}
	}

	/**
	 * Opens IntroActivity only and does not consult HunterLocationManager, so it serves as the
	 * fallback when the full notification cannot be built.
	 */
	public final Notification createBasicNotification() {
		ensureNotificationChannel();

		String text = getString(R.string.app_name);

		// Get an intent that opens up the application
		Intent appIntent = new Intent(this, IntroActivity.class);
		PendingIntent openAppIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setContentText(text)
			.setContentTitle("WeHunt")
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_HIGH)
			.setSmallIcon(R.drawable.notificationicon)
			.setTicker(text)
			.setSound(null)
			.setContentIntent(openAppIntent)
			.build();
	}

	/**
	 * Tapping the body restarts this service with EXTRA_STARTED_FROM_NOTIFICATION set, and the
	 * action button opens the app. The text switches when a trail is recording.
	 */
	public final Notification createFullNotification() {
		ensureNotificationChannel();

		// Get an intent that starts this service again, marked as coming from the notification
		Intent intent = new Intent(this, HunterLocationService.class);
		String text = getResources().getString(HunterLocationManager.instance().trailIsRecording() ? R.string.notification_titleJoinStartedHunt : R.string.app_name);
		intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
		// FLAG_CANCEL_CURRENT replaces any earlier service PendingIntent with request code 0, so
		// the extra is always on the current one.
		PendingIntent cancelIntent = PendingIntent.getService(this, 0, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		// Get an intent that opens up the application
		Intent appIntent = new Intent(this, IntroActivity.class);
		PendingIntent openAppIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).addAction(R.drawable.ic_notification_open_app,
			getString(R.string.notification_joinstartedhunt_button_open),
			openAppIntent)
			.setContentText(text)
			.setContentTitle("WeHunt")
			.setContentIntent(cancelIntent)
			.setOngoing(true)
			.setPriority(Notification.PRIORITY_HIGH)
			.setSmallIcon(R.drawable.notificationicon)
			.setTicker(text)
			.setSound(null)
			.build();
	}

	/**
	 * Forwards a location to our location manager.
	 *
	 * @param location the location that has been updated.
	 */
	public final void forwardLocation(Location location) {
		// Supply the new location to the location manager
		HunterLocationManager.instance().locationChanged(location);
	}

	/**
	 * The Garmin start runs on every call. Phone updates start only when locationCallback is null,
	 * which acts as the running flag, so repeated calls never register a second callback.
	 */
	public final void startLocationUpdates() {
		if (WeHuntPreferences.instance().garminConnect()) {
			try {
				GarminConnection.sharedInstance().startLocationUpdates();
				garminUpdatesActive = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If we are not running, go ahead and start the location updates.
		if (locationCallback == null) {
			// If we have either fine or coarse location, we're ok
			boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			// Check required permissions for Android 14+ foreground service
			boolean hasForegroundLocationPermission = hasForegroundLocationPermission();
			boolean hasNotificationPermission = hasNotificationPermission();

			// If a location permission is missing, no callback is registered and no wake lock is
			// taken. A later call tries again. A denied notification permission only hides the
			// notification, so updates still start.
			if (ok && hasForegroundLocationPermission) {

				// Create a notification allowing the user to open the application
				try {
					// Try the full notification first, then the basic one. If both fail, location
					// updates are still requested.
					startForeground(FOREGROUND_NOTIFICATION_ID, createFullNotification());
					Timber.d("HunterLocationService foreground updated with full notification in startLocationUpdates");
				} catch (Exception e) {
					Timber.e(e, "Failed to update foreground service in startLocationUpdates(), falling back to basic notification");
					// Fallback to basic notification
					try {
						startForeground(FOREGROUND_NOTIFICATION_ID, createBasicNotification());
						Timber.d("HunterLocationService foreground updated with basic notification in startLocationUpdates");
					} catch (Exception fallbackException) {
						Timber.e(fallbackException, "Failed to update foreground service with basic notification in startLocationUpdates()");
					}
				}

				locationCallback = new LocationCallback() {
					@Override
					public void onLocationResult(@NonNull LocationResult locationResult) {
						// One result can batch several locations. They are forwarded in the order
						// delivered.
						for (Location location : locationResult.getLocations()) {
							forwardLocation(location);
						}
					}
				};

				// Use location request and callback function. Will be called
				// on the main application looper
				fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);

				// Obtain a wake lock to make sure that our application is
				// kept active even if backgrounded or the device is idle.
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// A new lock is created on each fresh start. The timeout is 10 * 60 * 1000 =
				// 600000 ms, so the lock lapses after 10 minutes even while updates continue.
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wehunt:BackgroundLocationsLock");
				wakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
			}
		}
	}

	public void handleGarminDeviceAvailableNotification(NSNotification aNotification) {
		if (WeHuntPreferences.instance().garminConnect()) {
			try {
				GarminConnection.sharedInstance().startLocationUpdates();
				garminUpdatesActive = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A Garmin location is forwarded, then phone updates are removed so the device becomes the
	 * only source. Phone updates come back only through a later start call.
	 */
	public void handleGarminLocationChangedNotification(NSNotification aNotification) {

		if (aNotification.object() != null) {
			Object object = aNotification.object();
			if (object instanceof Location) {
				forwardLocation((Location) object);
				if (locationCallback != null) {
					fusedLocationClient.removeLocationUpdates(locationCallback);
					locationCallback = null;
				}

			}
		}
	}

	public void handleStartLocationUpdatesNotification(NSNotification aNotification) {
		startLocationUpdates();
	}

	public void handleStopLocationUpdatesNotification(NSNotification aNotification) {
		stopLocationUpdates();
	}

	/**
	 * Removes the phone callback, stops Garmin if it was started, then releases the wake lock.
	 * Repeating the call does nothing further for the callback or the lock.
	 */
	public final void stopLocationUpdates() {
		// Remove location updates from the client
		if (locationCallback != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			locationCallback = null;
		}

		if (garminUpdatesActive) {
			GarminConnection.sharedInstance().stopLocationUpdates();
		}

		// Release the wake lock again
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before createBasicNotification, because ensureNotificationChannel reads it.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Start foreground service with a basic notification immediately
		try {
			// The service is promoted right away with the basic notification, because a service
			// started as a foreground service must call startForeground promptly.
			startForeground(FOREGROUND_NOTIFICATION_ID, createBasicNotification());
			Timber.d("HunterLocationService started in foreground mode with basic notification");
		} catch (Exception e) {
			Timber.e(e, "Failed to start foreground service in onCreate()");
		}

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		voiceOver = new WeHuntVoiceOver(this);

		// Handlers are found by method name. Renaming them breaks delivery, and they must stay
		// public with one NSNotification parameter. Observers are registered last, so no handler
		// runs before fusedLocationClient exists.
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("handleGarminLocationChangedNotification", new Class[] { NSNotification.class }),
			"GarminLocationChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("handleGarminDeviceAvailableNotification", new Class[] { NSNotification.class }), "GarminDeviceAvailable", null);

		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("handleStopLocationUpdatesNotification", new Class[] { NSNotification.class }),
			"HunterLocationManagerStopLocationUpdates", null);

		NSNotificationCenter.defaultCenter().addObserver(this,
			new NSSelector("handleStartLocationUpdatesNotification", new Class[] { NSNotification.class }),
			"HunterLocationManagerStartLocationUpdates", null);
	}

	@Override
	public void onDestroy() {
		if (voiceOver != null) {
			voiceOver.destroy();
			voiceOver = null;
		}
		// Observers are removed before updates stop, so a start notification cannot restart them
		// during teardown.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		stopLocationUpdates();
		stopForeground(true);
	}

	/**
	 * Each start promotes the service again with the full notification, so its text matches the
	 * current recording state, and then starts updates.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may call this with a null intent after recreating the
		// service. The intent is not read here.
		super.onStartCommand(intent, flags, startId);

		// Ensure we maintain foreground service status
		try {
			startForeground(FOREGROUND_NOTIFICATION_ID, createFullNotification());
			Timber.d("HunterLocationService foreground updated with full notification in onStartCommand");
		} catch (Exception e) {
			Timber.e(e, "Failed to update foreground service in onStartCommand(), falling back to basic notification");
			// Fallback to basic notification
			try {
				startForeground(FOREGROUND_NOTIFICATION_ID, createBasicNotification());
			} catch (Exception fallbackException) {
				Timber.e(fallbackException, "Failed to update foreground service with basic notification");
			}
		}

		startLocationUpdates();

		// Service should be explicitly started and stopped
		return START_STICKY;
	}

	/**
	 * Returns null, so clients cannot bind. The service runs only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Do not provide binding
		return null;
	}
}
