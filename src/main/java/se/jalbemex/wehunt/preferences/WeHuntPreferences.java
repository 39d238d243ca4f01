/*
 * Holds the app's user settings as a lazily created singleton. The constructor loads each cached
 * setting once from the default SharedPreferences, applying fixed defaults and range repairs. Most
 * setters update the field, persist it through an editor, sometimes log a switch event, and post
 * PREFERENCE_CHANGED_NOTIFICATION through NSNotificationCenter with a key string as the object.
 * Several getters return false or a fixed value unless a user is signed in and SubscriptionManager
 * reports a matching feature. Per-object flags for PoI types, devices, dogs, hunt groups and ANT
 * devices are not cached: each call reads them under a key built from a prefix plus an id.
 */
package se.jalbemex.wehunt.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.pois.PoIType;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.logging.BackgroundOpacity;
import se.jalbemex.wehunt.logging.Compass;
import se.jalbemex.wehunt.logging.DistanceCircles;
import se.jalbemex.wehunt.logging.EventLogger;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.PublishMyPosition;
import se.jalbemex.wehunt.logging.RangeFinder;
import se.jalbemex.wehunt.logging.ScentCone;
import se.jalbemex.wehunt.logging.ShowDrives;
import se.jalbemex.wehunt.logging.ShowForbiddenArea;
import se.jalbemex.wehunt.logging.ShowPoiType;

/**
 * The public fields mirror stored values, but assigning one directly changes only the in-memory
 * copy. It neither persists nor notifies, whereas the setters do both.
 */
public class WeHuntPreferences {

	/**
	 * Filled by instance() on first use. It is public and non-final, so other code can also assign
	 * or clear it; once cleared, the next instance() reloads every cached setting from storage.
	 */
	public static WeHuntPreferences sharedInstance;
	public static final EventLogger eventLogger = EventLoggerManager.getInstance();

	/**
	 * Name of the change notification. The object posted with it is usually the key of the setting
	 * that changed, but some setters post a related key or a bare prefix instead, as noted at each
	 * setter.
	 */
	public static final String PREFERENCE_CHANGED_NOTIFICATION 						 = "HuntMapPreferencesPreferenceChanged";
	/**
	 * The string values below are the keys the settings are saved under in SharedPreferences.
	 * Changing a value loses access to what users already saved under the old key. Constant names
	 * do not always match their values: SHOW_TANGER_MAPS is stored as ShowTerrainMaps.
	 */
	public static final String PUBLISH_USER_POSITION 								 = "PublishUserPosition";
	public static final String SHOW_HUNT_MEMBERS 									 = "ShowHuntMembers";
	public static final String LEFT_HANDED 										 = "LeftHanded";
	public static final String AUTO_HIDE_MENU 										 = "AutoHideMenu";
	public static final String SHOW_CAMERA_VIEW 									 = "ShowCameraView";
	/**
	 * Prefix keys are completed with an id at call time by the key builders near the end of the
	 * class, e.g. dogVisibilityKey appends the dog's entity id.
	 */
	public static final String DOG_VISIBILITY_PREF_KEY_PREFIX 						 = "DogVisibility_";
	public static final String SHOW_OBJECT 										 = "ShowObject";
	public static final String SHOW_LEGACY_PREMIUM_MAPS 							 = "ShowPremiumMaps";
	public static final String SHOW_TANGER_MAPS 									 = "ShowTerrainMaps";
	public static final String SHOW_PREMIUM_TERRAIN_MAPS 							 = "ShowPremiumTerrainMaps";
	public static final String SHOW_NORDIC_PROPERTY_BORDERS 										 = "ShowNordicPropertyBorders";
	public static final String SHOW_DISTANCE_CIRCLES 									 	 = "ShowDistanceCircles";
	public static final String SHOW_HUNTERS_POSITIONS_INDICATOR 					 = "ShowHuntersPositionsIndicator";
	public static final String SHOW_COMPASS 										 = "ShowCompass";
	public static final String SHOW_GPS_DIRECTION_ARROWS 							 = "ShowGpsDirectionArrows";
	public static final String POI_TYPE_PREF_KEY_PREFIX 							 = "PoIType_";
	public static final String SHOW_POI_NAMES 										 = "ShowPoINames";
	public static final String EXPERIMENTAL_FEATURES 										 = "ExperimentalFeatures";
	public static final String ENERGY_SAVING										 = "EnergySaving";
	public static final String CHAT_TEXT_TO_SPEECH									 = "ChatTextToSpeech";
	public static final String CHAT_TEXT_TO_SPEECH_PITCH							 = "ChatTextToSpeechPitch";
	public static final String CHAT_TEXT_TO_SPEECH_SPEED							 = "ChatTextToSpeechSpeed";
	public static final String CALENDAR_SYNC										 = "CalendarSync";
	public static final String GARMIN_CONNECT										 = "GarminConnect";
	public static final String GARMIN_CONNECT_SCAN									 = "GarminConnectScan";
	/**
	 * Completed with the ANT device number formatted by %d, so device 42 gives the key
	 * GarminConnectANTAlways_42.
	 */
	public static final String GARMIN_CONNECT_ANT_ALWAYS							 = "GarminConnectANTAlways_";
	public static final String SHOW_FORBIDDEN_AREAS								 = "ShowForbiddenAreas";
	public static final String SHOW_SUB_AREAS 										 = "ShowSubAreas";
	public static final String SHOW_SCENT_CONE 									 = "ShowScentCone";
	public static final String SHOW_RANGEFINDER 									 = "ShowRangeFinder";
	public static final String SHOW_WEATHER_ON_MAP 								 = "ShowWeatherOnMap";
	public static final String TRAIL_LENGTH 										 = "TrailLength";
	public static final String DEVICE_VISIBILITY_PREF_KEY_PREFIX 					 = "DeviceVisibility_";
	public static final String DEVICE_HUNT_VISIBILITY_PREF_KEY_PREFIX 				 = "DeviceHuntVisibility_";
	public static final String DEFAULT_HUNTAREA 									 = "DefaultHuntArea";
	public static final String PREMIUM_MAP_TYPE 									 = "PremiumMapType";
	public static final String PREF_COUNTY 										 = "PrefCounty";


