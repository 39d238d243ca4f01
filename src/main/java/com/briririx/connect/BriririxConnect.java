package com.briririx.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.briririx.connect.datalayer.forms.FormDescriptor;
import com.briririx.connect.datalayer.forms.FormDescriptorsParser;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.groups.GroupDescriptor;
import com.briririx.connect.groups.GroupDescriptorsParser;
import com.briririx.connect.utils.DiskCache;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import net.wotonomy.foundation.NSNotificationCenter;

/**
 * Main class of the connect service: holds the configuration and the loaded
 * form and group descriptors.
 */
public class BriririxConnect implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

	/** The shared instance. */
	public static BriririxConnect sInstance = null;

	public boolean initialized;
	public List<FormDescriptor> formDescriptors;
	public boolean formDescriptorsLoaded;
	public List<GroupDescriptor> groupDescriptors;
	public boolean groupDescriptorsLoaded;
	public String appKey;
	public String appSecret;

	/** The mode. */
	public BriririxConnectMode mode = BriririxConnectMode.DevKompazzConnectMode;

	/** The base Url list. */
	public ArrayList<String> serverBaseUrls = null;

	/** The debug flag. */
	public Boolean debug = Boolean.FALSE;

	public static final String BRIRIRIX_CONNECT_PREFERENCE_NAME = "briririx_connect_preferences";

	/** The Simple serverDateFormat . */
	public SimpleDateFormat serverDateFormat = null;
	public SimpleDateFormat normalServerDateFormat = null;
	
	/**
	 * The shared preferences reference to access global level sdk data.
	 */
	public SharedPreferences globalSharedPreferences = null;
	/**
	 * Each mode's value is its index into serverBaseUrls; a new mode needs a new value and a
	 * matching list entry.
	 */
	public enum BriririxConnectMode {
		DevKompazzConnectMode(0), TestKompazzConnectMode(1), ProdKompazzConnectMode(
				2);

		private final int value;

		private BriririxConnectMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the modes in value order, the same order as serverBaseUrls.
		 */
		public static BriririxConnectMode[] getAll() {
			return new BriririxConnectMode[] { DevKompazzConnectMode,
					TestKompazzConnectMode, ProdKompazzConnectMode };
		}
	}

	/**
	 * Key under which the BriririxConnectCache snapshot is stored in and removed from DiskCache.
	 */
	public static final String CACHE_KEY = "BriririxConnect_cache";
	/**
	 * Disk snapshot of both descriptor lists. It is reused only while appVersion and serverBaseURL
	 * match the running app and the current mode, and both lists are non-null.
	 */
	public static class BriririxConnectCache implements Serializable {
		/**
		 * Keep this id fixed: under Java serialization a different id makes snapshots written
		 * earlier unreadable.
		 */
		private static final long serialVersionUID = 1L;
		public String appVersion;
		public String serverBaseURL;
		public List<FormDescriptor> formDescriptors;
		public List<GroupDescriptor> groupDescriptors;

		/**
		 * Private, so only BriririxConnect creates snapshots.
		 */
		private BriririxConnectCache() {}
	}
	
	public boolean cachingEnabled;
	public Context appContext;

	/** The loaders whose results are accepted; results from any other loader are ignored. */
	private FormDescriptorsLoader currentFormLoader = null;
	private GroupDescriptorsLoader currentGroupLoader = null;
    
	// * @return the singleton shared instance of the BriririxConnect object
	public static synchronized BriririxConnect instance() {
		if (sInstance == null) {
			sInstance = new BriririxConnect();
		}
		return sInstance;
	}

	// * @return the base url for the configured mode
	public String serverBaseUrl() {
		// The list is indexed by the mode's value, so the order of serverBaseUrls must follow the
		// enum values 0, 1 and 2.
		return serverBaseUrls.get(mode.getValue());
	}

	public BriririxConnect() {
		// Matches the field default for mode, so HLog and the instance start in the same mode.
		HLog.setBriririxConnectMode(BriririxConnectMode.DevKompazzConnectMode);
		// Entries are added in enum value order: dev at 0, test at 1, prod at 2.
		serverBaseUrls = new ArrayList<String>();
		serverBaseUrls.add(""); // DEV
		serverBaseUrls.add("https://service-test.example/service/"); // TEST
		serverBaseUrls.add("https://service.example/service/"); // PROD
	}

	/**
	 * @return the serverDateFormat instance to use for production of the String
	 *         representation of the dates/time
	 * 
	 *         this method always returns the same object instance
	 */
	public synchronized DateFormat getServerDateFormat() {
		// Created once and then shared. SimpleDateFormat is not thread-safe, so callers must not
		// format or parse with it from several threads at once.
		if (serverDateFormat == null) {
			serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			// Non-lenient parsing rejects out-of-range fields instead of rolling them over into
			// the next unit.
			serverDateFormat.setLenient(false);
			// The literal 'Z' in the pattern only holds if the output is UTC. getTimeZone falls
			// back to GMT for unknown ids, so the result is UTC either way.
			TimeZone zone = TimeZone.getTimeZone("Zulu");
			serverDateFormat.setTimeZone(zone);
		}
		return serverDateFormat;
	}

	/**
	 * @return the normalServerDateFormat instance to use for production of the
	 *         String representation of the dates/time
	 * 
	 *         this method always returns the same object instance
	 */
	public synchronized DateFormat getNormalServerDateFormat() {
		if (normalServerDateFormat == null) {
			// Same as getServerDateFormat but with milliseconds, e.g. seconds followed by ".123Z".
			normalServerDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			normalServerDateFormat.setLenient(false);
			TimeZone zone = TimeZone.getTimeZone("Zulu");
			normalServerDateFormat.setTimeZone(zone);
		}
		return normalServerDateFormat;
	}

	/**
	 * Sets the shared preferences used to access global data.
	 * 
	 * @param globalSharedPreferences the globalSharedPreferences to set
	 */
	public void setGlobalSharedPreferences(
			SharedPreferences globalSharedPreferences) {
		this.globalSharedPreferences = globalSharedPreferences;
	}

	/**
	 * @return the globalSharedPreferences
	 */
	public SharedPreferences getGlobalSharedPreferences() {
		return globalSharedPreferences;
	}

	
	
	
	
	// *************** BriririxConnect specific methods


	public Context getAppContext() {
		return appContext;
	}

	/**
	 * @return the mode
	 */
	public BriririxConnectMode getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public void setMode(BriririxConnectMode mode) {
		// Only a real change resets the descriptors, so setting the current mode again starts no
		// network load.
		if(this.mode != mode) {
			this.mode = mode;
			HLog.setBriririxConnectMode(mode);
			reloadDescriptors();
		}
	}

	/**
	 * 
	 * @return true if the BriririxConnect is loaded with the descriptors
	 */
	public boolean isInitialized() {
		return this.initialized;
	}

    /**
     * Enable or disable the caching mechanism for the descriptors.
     * When enabled, loaded descriptors are stored on disk and reused while the
     * app version and the server base url stay the same.
     * When disabled, the cache is cleared.
     * 
     * @param enabled true to enable caching, false to disable
     * @param context the Android Context
     */
	public void setCachingEnabled(boolean enabled, Context context) {
		// appContext must be set before any cache read or write, because DiskCache and
		// getAppVersion both use it.
		this.appContext = context;
		this.cachingEnabled = enabled;
		// Nothing is stored or removed until initialized is true, since updateCache returns first
		// in that case.
		this.updateCache();
	}

	/**
	 * 
	 * @return appKey
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * 
	 * @return appSecret
	 */
	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * 
	 * @param appKey
	 *            - string representing the appKey
	 * @param appSecret
	 *            - string representing the appSecret
	 */
	public void setAppKey(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		// New credentials always discard the loaded descriptors and start a fresh load.
		this.reloadDescriptors();
	}

	
	/**
	 * Clears all state first, so lookups return null and isInitialized is false while a reload is
	 * running. Without both credentials it stops there and never initializes.
	 */
	private void reloadDescriptors() {

		this.initialized = false;
		this.formDescriptorsLoaded = false;
		this.formDescriptors = null;
		this.groupDescriptorsLoaded = false;
		this.groupDescriptors = null;
		this.currentFormLoader = null;
		this.currentGroupLoader = null;
		
		if (this.appKey == null || this.appSecret == null) {
			return;
		}

		// check for cache
		if (this.cachingEnabled) {
			// Needs appContext from setCachingEnabled; caching is only on after that call.
			Object cacheObj = DiskCache.instance().getFromCache(CACHE_KEY, this.appContext);
			if (cacheObj != null && (cacheObj instanceof BriririxConnectCache)) {
				BriririxConnectCache cache = (BriririxConnectCache) cacheObj;
				// valid cache
				if ((Objects.equals(cache.appVersion, this.getAppVersion(this.appContext)) &&
					(cache.serverBaseURL.equals(this.serverBaseUrl())) &&
					(cache.formDescriptors != null) &&
					(cache.groupDescriptors != null))) {
					
					// we can use the cache
					this.formDescriptors = cache.formDescriptors;
					this.groupDescriptors = cache.groupDescriptors;
					this.initialized = true;
					this.formDescriptorsLoaded = true;
					this.groupDescriptorsLoaded = true;
					
					// A cache hit posts the same notification as a finished network load, so
					// observers handle both paths alike.
					NSNotificationCenter.defaultCenter().postNotification(NotificationConstants.BRIRIRIX_CONNECT_INITIALIZATION_FINISHED_NOTIFICATION, this);
					
					return;
				}
			}
		}

		
		// reload from network
		this.currentFormLoader = FormDescriptorsLoader.startLoading(this);
		this.currentGroupLoader = GroupDescriptorsLoader.startLoading(this);
	}

	/**
	 * If the caching mechanism is enabled, update the cache when the
	 * descriptors have been loaded.
	 */
	private void updateCache() {
		
		// Before initialization this neither writes nor clears the cache, even when caching was
		// just disabled.
		if (!this.initialized) return;
		
		// The else branch also clears a stored snapshot when either list is null.
		if ((this.formDescriptors != null) && (this.groupDescriptors != null) && this.cachingEnabled) {
			BriririxConnectCache cache = new BriririxConnectCache();
			cache.appVersion = this.getAppVersion(this.appContext);
			cache.serverBaseURL = this.serverBaseUrl();
			cache.formDescriptors = this.formDescriptors;
			cache.groupDescriptors = this.groupDescriptors;
			DiskCache.instance().storeInCache(cache, CACHE_KEY, this.appContext, null);
		} else {
			// make sure the cache is cleared
			DiskCache.instance().removeFromCache(CACHE_KEY, this.appContext);
		}
	}

	/**
	 * get the app version from the application's package name
	 */
	public String getAppVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// When the package cannot be found, "unknown" is used as the version, and cached snapshots
		// compare against it.
		return "unknown";
	}

	/**
	 * Get the debug flag from BriririxConnect.
	 */
	public Boolean getDebug() {
		return debug;
	}

	/**
	 * Set the debug flag of BriririxConnect.
	 */
	public void setDebug(Boolean debug) {
		this.debug = debug;
	}

	public void setDevServerHost(String devServerHost) {
		this.serverBaseUrls.remove(BriririxConnectMode.DevKompazzConnectMode
				.getValue());
		this.serverBaseUrls.add(BriririxConnectMode.DevKompazzConnectMode
				.getValue(), "http://" + devServerHost + "/service/");
		// Only the active mode's descriptors are affected, so other modes skip the reload.
		if(this.mode == BriririxConnectMode.DevKompazzConnectMode) {
			this.reloadDescriptors();
		}
	}


	/**
	 * 
	 * @return the form descriptor with the given id, or null if none matches
	 * 
	 */
	public FormDescriptor getFormDescriptorForId(String id) {
		// There is no null check here, so call this only after the form descriptors have loaded.
		// The first descriptor with a matching id is returned.
		List<FormDescriptor> formDescriptors = this.formDescriptors;

		for (FormDescriptor descriptor : formDescriptors) {
			if (descriptor.getFormDescriptorId().equals(id)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * get all the form descriptors
	 * 
	 * @return the list of all the form descriptors
	 */
	public List<FormDescriptor> getAllFormDescriptors() {
		if (this.formDescriptors == null) {
			return null;
		}
		// The list is copied, so callers cannot change the held list; the descriptor objects
		// themselves are shared.
		return new ArrayList<FormDescriptor>(formDescriptors);
	}

	/**
	 * get FormDescriptor by name
	 * 
	 * @param name the descriptor name
	 * @return the matching descriptor, or null if not initialized or not found
	 */
	public FormDescriptor getFormDescriptorByName(String name) {
		// Returns null until both lists have loaded, even when the form list is already present.
		if (!this.initialized) return null;
		if (this.formDescriptors == null) return null;
		
		for (FormDescriptor descriptor : this.formDescriptors) {
			if (descriptor.getName().equals(name)) {
				return descriptor;
			}
		}
		return null;
	}

	public GroupDescriptor getGroupDescriptorForId(String groupDescriptorId) {
		// There is no null check here, so call this only after the group descriptors have loaded.
		List<GroupDescriptor> groupDescriptors = this.groupDescriptors;

		for (GroupDescriptor descriptor : groupDescriptors) {
			if (descriptor.getGroupDescriptorId().equals(groupDescriptorId)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * get all the group descriptors
	 * 
	 * @return the list of all the group descriptors
	 */
	public List<GroupDescriptor> getAllGroupDescriptors() {

		if (this.groupDescriptors == null) {
			return null;
		}

		return new ArrayList<GroupDescriptor>(this.groupDescriptors);
	}
	
	/**
	 * get GroupDescriptor by name
	 * @param name the descriptor name
	 * @return the matching descriptor, or null if not found
	 */
	public GroupDescriptor getGroupDescriptorByName(String name) {
		
		if (this.groupDescriptors == null) 
			return null;
		
		for (GroupDescriptor groupDescriptor : this.groupDescriptors) {
			if (groupDescriptor.getName().equals(name)) {
				return groupDescriptor;
			}
		}
		return null;
	}

	
	private void checkInitializationFinished() {
		// Runs after each loader succeeds, and proceeds only once both lists are in.
		if (this.formDescriptorsLoaded && this.groupDescriptorsLoaded) {
			this.initialized = true;
			if (this.cachingEnabled) {
				// The snapshot is written before observers are notified.
				this.updateCache();
			}
			NSNotificationCenter.defaultCenter().postNotification(NotificationConstants.BRIRIRIX_CONNECT_INITIALIZATION_FINISHED_NOTIFICATION, this);
		}
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {

		// On error a new loader starts after a pause of 5 s, unless a reload has replaced the failed
		// loader meanwhile; there is no retry limit.
		if (handler instanceof FormDescriptorsLoader) {
			if (handler != this.currentFormLoader) return;
			if (error == null) {
				FormDescriptorsLoader loader = ((FormDescriptorsLoader) handler);
				this.formDescriptors = loader.getFormDescriptors();
				this.formDescriptorsLoaded = true;
				this.checkInitializationFinished();
			}
			else {
				// retry
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (handler == this.currentFormLoader) this.currentFormLoader = FormDescriptorsLoader.startLoading(this);
				}, 5000L);
			}
		}
		else if (handler instanceof GroupDescriptorsLoader) {
			if (handler != this.currentGroupLoader) return;
			if (error == null) {
				GroupDescriptorsLoader loader = ((GroupDescriptorsLoader) handler);
				this.groupDescriptors = loader.getGroupDescriptors();
				this.groupDescriptorsLoaded = true;
				this.checkInitializationFinished();
			}
			else {
				// retry
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					if (handler == this.currentGroupLoader) this.currentGroupLoader = GroupDescriptorsLoader.startLoading(this);
				}, 5000L);
			}
		}
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progress) {
		// Nothing to do
	}

	
	// *************************************************************************
	
	public static class FormDescriptorsLoader extends NetworkRequestHandler {

		public List<FormDescriptor>   formDescriptors = null;

		public static FormDescriptorsLoader startLoading(NetworkRequestHandlerDelegate delegate) {
			FormDescriptorsLoader loader = new FormDescriptorsLoader(delegate);
			loader.asyncExecute();
			return loader;
		}

		public FormDescriptorsLoader(NetworkRequestHandlerDelegate delegate) {
			super(delegate);
		}
		
        @Override
        public void			doWork() {
    		HttpURLConnection httpURLConnection = null;
    		InputStream inputStream = null;

    		StringBuilder urlBuilder = new StringBuilder();
    		// The URL is built when the work runs, so it uses the base URL of the mode active at
    		// that moment.
    		UrlBuilder.buildUrl(urlBuilder, "formdescriptors");
    		String url = urlBuilder.toString();

    		try {
    			httpURLConnection = getConnection(url, false);
    			httpURLConnection.setRequestMethod("GET");
    			prepareURLRequest(httpURLConnection);

    			mResultStatus = httpURLConnection.getResponseCode();
    			inputStream = getInputStream(httpURLConnection);

    			// A false result from handleResponseStatusCode is the success path; any other
    			// result goes to handleError.
    			if (handleResponseStatusCode(mResultStatus) == false) {
    				FormDescriptorsParser parser = new FormDescriptorsParser();
    				this.formDescriptors = parser.parse(inputStream);
    			} else {
    				handleError(inputStream, mResultStatus);
    			}

    		} catch (IOException e) {
    			handleError(httpURLConnection.getErrorStream(), mResultStatus);
    		} catch (SearchDataParserException e) {
    			handleError(null, mResultStatus);
    		} finally {
    			// The stream is closed before the connection is released, and a failure to close
    			// is ignored.
    			if (inputStream != null) {
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    				}
    			}
    			if (httpURLConnection != null) {
    				httpURLConnection.disconnect();
    			}
    		}
		}

		@Override
		public String getDescription() {
			return "LoadFormDescriptors";
		}

		@Override
		public boolean signInWithAppKeyUser() {
			return true;
		}

		public List<FormDescriptor> getFormDescriptors() {
			return this.formDescriptors;
		}
	}

	public static class GroupDescriptorsLoader extends NetworkRequestHandler {

		public List<GroupDescriptor>   groupDescriptors;

		public static GroupDescriptorsLoader startLoading(NetworkRequestHandlerDelegate delegate) {
			// The int argument is ignored by that constructor.
			GroupDescriptorsLoader loader = new GroupDescriptorsLoader(delegate, 0);
			loader.asyncExecute();
			return loader;
		}

		public GroupDescriptorsLoader(NetworkRequestHandlerDelegate delegate) {
			super(delegate);
		}

		public GroupDescriptorsLoader(NetworkRequestHandlerDelegate delegate, int ignored) {
			super(delegate);
		}
		
        @Override
        public void			doWork() {
    		HttpURLConnection httpURLConnection = null;
    		InputStream inputStream = null;

    		StringBuilder urlBuilder = new StringBuilder();
    		UrlBuilder.buildUrl(urlBuilder, "groupdescriptors");
    		String url = urlBuilder.toString();

    		try {
    			httpURLConnection = getConnection(url, false);
    			httpURLConnection.setRequestMethod("GET");
    			prepareURLRequest(httpURLConnection);

    			mResultStatus = httpURLConnection.getResponseCode();
    			inputStream = getInputStream(httpURLConnection);

    			if (handleResponseStatusCode(mResultStatus) == false) {
    				GroupDescriptorsParser parser = new GroupDescriptorsParser();
    				this.groupDescriptors = parser.parse(inputStream);
    			} else {
    				handleError(inputStream, mResultStatus);
    			}

    		} catch (IOException e) {
    			handleError(httpURLConnection.getErrorStream(), mResultStatus);
    		} catch (SearchDataParserException e) {
    			handleError(null, mResultStatus);
    		} finally {
    			if (inputStream != null) {
    				try {
    					inputStream.close();
    				} catch (IOException e) {
    				}
    			}
    			if (httpURLConnection != null) {
    				httpURLConnection.disconnect();
    			}
    		}
		}

		@Override
		public String getDescription() {
			return "LoadGroupDescriptorsNetworkRequestHandler";
		}

		@Override
		public boolean signInWithAppKeyUser() {
			return true;
		}

		public List<GroupDescriptor> getGroupDescriptors() {
			return this.groupDescriptors;
		}
	}

}
