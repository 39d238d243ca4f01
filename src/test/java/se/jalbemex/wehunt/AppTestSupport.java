package se.jalbemex.wehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.intro.IntroActivity;
import stubserver.StubServer;

/** The tests' way into the app: a fresh process per test, the start from the launcher, accounts and hunt data. */
public final class AppTestSupport {

	public static final String PASSWORD = "secret-pw-1";
	public static final long WAIT_MS = 20_000;

	private static int counter;

	private AppTestSupport() {}

	/** Runs before each test's Application is made (see META-INF/services): the sandbox keeps static state between tests. */
	public static final class FreshProcess implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			try {
				Class.forName(AppTestSupport.class.getName(), true, Thread.currentThread().getContextClassLoader())
						.getMethod("resetProcess").invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
			}
		}
	}

	/** Singletons that hold the previous test's application, user and observers. */
	static final String[] SINGLETONS = {
			"se.jalbemex.wehunt.WeHuntApplication#instance", "se.jalbemex.wehunt.WeHuntApplication#stateSaver",
			"se.jalbemex.wehunt.firebase.FirebaseConnection#instance", "se.jalbemex.wehunt.users.UserInformation#sharedInstance",
			"se.jalbemex.wehunt.users.ProfileManager#sharedInstance", "se.jalbemex.wehunt.mydogs.DogManager#instance",
			"se.jalbemex.wehunt.realm.ChatMessageQueue#instance", "se.jalbemex.wehunt.garmin.GarminConnection#instance",
			"se.jalbemex.wehunt.logging.EventLoggerManager#instance", "se.jalbemex.wehunt.logging.EventLogManager#sharedInstance",
			"se.jalbemex.wehunt.huntdiary.CalendarSynchronizer#sharedInstance", "se.jalbemex.wehunt.location.HunterLocationManager#instance",
			"se.jalbemex.wehunt.billing.BillingManager#sharedInstance", "se.jalbemex.wehunt.billing.SubscriptionManager#sInstance",
			"se.jalbemex.wehunt.preferences.WeHuntPreferences#sharedInstance", "se.jalbemex.wehunt.map.HuntMapTransferState#sharedInstance",
			"se.jalbemex.wehunt.map.printing.PrintingManager#instance", "se.jalbemex.wehunt.datahandling.HuntDataManager#instance",
			"se.jalbemex.wehunt.datahandling.FirebasePositionsManager#instance", "se.jalbemex.wehunt.datahandling.ObjectsStore#instance",
			"se.jalbemex.wehunt.onesignal.OneSignalManager#sharedInstance", "se.jalbemex.wehunt.links.DynamicLinkManager#instance",
			"se.jalbemex.wehunt.animals.AnimalDataManager#instance", "se.jalbemex.wehunt.utils.HCEntityCache#instance",
			"se.jalbemex.wehunt.devices.DevicesManager#instance", "se.jalbemex.wehunt.calendar.CalendarManager#instance",
			"se.jalbemex.wehunt.newweather.ui.WeatherPageManager#sharedInstance", "se.jalbemex.wehunt.newweather.LocalWeatherManager#sharedInstance",
			"se.jalbemex.wehunt.subscription.NewSubscriptionManager#INSTANCE", "com.briririx.lmmap.MapTileManager#sInstance",
			"com.briririx.lmmap.purchase.MapTilePurchaseManager#sharedInstance", "com.briririx.lmmap.MapTileDataManager#sharedInstance",
			"com.briririx.connect.v2.channels.HCEventsManager#sharedManager", "com.briririx.connect.BriririxConnect#sInstance",
			"com.briririx.connect.utils.network.NetworkRequestHandler$PendingRequestQueue#instance",
			"com.briririx.connect.utils.network.NetworkRequestQueue#sharedInstance", "com.briririx.connect.utils.network.NetworkStatus#sharedInstance",
			"com.briririx.connect.utils.DiskCache#sharedInstance", "com.briririx.connect.utils.DiskStore#stores",
			"com.briririx.connect.security.SecurityManager#sharedInstance", "com.google.firebase.auth.FirebaseAuth#instance",
			"androidx.startup.AppInitializer#sInstance",
			"com.squareup.picasso.Picasso#singleton", "com.squareup.picasso.PicassoProvider#context",
	};

	/** Clears the singletons above, the notification observers, the foreground flag and the process lifecycle. */
	public static void resetProcess() throws Exception {
		// The earlier test's background work posts to the main looper: let it end (5 s at most each), drop what it posted.
		if (initialized(WeHuntApplication.class) && WeHuntApplication.instance != null) {
			for (ExecutorService executor : new ExecutorService[]{WeHuntApplication.instance.shortTaskExecutor, WeHuntApplication.instance.longTaskExecutor}) {
				executor.shutdownNow();
				executor.awaitTermination(5, TimeUnit.SECONDS);
			}
		}
		if (initialized(AsyncTask.class) && AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			for (long end = System.currentTimeMillis() + 5000; (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
					&& System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
			}
		}
		org.robolectric.shadows.ShadowPausedLooper.resetLoopers();
		ClassLoader loader = AppTestSupport.class.getClassLoader();
		for (String singleton : SINGLETONS) {
			String[] parts = singleton.split("#");
			Class<?> holder = Class.forName(parts[0], false, loader);
			if (!initialized(holder)) continue; // no earlier test used it (and the main looper is not ready for its initialiser)
			Field field = holder.getDeclaredField(parts[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		if (initialized(WeHuntApplication.class)) WeHuntApplication.inForeground = false;
		Field registrations = net.wotonomy.foundation.NSNotificationCenter.class.getDeclaredField("registrations");
		registrations.setAccessible(true);
		List<?> observers = (List<?>) registrations.get(net.wotonomy.foundation.NSNotificationCenter.defaultCenter());
		synchronized (observers) {
			observers.clear();
		}
		ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
		set(owner, "registry", new LifecycleRegistry(owner));
		set(owner, "startedCounter", 0);
		set(owner, "resumedCounter", 0);
		set(owner, "pauseSent", true);
		set(owner, "stopSent", true);
		Field dispatcherInitialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("initialized");
		dispatcherInitialized.setAccessible(true);
		((AtomicBoolean) dispatcherInitialized.get(null)).set(false);
	}

	/** Whether the class's static initialiser has run (without running it). */
	static boolean initialized(Class<?> cls) throws ReflectiveOperationException {
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		return !(Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class).invoke(unsafe, cls);
	}

	private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static WeHuntApplication app() {
		return (WeHuntApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * What SecurityManager's password cipher needs of a device: an ANDROID_ID, and PBEWithMD5AndDES from
	 * BouncyCastle as on Android (SunJCE takes 8-byte salts only). Only that algorithm: all of BouncyCastle
	 * first would take over the JDK's PKCS12 key stores and fail to open them.
	 */
	static void androidDevice() {
		android.provider.Settings.Secure.putString(app().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
		java.security.Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		java.security.Provider pbe = new java.security.Provider("BC-PBE", "1.0", "BouncyCastle's PBEWithMD5AndDES") {};
		for (String type : new String[]{"Cipher", "SecretKeyFactory"}) {
			pbe.put(type + ".PBEWithMD5AndDES", bc.getService(type, "PBEWithMD5AndDES").getClassName());
		}
		java.security.Security.removeProvider(pbe.getName());
		java.security.Security.insertProviderAt(pbe, 1);
	}

	/** What the system does before the first activity: the server replacement, the manifest's startup and Picasso providers. */
	public static WeHuntApplication startProcess() {
		androidDevice();
		StubServer.ensureStarted();
		WeHuntApplication app = app();
		Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
		Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
		return app;
	}

	public static ActivityController<IntroActivity> startIntro() {
		WeHuntApplication app = startProcess();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(IntroActivity.class, launch).setup();
	}

	public static WeHuntApplication startAsGuest() {
		startIntro();
		SecurityManager security = SecurityManager.defaultSecurityManager();
		waitUntil("guest signed in", () -> app().isInitialized() && security.userIsSignedIn() && !security.signInInProgress());
		return app();
	}

	public static ActivityController<WeHuntActivity> startMainScreen() {
		IntroActivity intro = startIntro().get();
		Intent next = waitForNextActivity(intro, WAIT_MS);
		assertNotNull(next);
		assertEquals(WeHuntActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(WeHuntActivity.class, next).setup();
	}

	public static User startSignedIn(String firstName) {
		startAsGuest();
		return signIn(register(firstName, "Hunter"), PASSWORD);
	}

	public static String startWithFirebase() {
		startAsGuest();
		return signedInToFirebase();
	}

	/** Waits until FirebaseConnection is signed in as the app's user; returns the user id. */
	public static String signedInToFirebase() {
		String userId = SecurityManager.defaultSecurityManager().getUser().getEntityId();
		waitUntil("signed in to Firebase", () -> FirebaseConnection.sharedInstance().isSignedInToFirebase()
				&& userId.equals(FirebaseConnection.sharedInstance().getSignedInUserId()));
		return userId;
	}

	/** Sets the connect layer up as WeHuntApplication does, without the app's start (connect-layer tests). */
	public static void configureConnect(Context context) {
		androidDevice();
		StubServer.ensureStarted();
		BriririxConnect connect = BriririxConnect.instance();
		connect.setGlobalSharedPreferences(context.getSharedPreferences(BriririxConnect.BRIRIRIX_CONNECT_PREFERENCE_NAME, Context.MODE_PRIVATE));
		connect.setCachingEnabled(false, context);
		SecurityManager.defaultSecurityManager().setSecret("test-secret");
		connect.setMode(WeHuntConfiguration.BRIRIRIX_CONNECT_MODE);
		connect.setAppKey(WeHuntConfiguration.APPKEY_USER, WeHuntConfiguration.APPKEY_PWD);
	}

	/** Points the connect layer at a port where no server answers. */
	public static void serverUnreachable() {
		BriririxConnect.instance().setDevServerHost("localhost:9");
		BriririxConnect.instance().setMode(BriririxConnect.BriririxConnectMode.DevKompazzConnectMode);
	}

	public static String newEmail() {
		return "user-" + System.nanoTime() + "-" + (counter++) + "@users.example";
	}

	/** Registers a user with PASSWORD and returns the e-mail address. */
	public static String register(String firstName, String lastName) {
		String email = firstName.toLowerCase() + "." + newEmail();
		register(email, firstName, lastName, PASSWORD);
		return email;
	}

	/** Creates the account on the server as RegisterUserActivity does. */
	public static void register(String email, String firstName, String lastName, String password) {
		User user = new User();
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setPassword(password);
		user.setNewPassword(password);
		try {
			new User.SaveUserRequestHandler(user, null).execute();
		} catch (Exception e) {
			throw new AssertionError("registration of " + email + " failed", e);
		}
	}

	/** Signs in as the sign-in form does (after any sign-in under way) and waits for that user. */
	public static User signIn(String email, String password) {
		SecurityManager security = SecurityManager.defaultSecurityManager();
		waitUntil("no sign-in under way", () -> !security.signInInProgress());
		security.signIn(email, password);
		waitUntil("signed in as " + email, () -> security.userIsSignedIn() && !security.signInInProgress()
				&& email.equals(security.getUser().getEmail()));
		return security.getUser();
	}

	public static void signIn(String email) {
		signIn(email, PASSWORD);
	}

	public static void signOut() {
		SecurityManager.defaultSecurityManager().signOutCurrentUser();
		waitUntil("signed out", () -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
	}

	/** Gives the user Pro on the server replacement; waits until the app loads it as for a paying user. */
	public static void grantPro() {
		StubServer.grantSubscription(SecurityManager.defaultSecurityManager().getUser().getEntityId(), "pro", null);
		SubscriptionManager.instance().updateState();
		waitUntil("Pro loaded", () -> "pro".equals(SubscriptionManager.instance().getCurrentSubscriptionType()));
	}

	/** Saves a new hunt area as EditHuntAreaActivity does; waits until the app has it. */
	public static HuntAreaGroup createArea(String name) {
		HuntAreaGroup area = HuntAreaGroup.create();
		area.setName(name);
		area.setDirty(true);
		save(area);
		waitUntil("hunt area loaded", () -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId()) != null);
		return HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId());
	}

	/** Saves a new hunt area and makes it active, as picking it in the drawer does. */
	public static HuntAreaGroup createActiveHuntArea(String name) {
		HuntAreaGroup area = HuntAreaGroup.create();
		area.setName(name);
		area.setDirty(true);
		save(area);
		HuntDataManager.sharedInstance().setActiveGroup(area);
		return area;
	}

	/** Saves a new hunt as EditHuntActivity does; waits until the app has it. */
	public static HuntGroup createHunt(HuntAreaGroup area, String name, Date start) {
		HuntGroup hunt = HuntGroup.create();
		hunt.setStarted(false);
		hunt.setPaused(false);
		hunt.setFinished(false);
		hunt.setStartDate(start);
		hunt.setEndDate(new Date(start.getTime() + 3600 * 1000));
		hunt.setHuntLeaderUserId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
		hunt.setHuntAreaGroupId(area.getEntityId());
		hunt.setName(name);
		save(hunt);
		waitUntil("hunt loaded", () -> HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId()) != null);
		return HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId());
	}

	/** Saves the entity at high priority and waits; a failed save fails the test. */
	public static void save(HCEntity entity) {
		boolean[] done = {false};
		Error[] failure = {null};
		entity.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(e, success) -> done[0] = true, (e, error) -> {
					failure[0] = error;
					done[0] = true;
				});
		waitUntil("saved", () -> done[0]);
		if (failure[0] != null) throw new AssertionError("save failed: " + failure[0].getCode());
	}

	public static List<HCGroup> memberGroups(String descriptorName) {
		String descriptor = BriririxConnect.instance().getGroupDescriptorByName(descriptorName).getGroupDescriptorId();
		List<HCGroup> found = new ArrayList<>();
		boolean[] done = {false};
		HCGroup.loadMemberGroupsForUserIdAndGroupDescriptorId(SecurityManager.defaultSecurityManager().getUser().getEntityId(), descriptor,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(userId, groups, loadMore, more) -> {
					found.addAll(groups);
					done[0] = !loadMore;
				},
				(userId, error) -> done[0] = true);
		waitUntil("member groups loaded", () -> done[0]);
		return found;
	}

	public static JSONObject serverMetaData(String groupId) throws Exception {
		String[] result = {null};
		boolean[] done = {false};
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("groupIds", new JSONArray().put(groupId).toString());
		HCFunction.executeFunctionWithName("loadgroupobjects2", parameters, new HCFunction.FunctionDelegate() {
			@Override
			public void functionExecutionSuccessful(String functionName, byte[] data) {
				result[0] = new String(data, StandardCharsets.UTF_8);
				done[0] = true;
			}

			@Override
			public void functionExecutionError(Error error) {
				done[0] = true;
			}
		});
		waitUntil("group objects loaded", () -> done[0]);
		return new JSONObject(result[0]).getJSONArray("entities").getJSONObject(0);
	}

	public static Date daysFromNow(int days) {
		return new Date(System.currentTimeMillis() + days * 24L * 3600 * 1000);
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs the main looper until the activity starts another one; null if none within timeoutMs. */
	public static Intent waitForNextActivity(Activity activity, long timeoutMs) {
		Intent[] next = {null};
		waitUntil(null, timeoutMs, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Taps the positive button of the AlertDialog on show. */
	public static void confirm() {
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The message of the AlertDialog on show, null if none shows. */
	public static String shownMessage() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof androidx.appcompat.app.AlertDialog) || !dialog.isShowing()) return null;
		android.widget.TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? "(dialog)" : String.valueOf(message.getText());
	}

	/** An activity to start screens from through their static startActivity helpers. */
	public static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Answers the activity that `from` started for a result, as that screen would. */
	public static Intent answer(Activity from, int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(from);
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		shadow.receiveResult(started.intent, resultCode, data);
		return started.intent;
	}

	public static void waitUntil(BooleanSupplier condition) {
		waitUntil("condition", condition);
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(what, WAIT_MS, condition);
	}

	/**
	 * Runs the main looper, its clock following real time (so server answers, background threads and
	 * delayed posts come in), until the condition holds; after timeoutMs fails, or returns if what is null.
	 */
	public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
		long start = System.currentTimeMillis(), end = start + timeoutMs, last = start;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now > end) {
				if (what == null) return;
				throw new AssertionError(what + ": not met within " + timeoutMs / 1000 + " s");
			}
			ShadowLooper.idleMainLooper(Math.max(now - last, 10), TimeUnit.MILLISECONDS);
			last = now;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