	public static final String MAP_TYPE 									 		 = "MapType";

	public static final String RADAR_OPACITY 										 = "RadarOpacity";
	/**
	 * DEFAULT_TRAIL_LENGTH is only posted as a notification object. The default trail length
	 * itself is stored under the literal key defaultTrailLengthPreference.
	 */
	public static final String DEFAULT_TRAIL_LENGTH									 = "DefaultTrailLength";

	public boolean publishUserPosition;
	public boolean showHuntMembers;
	public boolean leftHanded;
	public boolean autoHideMenu;
	public boolean showCameraView;
	public boolean showLegacyPremiumMaps;
	public boolean showTerrainMaps;
	public boolean showNordicPropertyBorders;
	/**
	 * Loaded from and saved under SHOW_DISTANCE_CIRCLES, and logged as a DistanceCircles switch
	 * event.
	 */
	public boolean showRadar;
	public boolean showHuntersPositionsIndicator;
	public boolean showScentCone;
	public boolean showRangefinder;
	public boolean showPremiumTerrainMaps;
	public boolean showCompass;
	public boolean showGpsDirectionArrows;
	public boolean showPoiNames;
	public boolean energySaving;
	public boolean showForbiddenAreas;
	public boolean showSubAreas;
	/**
	 * Kept within 0..200 when loaded, but setRadarOpacity stores any int as given.
	 */
	public int radarOpacity;
	public boolean calendarSync;
	public boolean garminConnect;
	public boolean garminConnectScan;
	public boolean chatTextToSpeech;
	/**
	 * Pitch and speed are reset to 1.0 on load when outside 0.1..2.0. Their setters do not check
	 * the range.
	 */
	public float chatTextToSpeechPitch;
	public float chatTextToSpeechSpeed;
	public boolean experimentalFeatures;

	/**
	 * Both map types are persisted by enum name(), not by getValue(). The constructor parses them
	 * back with valueOf.
	 */
	public MapType mapType;
	public PremiumMapType premiumMapType;

	/**
	 * Defaults to 12 when absent. setCounty is the one setter that posts no change notification.
	 */
	public int county;

	/**
	 * Reads every cached setting in one pass from the default SharedPreferences of the application
	 * context, so WeHuntApplication.getContext() must be available before the first instance()
	 * call. A missing key yields the default written in each call. A fresh install therefore
	 * starts with position publishing, hunt members, compass and energy saving on, and left-handed
	 * mode and calendar sync off.
	 */
	public WeHuntPreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());

		this.publishUserPosition = preferences.getBoolean(PUBLISH_USER_POSITION, true);
		this.showHuntMembers = preferences.getBoolean(SHOW_HUNT_MEMBERS, true);
		this.leftHanded = preferences.getBoolean(LEFT_HANDED, false);
		this.autoHideMenu = preferences.getBoolean(AUTO_HIDE_MENU, false);
		this.showCameraView = preferences.getBoolean(SHOW_CAMERA_VIEW, false);
		this.showLegacyPremiumMaps = preferences.getBoolean(SHOW_LEGACY_PREMIUM_MAPS, false);
		this.showTerrainMaps = preferences.getBoolean(SHOW_TANGER_MAPS, false);
		this.showNordicPropertyBorders = preferences.getBoolean(SHOW_NORDIC_PROPERTY_BORDERS, false);
		this.showRadar = preferences.getBoolean(SHOW_DISTANCE_CIRCLES, true);
		this.showHuntersPositionsIndicator = preferences.getBoolean(SHOW_HUNTERS_POSITIONS_INDICATOR, true);
		this.showScentCone = preferences.getBoolean(SHOW_SCENT_CONE, true);
		this.showRangefinder = preferences.getBoolean(SHOW_RANGEFINDER, true);
		this.showPremiumTerrainMaps = preferences.getBoolean(SHOW_PREMIUM_TERRAIN_MAPS, false);
		this.showCompass = preferences.getBoolean(SHOW_COMPASS, true);
		this.showGpsDirectionArrows = preferences.getBoolean(SHOW_GPS_DIRECTION_ARROWS, true);
		this.showPoiNames = preferences.getBoolean(SHOW_POI_NAMES, false);
		this.energySaving = preferences.getBoolean(ENERGY_SAVING, true);
		this.showForbiddenAreas = preferences.getBoolean(SHOW_FORBIDDEN_AREAS, true);
		this.showSubAreas = preferences.getBoolean(SHOW_SUB_AREAS, true);
		// Clamps to 0..200 when loading. A stored 250 becomes 200, -5 becomes 0, and an absent key
		// gives 50.
		this.radarOpacity = Math.max(0, Math.min(200, preferences.getInt(RADAR_OPACITY, 50)));
		this.calendarSync = preferences.getBoolean(CALENDAR_SYNC, false);
		this.garminConnect = preferences.getBoolean(GARMIN_CONNECT, false);
		this.garminConnectScan = preferences.getBoolean(GARMIN_CONNECT_SCAN, true);
		this.chatTextToSpeech = preferences.getBoolean(CHAT_TEXT_TO_SPEECH, false);
		this.chatTextToSpeechPitch = preferences.getFloat(CHAT_TEXT_TO_SPEECH_PITCH, 1.0f);
		this.chatTextToSpeechSpeed = preferences.getFloat(CHAT_TEXT_TO_SPEECH_SPEED, 1.0f);
		this.experimentalFeatures = preferences.getBoolean(EXPERIMENTAL_FEATURES, false);

		// Out-of-range values are replaced, not clamped. A stored pitch of 2.5 loads as 1.0 rather
		// than 2.0, while the bounds 0.1 and 2.0 themselves are kept. Speed follows the same rule
		// on the next line.
		if(this.chatTextToSpeechPitch < 0.1f || this.chatTextToSpeechPitch > 2.0f) this.chatTextToSpeechPitch = 1.0f;
		if(this.chatTextToSpeechSpeed < 0.1f || this.chatTextToSpeechSpeed > 2.0f) this.chatTextToSpeechSpeed = 1.0f;
		
		// valueOf throws IllegalArgumentException if the stored string names no constant. Renaming
		// or removing a MapType or PremiumMapType constant therefore breaks loading for users who
		// saved it. Reordering constants or changing their getValue() numbers does not affect this
		// parse.
		this.mapType = WeHuntPreferences.MapType.valueOf(preferences.getString(MAP_TYPE, MapType.HYBRID.name()));
		this.premiumMapType = WeHuntPreferences.PremiumMapType.valueOf(preferences.getString(WeHuntPreferences.PREMIUM_MAP_TYPE, PremiumMapType.HYBRID.name()));
		
		this.county = preferences.getInt(PREF_COUNTY, 12);
	}

	/**
	 * Builds the singleton on first use. The method is synchronized, so two threads making the
	 * first call cannot each construct an instance. Later calls return the same object. Values
	 * that other code writes straight into SharedPreferences are therefore not reflected in the
	 * cached fields until sharedInstance is replaced.
	 */
	public static synchronized WeHuntPreferences instance()
	{
		if (sharedInstance == null) {
			sharedInstance = new WeHuntPreferences();
		}
		return sharedInstance;
	}

	/**
	 * Does nothing when the value is unchanged. This setter persists with apply() rather than
	 * commit(): the in-memory preferences change at once and the disk write finishes in the
	 * background. The notification object is SHOW_TANGER_MAPS, the same one setShowTerrainMaps and
	 * setPremiumMapType post, so observers listening for that key hear about all three changes.
	 */
	public void setShowNordicPropertyBorders(boolean show){
		if(showNordicPropertyBorders != show)
		{
			showNordicPropertyBorders = show;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_NORDIC_PROPERTY_BORDERS, show);
			editor.apply();

			// Generate a notification about the changed setting
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.SHOW_TANGER_MAPS);
		}
	}

	public boolean isPublishUserPosition()
	{
		return publishUserPosition;
	}

	public boolean isLeftHanded()
	{
		return leftHanded;
	}

	public boolean isAutoHideMenu()
	{
		return autoHideMenu;
	}

	/**
	 * Plain read of the cached flag. Unlike several getters below, it is not gated by login or
	 * subscription.
	 */
	public boolean calendarSync(){
		return calendarSync;
	}

	/**
	 * Does nothing when the value is unchanged. commit() stores the value synchronously before the
	 * notification is posted, so observers that read SharedPreferences in response already see the
	 * new value.
	 */
	public void setCalendarSync(boolean calendarSync){
		if(this.calendarSync != calendarSync) {
			this.calendarSync = calendarSync;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(CALENDAR_SYNC, this.calendarSync);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.CALENDAR_SYNC);
		}
	}



	public boolean canShowCameraView()
	{
		return showCameraView;
	}

	/**
	 * Not cached: read from storage on every call, returning null when no default hunt area was
	 * ever saved.
	 */
	public String getDefaultHuntArea(){
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getString(DEFAULT_HUNTAREA,null);
	}

	/**
	 * Has no unchanged-value check, so each call commits and posts DEFAULT_HUNTAREA even when it
	 * repeats the current area.
	 */
	public void setDefaultHuntArea(String defaultHuntArea){
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(DEFAULT_HUNTAREA, defaultHuntArea);
		editor.commit();
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.DEFAULT_HUNTAREA);
	}

	/**
	 * Returns the stored default only when a user is signed in and the subscription has the
	 * defaultTrailLength feature. In every other case, and when nothing is stored, it returns
	 * 600000L. For example, a signed-out user with 1200000L stored still gets 600000L.
	 */
	public long getDefaultTrailLengthPreference(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		SubscriptionManager.instance().getSubscriptionState();

		boolean result;

		if(currentUser == null){
			result = false;
		}else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			// Reads the same literal key that setDefaultTrailLengthPreference writes.
			return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getLong("defaultTrailLengthPreference", 600000L);
		}
		return 600000L;
	}

	/**
	 * Stores the value without checking entitlement. It only takes effect while
	 * getDefaultTrailLengthPreference finds the feature. Notifies with DEFAULT_TRAIL_LENGTH as the
	 * object, not the literal storage key.
	 */
	public void setDefaultTrailLengthPreference(long value){
		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());
		SharedPreferences.Editor editor = preferences.edit();

		editor.putLong("defaultTrailLengthPreference", value);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.DEFAULT_TRAIL_LENGTH);
	}

	/**
	 * Uses the same login and defaultTrailLength check as getDefaultTrailLengthPreference, but
	 * with a different fallback. Entitled users get the stored TRAIL_LENGTH, or else the default
	 * preference; everyone else gets 0L. For example, an entitled user with no TRAIL_LENGTH stored
	 * and a default preference of 900000L gets 900000L.
	 */
	public long getTrailLength(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		SubscriptionManager.instance().getSubscriptionState();

		boolean result;

		if(currentUser == null){
			result = false;
		}else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.defaultTrailLength))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			// The fallback call repeats the entitlement check, which has already passed at this
			// point.
			return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getLong(WeHuntPreferences.TRAIL_LENGTH, getDefaultTrailLengthPreference());
		}
		return 0L;
	}

	/**
	 * Stores any value without an entitlement check. getTrailLength ignores it and returns 0L
	 * while the feature is absent.
	 */
	public void setTrailLength(long value){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		editor.putLong(TRAIL_LENGTH, value);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.TRAIL_LENGTH);
	}

	/**
	 * A missing key counts as shown, so a PoI type that was never toggled is visible. A null type
	 * is treated as hidden.
	 */
	public boolean showPoIsOfType(final PoIType poiType)
	{
		if (poiType == null) {
			return false;
		}
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getBoolean(poiTypeKey(poiType), true);
	}

	/**
	 * poiType must be non-null, because poiTypeKey calls getType() on it. A ShowPoiType switch
	 * event is logged after the commit. The notification object is the bare
	 * POI_TYPE_PREF_KEY_PREFIX, so observers learn that some PoI type changed but not which one.
	 */
	public void setShowPoIsOfType(final PoIType poiType, boolean show)
	{
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String poiTypeKey = poiTypeKey(poiType);
		editor.putBoolean(poiTypeKey, show);
		editor.commit();
		EventLoggerManager.getInstance().logSwitchEvent(new ShowPoiType(show,poiType));

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, POI_TYPE_PREF_KEY_PREFIX);
	}

	/**
	 * Reads the key from huntActiveKey. An absent key means ACTIVE, so a device is active in every
	 * hunt group until set otherwise. This getter takes a LocalGPSDevice while the setter accepts
	 * any GPSDevice; both build the key from getEntityId().
	 */
	public GPSDevice.HuntActiveStatus getHuntActiveStatus(LocalGPSDevice device, HuntGroup huntGroup)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());

		return preferences.getBoolean(huntActiveKey(device,huntGroup), true) ? GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE : GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_INACTIVE;
	}

	/**
	 * Returns the cached flag only for a signed-in user whose subscription has aiVoiceOver;
	 * otherwise it returns false. The cached value itself is left untouched.
	 */
	public boolean getChatTextToSpeech(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			return false;
		}

		if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.aiVoiceOver))
		{
			return false;
		}
		return this.chatTextToSpeech;
	}

	/**
	 * Same gate as getChatTextToSpeech, using the experimental feature instead. The cached flag is
	 * kept even while this returns false.
	 */
	public boolean getExperimentalFeatures(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			return false;
		}

		if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.experimental))
		{
			return false;
		}
		return this.experimentalFeatures;
	}

	/**
	 * Without a signed-in user or the aiVoiceOver feature, the requested value is replaced by
	 * false, and that false is persisted, overwriting any earlier true. There is no
	 * unchanged-value check, so every call commits and notifies.
	 */
	public void setChatTextToSpeech(boolean chatTextToSpeech){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			this.chatTextToSpeech = false;
		}else if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.aiVoiceOver))
		{
			this.chatTextToSpeech = false;
		}else{
			this.chatTextToSpeech =chatTextToSpeech;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
		editor.putBoolean(CHAT_TEXT_TO_SPEECH, this.chatTextToSpeech);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.CHAT_TEXT_TO_SPEECH);
	}

	public float getChatTextToSpeechPitch(){
		return this.chatTextToSpeechPitch;
	}

	public float getChatTextToSpeechSpeed(){
		return this.chatTextToSpeechSpeed;
	}

	/**
	 * Stores the pitch exactly as given. An out-of-range value such as 3.0 is returned by
	 * getChatTextToSpeechPitch for this instance, then loads as 1.0 after the next construction.
	 * The notification object is CHAT_TEXT_TO_SPEECH, not the pitch key.
	 */
	public void setChatTextToSpeechPitch(float pitch){
		this.chatTextToSpeechPitch = pitch;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
		editor.putFloat(CHAT_TEXT_TO_SPEECH_PITCH, this.chatTextToSpeechPitch);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.CHAT_TEXT_TO_SPEECH);
	}

	/**
	 * Works like the pitch setter: no range check here, the constructor resets out-of-range speeds
	 * to 1.0 on the next load, and the notification object is CHAT_TEXT_TO_SPEECH.
	 */
	public void setChatTextToSpeechSpeed(float speed){
		this.chatTextToSpeechSpeed = speed;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
		editor.putFloat(CHAT_TEXT_TO_SPEECH_SPEED, this.chatTextToSpeechSpeed);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.CHAT_TEXT_TO_SPEECH);
	}

	/**
	 * Same forcing rule as setChatTextToSpeech, using the experimental feature. A signed-out call
	 * stores false, and it always commits and notifies.
	 */
	public void setExperimentalFeatures(boolean experimentalFeatures){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			this.experimentalFeatures = false;
		}else if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.experimental))
		{
			this.experimentalFeatures = false;
		}else{
			this.experimentalFeatures =experimentalFeatures;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
		editor.putBoolean(EXPERIMENTAL_FEATURES, this.experimentalFeatures);
		editor.commit();

		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, WeHuntPreferences.EXPERIMENTAL_FEATURES);
	}

	/**
	 * Stores true only for HUNT_ACTIVE_STATUS_ACTIVE and false for any other status. status must
	 * be non-null, because equals is called on it. The full per-device, per-group key is posted,
	 * so observers can tell which pair changed.
	 */
	public void setHuntActiveStatus(GPSDevice device, final HuntGroup huntGroup, GPSDevice.HuntActiveStatus status)
	{
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String key = huntActiveKey(device,huntGroup);
		editor.putBoolean(key, status.equals(GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE));
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, key);
	}

	/**
	 * A missing key reads as VISIBLE, so devices are visible in each hunt group until hidden.
	 */
	public GPSDevice.HuntVisibilityStatus getHuntVisibilityStatus(LocalGPSDevice device, final HuntGroup huntGroup)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());

		return preferences.getBoolean(deviceHuntVisibilityKey(device,huntGroup), true) ? GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE : GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_HIDDEN;
	}

	/**
	 * Stores true only for HUNT_VISIBILITY_STATUS_VISIBLE and false otherwise. The full key is
	 * posted as the notification object.
	 */
	public void setHuntVisibilityStatus(GPSDevice device, final HuntGroup huntGroup, GPSDevice.HuntVisibilityStatus visibilityStatus)
	{
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String key = deviceHuntVisibilityKey(device,huntGroup);
		editor.putBoolean(key, visibilityStatus.equals(GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE));
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, key);
	}

	/**
	 * Builds the key from the string exactly as given. The GPSDevice overload and setShowDevice
	 * use the device's entity id, so this reads the same flag only when passed that id. A missing
	 * key reads as shown.
	 */
	public boolean showDevice(String deviceName)
	{
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getBoolean(deviceVisibilityKey(deviceName), true);
	}

	public boolean showDevice(GPSDevice gpsDevice)
	{
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getBoolean(deviceVisibilityKey(gpsDevice), true);
	}

	/**
	 * Keyed by entity id; posts the full key. There is no unchanged-value check.
	 */
	public void setShowDevice(GPSDevice gpsDevice, boolean show)
	{
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String key = deviceVisibilityKey(gpsDevice);
		editor.putBoolean(key, show);
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, key);
	}

	/**
	 * A missing key reads as shown. Reads the same key that setShowDog writes for the same id.
	 */
	public boolean showDogProfile(String dogEntityId)
	{
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getBoolean(dogVisibilityKey(dogEntityId), true);
	}

	public void setShowDog(String dogEntityId, boolean show)
	{
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String key = dogVisibilityKey(dogEntityId);
		editor.putBoolean(key, show);
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, key);
	}


	/**
	 * The key is show_ followed by the id, so id abc uses show_abc. The caller supplies the result
	 * for ids never saved.
	 */
	public boolean showObjectWithId(String entityId, boolean defaultvalue){
		return PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).getBoolean("show_" + entityId, defaultvalue);
	}

	/**
	 * Posts SHOW_OBJECT rather than the per-id key, so observers learn that some object flag
	 * changed but not which one.
	 */
	public void setShowObjectWithId(String entityId, boolean show){
		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		String key = "show_" + entityId;
		editor.putBoolean(key, show);
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_OBJECT);
	}

	/**
	 * These key builders are public and final. A getter and its setter must build the same key, or
	 * they read and write different entries.
	 */
	public final String deviceVisibilityKey(String deviceName)
	{
		return DEVICE_VISIBILITY_PREF_KEY_PREFIX + deviceName;
	}

	public final String deviceVisibilityKey(GPSDevice gpsDevice)
	{
		return DEVICE_VISIBILITY_PREF_KEY_PREFIX + gpsDevice.getEntityId();
	}

	public final String dogVisibilityKey(String dogEntityId){
		return DOG_VISIBILITY_PREF_KEY_PREFIX + dogEntityId;
	}

	/**
	 * Joins prefix, device id and group id with no separator, so device d1 in group g7 gives
	 * DeviceVisibility_d1g7. It uses the same prefix as deviceVisibilityKey, not
	 * DEVICE_HUNT_VISIBILITY_PREF_KEY_PREFIX.
	 */
	public final String huntActiveKey(GPSDevice device, HuntGroup huntGroup)
	{
		return DEVICE_VISIBILITY_PREF_KEY_PREFIX + device.getEntityId() + huntGroup.getEntityId();
	}

	/**
	 * Same layout with the DeviceHuntVisibility_ prefix, so device d1 in group g7 gives
	 * DeviceHuntVisibility_d1g7.
	 */
	public final String deviceHuntVisibilityKey(GPSDevice device, HuntGroup huntGroup)
	{
		return DEVICE_HUNT_VISIBILITY_PREF_KEY_PREFIX + device.getEntityId() + huntGroup.getEntityId();
	}

	/**
	 * The key is the PoIType_ prefix plus the type's getType() value. Callers must pass a non-null
	 * type.
	 */
	public final String poiTypeKey(PoIType poiType)
	{
		return POI_TYPE_PREF_KEY_PREFIX + poiType.getType();
	}

	/**
	 * Change-only setter. Unchanged input does nothing; otherwise it updates the field, commits,
	 * then notifies, in that order.
	 */
	public void setLeftHanded(boolean leftHanded) {
		if(this.leftHanded != leftHanded)
		{
			this.leftHanded = leftHanded;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(LEFT_HANDED, leftHanded);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, LEFT_HANDED);
		}
	}

	public boolean isEnergySaving() {
		return energySaving;
	}

	/**
	 * Same change-only order as setLeftHanded; no switch event is logged.
	 */
	public void setEnergySaving(boolean energySaving) {
		if(this.energySaving != energySaving)
		{
			this.energySaving = energySaving;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(ENERGY_SAVING, energySaving);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, ENERGY_SAVING);
		}
	}

	public void setAutoHideMenu(boolean autoHideMenu){
		if(this.autoHideMenu != autoHideMenu)
		{
			this.autoHideMenu = autoHideMenu;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(AUTO_HIDE_MENU, autoHideMenu);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, AUTO_HIDE_MENU);
		}

	}

	public void setShowCameraView(boolean showCameraView)
	{

		if(this.showCameraView != showCameraView)
		{
			this.showCameraView = showCameraView;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_CAMERA_VIEW, showCameraView);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_CAMERA_VIEW);
		}
	}

	/**
	 * Unlike most setters, it has no unchanged-value check. Each call commits, logs a
	 * PublishMyPosition switch event and notifies, even when it repeats the current value.
	 */
	public void setPublishUserPosition(boolean publishUserPosition)
	{
		this.publishUserPosition = publishUserPosition;

		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		editor.putBoolean(PUBLISH_USER_POSITION, publishUserPosition);
		editor.commit();
		EventLoggerManager.getInstance().logSwitchEvent(new PublishMyPosition(publishUserPosition));

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, PUBLISH_USER_POSITION);
	}

	public boolean showHuntMembers()
	{
		return showHuntMembers;
	}

	/**
	 * Change-only setter; no switch event is logged.
	 */
	public void setShowHuntMembers(boolean showHuntMembers)
	{
		if(this.showHuntMembers != showHuntMembers)
		{
			this.showHuntMembers = showHuntMembers;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_HUNT_MEMBERS, showHuntMembers);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_HUNT_MEMBERS);
		}
	}

	public boolean showHuntersPositionsIndicator()
	{
		return showHuntersPositionsIndicator;
	}

	public void setShowHuntersPositionsIndicator(boolean showHuntersPositionsIndicator)
	{
		if(this.showHuntersPositionsIndicator != showHuntersPositionsIndicator)
		{
			this.showHuntersPositionsIndicator = showHuntersPositionsIndicator;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_HUNTERS_POSITIONS_INDICATOR, showHuntersPositionsIndicator);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_HUNTERS_POSITIONS_INDICATOR);
		}
	}

	public boolean showPoINames()
	{
		return showPoiNames;
	}

	public void setShowPoINames(boolean show)
	{
		if(this.showPoiNames != show)
		{
			this.showPoiNames = show;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_POI_NAMES, show);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_POI_NAMES);
		}
	}

	public boolean showForbiddenAreas()
	{
		return showForbiddenAreas;
	}

	/**
	 * Logs a ShowForbiddenArea switch event only when the value actually changes, after the commit
	 * and before the notification.
	 */
	public void setShowForbiddenAreas(boolean show)
	{
		if(this.showForbiddenAreas != show)
		{
			this.showForbiddenAreas = show;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_FORBIDDEN_AREAS, show);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new ShowForbiddenArea(show));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_FORBIDDEN_AREAS);
		}
	}

	/**
	 * Stores the requested value whatever the subscription. The garminConnect() getter masks it to
	 * false without the garminIntegration feature.
	 */
	public void setGarminConnect(boolean garminConnect){
		if(this.garminConnect != garminConnect){
			this.garminConnect = garminConnect;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(GARMIN_CONNECT, garminConnect);
			editor.commit();

			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, GARMIN_CONNECT);
		}
	}

	/**
	 * Returns the cached flag only for a signed-in user whose subscription has garminIntegration;
	 * otherwise false.
	 */
	public boolean garminConnect(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		boolean result;
		if(currentUser == null)
		{
			result = false;
		}
		else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminIntegration))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			return this.garminConnect;
		}

		return false;
	}

	/**
	 * Stores the value whatever the subscription; garminConnectScan() applies the gate when
	 * reading.
	 */
	public void setGarminConnectScan(boolean garminConnectScan){
		if(this.garminConnectScan != garminConnectScan){
			this.garminConnectScan = garminConnectScan;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(GARMIN_CONNECT_SCAN, garminConnectScan);
			editor.commit();

			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, GARMIN_CONNECT_SCAN);
		}
	}

	/**
	 * Gated by useGarminGPS, a different feature from the one garminConnect() checks. The loaded
	 * default is true, so entitled users scan until they turn it off.
	 */
	public boolean garminConnectScan(){
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		boolean result;
		if(currentUser == null)
		{
			result = false;
		}
		else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			return this.garminConnectScan;
		}

		return false;
	}

	/**
	 * Not cached. An absent key means false, so no ANT device number auto-connects until it is
	 * enabled.
	 */
	public boolean connectToANTDevice(int device)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext());

		String key = GARMIN_CONNECT_ANT_ALWAYS + String.format("%d",device);

		return preferences.getBoolean(key, false);
	}

	/**
	 * No unchanged-value check. The full per-device key is posted, e.g. GarminConnectANTAlways_42
	 * for device 42.
	 */
	public void setConnectToANTDevice(int device, boolean connect)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
		String key = GARMIN_CONNECT_ANT_ALWAYS + String.format("%d",device);
		editor.putBoolean(key, connect);
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, key);
	}

	public boolean showSubAreas()
	{
		return showSubAreas;
	}

	/**
	 * Change-only setter that logs a ShowDrives switch event after the commit.
	 */
	public void setShowSubAreas(boolean show)
	{
		if(this.showSubAreas != show)
		{
			this.showSubAreas = show;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_SUB_AREAS, show);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new ShowDrives(show));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_SUB_AREAS);
		}
	}

	public boolean showLegacyPremiumMaps()
	{
		return showLegacyPremiumMaps;
	}

	/**
	 * Change-only setter with no subscription check; the cached value is returned as is by
	 * showLegacyPremiumMaps.
	 */
	public void setShowLegacyPremiumMaps(boolean showPremiumMaps)
	{
		if(this.showLegacyPremiumMaps != showPremiumMaps)
		{
			this.showLegacyPremiumMaps = showPremiumMaps;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_LEGACY_PREMIUM_MAPS, showPremiumMaps);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_LEGACY_PREMIUM_MAPS);
		}
	}

	/**
	 * Gated by login and the terrainMap feature. The cached field keeps the stored choice, so a
	 * user who regains the feature sees their earlier setting again.
	 */
	public boolean showTerrainMaps()
	{
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			return false;
		}

		if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.terrainMap))
		{
			return false;
		}
		return showTerrainMaps;
	}
	/**
	 * Gated by the tangerPremiumMaps feature rather than terrainMap, so the two map overlays can
	 * differ in availability.
	 */
	public boolean showNordicPropertyBorders()
	{
		User currentUser = SecurityManager.defaultSecurityManager().getUser();
		if(currentUser == null)
		{
			return false;
		}

		if(!SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerPremiumMaps))
		{
			return false;
		}
		return showNordicPropertyBorders;
	}
	/**
	 * Writes the SHOW_TANGER_MAPS key without checking the terrainMap feature; showTerrainMaps()
	 * applies the gate when reading.
	 */
	public void setShowTerrainMaps(boolean showTangerMaps)
	{
		if(this.showTerrainMaps != showTangerMaps)
		{
			this.showTerrainMaps = showTangerMaps;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_TANGER_MAPS, showTangerMaps);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_TANGER_MAPS);
		}
	}

	public int getRadarOpacity()
	{
		return radarOpacity;
	}

	/**
	 * No change check and no range check: 300 is kept in this instance and stored, then loads as
	 * 200 after the next construction because the constructor clamps to 0..200. It logs the shared
	 * BackgroundOpacity.INSTANCE rather than an event built from the new value.
	 */
	public void setRadarOpacity(int radarOpacity)
	{
		this.radarOpacity = radarOpacity;

		// Save the new settings
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		editor.putInt(RADAR_OPACITY, radarOpacity);
		editor.commit();
		EventLoggerManager.getInstance().logSwitchEvent(BackgroundOpacity.INSTANCE);

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, RADAR_OPACITY);
	}

	/**
	 * Ungated read of the cached flag.
	 */
	public boolean showRadar()
	{
		return showRadar;
	}

	/**
	 * Returns the cached choice only with a signed-in user and the scentCone feature; otherwise
	 * false.
	 */
	public boolean showScentCone()
	{
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		SubscriptionManager.instance().getSubscriptionState();
		boolean result;
		if(currentUser == null)
		{
			result = false;
		}
		else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.scentCone))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			return showScentCone;
		}

		return false;
	}

	/**
	 * Not gated by login or a feature check: it returns the cached flag whatever the subscription.
	 */
	public boolean showRangefinder()
	{
		SubscriptionManager.instance().getSubscriptionState();
		return showRangefinder;
	}

	/**
	 * Change-only setter. It saves under SHOW_DISTANCE_CIRCLES, then logs a DistanceCircles event.
	 */
	public void setShowRadar(boolean showRadar)
	{
		if(this.showRadar != showRadar)
		{
			this.showRadar = showRadar;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_DISTANCE_CIRCLES, showRadar);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new DistanceCircles(showRadar));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_DISTANCE_CIRCLES);
		}
	}

	/**
	 * Stores regardless of the scentCone feature; logs a ScentCone event on change.
	 */
	public void setShowScentCone(boolean showScentCone)
	{
		if(this.showScentCone != showScentCone)
		{
			this.showScentCone = showScentCone;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_SCENT_CONE, showScentCone);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new ScentCone(showScentCone));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_SCENT_CONE);
		}
	}

	/**
	 * Change-only setter logging a RangeFinder event.
	 */
	public void setShowRangefinder(boolean showRangefinder)
	{
		if(this.showRangefinder != showRangefinder)
		{
			this.showRangefinder = showRangefinder;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_RANGEFINDER, showRangefinder);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new RangeFinder(showRangefinder));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_RANGEFINDER);
		}
	}

	/**
	 * Returns the cached choice only with a signed-in user and the mapCompass feature; otherwise
	 * false.
	 */
	public boolean showCompass()
	{
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		SubscriptionManager.instance().getSubscriptionState();
		boolean result;
		if(currentUser == null)
		{
			result = false;
		}
		else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.mapCompass))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			return showCompass;
		}

		return false;
	}

	/**
	 * Change-only setter that logs a Compass switch event after the commit.
	 */
	public void setShowCompass(boolean showCompass)
	{
		if(this.showCompass != showCompass)
		{
			this.showCompass = showCompass;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_COMPASS, showCompass);
			editor.commit();
			EventLoggerManager.getInstance().logSwitchEvent(new Compass(showCompass));

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_COMPASS);
		}
	}


	/**
	 * Returns the cached choice only with a signed-in user and the gpsDirectionArrowsInRadar
	 * feature; otherwise false.
	 */
	public boolean showGpsDirectionArrows()
	{
		User currentUser = SecurityManager.defaultSecurityManager().getUser();

		SubscriptionManager.instance().getSubscriptionState();
		boolean result;
		if(currentUser == null)
		{
			result = false;
		}
		else if(SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.gpsDirectionArrowsInRadar))
		{
			result = true;
		}
		else
		{
			result = false;
		}

		if(result) {
			return this.showGpsDirectionArrows;
		}

		return false;
	}

	/**
	 * Change-only setter. Unlike setShowCompass, it logs no switch event.
	 */
	public void setShowGpsDirectionArrows(boolean showGpsDirectionArrows)
	{
		if(this.showGpsDirectionArrows != showGpsDirectionArrows)
		{
			this.showGpsDirectionArrows = showGpsDirectionArrows;

			// Save the new settings
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

			editor.putBoolean(SHOW_GPS_DIRECTION_ARROWS, showGpsDirectionArrows);
			editor.commit();

			// Notify observers about the changed settings
			NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_GPS_DIRECTION_ARROWS);
		}
	}

	/**
	 * Change-only, and the only setter here that posts no notification, so observers are not told
	 * about county changes.
	 */
	public void setCounty(int county) {
		if(this.county != county){
			this.county = county;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();
			editor.putInt(PREF_COUNTY, county);
			editor.commit();
		}
	}

	public int getCounty(){
		return this.county;
	}

	public MapType getMapType()
	{
		return mapType;
	}

	/**
	 * An equal value returns early. mapType must be non-null, because name() is called on it.
	 * Storing the name lets the constructor's valueOf read it back.
	 */
	public void setMapType(MapType mapType)
	{
		if(this.mapType != null && this.mapType.equals(mapType)) {
			return;
		}
		this.mapType = mapType;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		editor.putString(MAP_TYPE, mapType.name());
		editor.commit();

		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, MAP_TYPE);

	}

	public PremiumMapType getPremiumMapType()
	{
		return premiumMapType;
	}

	/**
	 * Same pattern as setMapType, but it posts SHOW_TANGER_MAPS instead of PREMIUM_MAP_TYPE as the
	 * notification object.
	 */
	public void setPremiumMapType(PremiumMapType premiumMapType)
	{
		if(this.premiumMapType != null && this.premiumMapType.equals(premiumMapType)) {
			return;
		}
		this.premiumMapType = premiumMapType;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WeHuntApplication.getContext()).edit();

		editor.putString(PREMIUM_MAP_TYPE, premiumMapType.name());
		editor.commit();


		// Notify observers about the changed settings
		NSNotificationCenter.defaultCenter().postNotification(PREFERENCE_CHANGED_NOTIFICATION, SHOW_TANGER_MAPS);

	}

	/**
	 * getValue() returns the number given to each constant. This class stores name() instead, so
	 * these numbers do not affect settings saved here.
	 */
	public enum PremiumMapType
	{
		TERRAIN(0),
		HYBRID(1);

		private final int mValue;

		PremiumMapType(int value)
		{
			mValue = value;
		}

		public int getValue()
		{
			return mValue;
		}

	}

	/**
	 * The numbers are not in declaration order, so ordinal() and getValue() differ for four of the
	 * five constants. For example, HYBRID.ordinal() is 2 while getValue() is 4; only TERRAIN has 3
	 * for both.
	 */
	public enum MapType
	{
		STANDARD(1),
		SATELLITE(2),
		HYBRID(4),
		TERRAIN(3),
		NONE(0);

		private final int mMapType;

		MapType(int value)
		{
			mMapType = value;
		}

		public int getValue()
		{
			return mMapType;
		}
	}
}
