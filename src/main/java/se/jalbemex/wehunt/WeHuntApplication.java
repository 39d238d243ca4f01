/*
 * Process-wide hub of the app: the constructor stores the one Application object in a static field
 * and attaches a process lifecycle observer that keeps the foreground flag and the voice-over
 * object in step with the app's visibility. onCreate sets up attribution, activity lifecycle
 * callbacks, Realm, OneSignal, event logging and a one-time cleanup of cached files. The Briririx
 * Connect setup runs later, when initializeWeHuntIfNeeded is called, and handleInitialized
 * finishes it by creating the managers and posting WEHUNT_APPLICATION_INITIALIZED. Static helpers
 * route work to two bounded thread pools or to the main thread.
 */
package se.jalbemex.wehunt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.AppLifeCycleManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.channels.HCEventsManager;
import com.briririx.lmmap.MapTileManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.FirebasePositionsManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseDatabaseConnectionHandler;
import se.jalbemex.wehunt.firebase.OagFunctions;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.mydogs.DogManager;
import se.jalbemex.wehunt.onesignal.OneSignalManager;
import se.jalbemex.wehunt.texttospeech.WeHuntVoiceOver;
import se.jalbemex.wehunt.users.ProfileManager;
import se.jalbemex.wehunt.utils.StateSaver;

/**
 * Registered with itself in onCreate, so the activity callbacks below track the most recent
 * activity to start or resume.
 */
public class WeHuntApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static final String NOTIFICATION_CHANNEL_DEFAULT = "notificationChannelDefault";
    public static final String NOTIFICATION_CHANNEL_CHAT = "notificationChannelChat";
    /**
     * The V1 and V2 ids are only deleted in createNotificationChannels; the GPS alert channel is
     * created under the V3 id because a channel's sound and importance can't be changed once it
     * exists.
     */
    public static final String NOTIFICATION_CHANNEL_GPS_ALERT_V1 = "notificationChannelGpsAlert";
    public static final String NOTIFICATION_CHANNEL_GPS_ALERT_V2 = "notificationChannelGpsAlert2";
    public static final String NOTIFICATION_CHANNEL_GPS_ALERT = "notificationChannelGpsAlert3";
    public static final String NOTIFICATION_CHANNEL_ONGOING_HUNT = "notificationChannelOngoingHunt";
    public static final int IMAGE_MAX_SIZE = 1024;
    /**
     * Posted by setCurrentVisibleActivity with no object attached.
     */
    public static final String CURRENT_VISIBLE_ACTIVITY_CHANGED_NOTIFICATION = "CurrentVisibleActivityChangedNotification";
    /**
     * Posted by handleInitialized on success, with the application as the notification's object.
     */
    public static final String WEHUNT_APPLICATION_INITIALIZED = "WeHuntApplicationInitialized";
    public static final String CLASS_TAG = "WeHuntApplication";
    /**
     * Set in the constructor, so getInstance and getContext return null only before the
     * Application object exists.
     */
    public static WeHuntApplication instance;
    public static boolean inForeground;
    public static StateSaver stateSaver;
    public static String appsFlyerKey = "YOUR_APPSFLYER_DEV_KEY";
    public static String tag = WeHuntApplication.class.getSimpleName();
    /**
     * Set on every activity start and resume; the paused, stopped and destroyed callbacks leave it
     * unchanged.
     */
    public Activity currentActivity;
    /**
     * New threads past the 5 core ones start only once the 2-slot queue is full, and with
     * AbortPolicy submit throws when 10 threads are busy and 2 tasks wait. Example: the 8th
     * concurrent task starts a sixth thread, and the 13th is rejected.
     */
    public ExecutorService shortTaskExecutor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue(2), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Same scheme with 5 core and 20 maximum threads and a 10-slot queue, so the 31st concurrent
     * long task is rejected; extra threads end after 5 idle minutes.
     */
    public ExecutorService longTaskExecutor = new ThreadPoolExecutor(5, 20, 5L, TimeUnit.MINUTES,
            new ArrayBlockingQueue(10), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Built on each process resume and destroyed and nulled on pause, stop and destroy, so it is
     * null while the app is in the background.
     */
    public WeHuntVoiceOver voiceOver;
    /**
     * Together with initializing, this lets initializeWeHuntIfNeeded run its setup only when no
     * attempt has succeeded and none is in progress.
     */
    public boolean initialized;
    public boolean initializing;
    /**
     * Weak, so holding it does not keep a finished activity in memory; it is written under the
     * instance lock.
     */
    public WeakReference<AppCompatActivity> visibleActivityRef;

    public WeHuntApplication() {
        super();

        // Assigned before the observer is added, because the observer's callbacks reach the
        // application through getInstance and getContext.
        instance = this;
        initialized = false;
        initializing = false;

        // Track whether the whole process is in the foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            // Called once for the process, before the first onStart, handing the application to
            // both OagFunctions accessors.
            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
                OagFunctions.getInstance(getInstance());
                OagFunctions.getRdbInstance(getInstance());
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                setInForeground(true);
            }

            // Each process resume creates a fresh voice-over; the pause handler has already
            // destroyed and nulled the previous one.
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                setInForeground(true);

                voiceOver = new WeHuntVoiceOver(getContext());
            }

            // ProcessLifecycleOwner sends this with a short delay after the last activity pauses,
            // so moving between activities does not tear the voice-over down.
            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                setInForeground(false);

                if (voiceOver != null) {
                    voiceOver.destroy();
                }

                voiceOver = null;
            }

            // Repeats the pause teardown; the null check makes a second destroy call harmless when
            // pause already cleared the field.
            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                setInForeground(false);

                if (voiceOver != null) {
                    voiceOver.destroy();
                }

                voiceOver = null;
            }

            // Same teardown as stop, guarded the same way.
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
                setInForeground(false);

                if (voiceOver != null) {
                    voiceOver.destroy();
                }

                voiceOver = null;
            }
        });
    }

    /**
     * Returns null whenever the process is not resumed, because voiceOver only lives between a
     * process resume and the next pause.
     */
    public static WeHuntVoiceOver getVoiceOver(WeHuntApplication app) {
        return app.voiceOver;
    }

    public static void setVoiceOver(WeHuntApplication app, WeHuntVoiceOver v) {
        app.voiceOver = v;
    }

    public static String getTag() {
        return tag;
    }

    public static WeHuntApplication getInstance() {
        return instance;
    }

    public static void setInForeground(boolean set) {
        inForeground = set;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    // Only offered up to 2019, and only outside Sweden, Norway and Denmark
    public static boolean freeIntroductionOffer() {
        // Both the network country and the default locale country must be outside the excluded
        // set. Example: network "de", locale "DE" lowered to "de", device year 2019 gives true;
        // any exception, such as a missing telephony service, gives false.
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Lowercasing with Locale.ENGLISH keeps the comparison independent of the device
            // language.
            String countryCodeValue = tm.getNetworkCountryIso().toLowerCase(Locale.ENGLISH);

            String localeCodeValue = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH);

            // Read from the device clock, so from 2020 onward this method returns false.
            int year = Calendar.getInstance().get(Calendar.YEAR);
            if (year <= 2019 && countryCodeValue != null && !countryCodeValue.equals("se") && !countryCodeValue.equals("no") && !countryCodeValue.equals("dk")) {
                if (localeCodeValue != null && !localeCodeValue.equals("se") && !localeCodeValue.equals("no") && !localeCodeValue.equals("dk")) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    public static boolean isTestBuild() {
        return false;
    }

    public static WeHuntApplication getContext() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create only one StateSaver, which is built
     * around SubscriptionManager.instance().
     */
    public synchronized static StateSaver getStateSaver() {
        if (stateSaver == null) {
            stateSaver = new StateSaver(SubscriptionManager.instance());
        }
        return stateSaver;
    }

    public static void runOnBackgroundThread(Runnable run, boolean shortTask) {
        // Tasks go to the executors whether or not the app is in the foreground. A rejected long
        // task runs on the main thread instead.
        try {
            if (shortTask) {
                getContext().shortTaskExecutor.submit(run);
            } else {
                getContext().longTaskExecutor.submit(run);
            }
        } catch (Exception e) {
            // Under AbortPolicy a full pool makes submit throw RejectedExecutionException.
            // Exceptions thrown later by the task itself stay inside the returned Future and never
            // reach this catch.
            FirebaseCrashlytics.getInstance().recordException(e);

            // A rejected short task is only recorded and never runs.
            if (!shortTask) {
                runOnUIThread(run);
            }
        }
    }

    public static void runOnUIThread(final Runnable runnable) {
        // A caller already on the main thread runs the task synchronously; any other caller
        // returns at once while the task is queued on the main executor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            ContextCompat.getMainExecutor(getContext()).execute(runnable);
        }
    }

    public static void onOneSignalRegistered(OneSignalManager oneSignalManager) {
    }

    /**
     * Called by WeHuntOneSignalReadyListener, which onCreate hands to OneSignalManager.instance.
     */
    public static void onOneSignalReady(OneSignalManager oneSignalManager) {
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached, before
        // onCreate runs.
        MultiDex.install(this);
    }

    public void clearCurrentVisibleActivity() {
        // Takes the same lock as setCurrentVisibleActivity. Unlike that method it posts no change
        // notification, and afterwards getCurrentVisibleActivity returns null.
        synchronized (this) {
            if (visibleActivityRef != null) {
                visibleActivityRef.clear();
            }

            visibleActivityRef = null;
        }
    }

    public final void createNotificationChannels() {
        // Below API 26 this does nothing. Creating a channel whose id already exists only updates
        // its name and description, so repeated calls keep the settings chosen here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channelDefault = new NotificationChannel(NOTIFICATION_CHANNEL_DEFAULT, getString(R.string.notificationchannel_name_default), importance);
            channelDefault.enableVibration(false);
            channelDefault.enableLights(true);
            channelDefault.setLightColor(ContextCompat.getColor(this, R.color.wehunt_yellow));

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channelDefault);

            NotificationChannel channelChat = new NotificationChannel(NOTIFICATION_CHANNEL_CHAT, getString(R.string.notificationchannel_name_chat), NotificationManager.IMPORTANCE_HIGH);
            channelChat.enableVibration(true);
            channelChat.enableLights(true);
            channelChat.setLightColor(ContextCompat.getColor(this, R.color.wehunt_red));
            notificationManager.createNotificationChannel(channelChat);

            // Remove old channels
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_GPS_ALERT_V1);
            // Deleting an id that was never created does nothing, so this is harmless on fresh
            // installs.
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_GPS_ALERT_V2);

            NotificationChannel channelGpsAlert = new NotificationChannel(NOTIFICATION_CHANNEL_GPS_ALERT, getString(R.string.notificationchannel_name_gpsAlert), NotificationManager.IMPORTANCE_HIGH);
            channelGpsAlert.enableVibration(true);
            channelGpsAlert.enableLights(true);
            channelGpsAlert.setLightColor(ContextCompat.getColor(this, R.color.wehunt_red));

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            // The URI is built from the package name and the numeric raw resource id, and the
            // alarm usage lets the sound be treated as an alarm rather than a plain notification.
            channelGpsAlert.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.wehunt_warning_notification), audioAttributes);
            notificationManager.createNotificationChannel(channelGpsAlert);

            NotificationChannel channelOngoingHunt = new NotificationChannel(NOTIFICATION_CHANNEL_ONGOING_HUNT, getString(R.string.notificationchannel_name_ongoingHunt), NotificationManager.IMPORTANCE_HIGH);
            channelOngoingHunt.enableVibration(false);
            channelOngoingHunt.enableLights(false);
            // Clearing the sound keeps this high-importance channel silent, alongside no vibration
            // or lights.
            channelOngoingHunt.setSound(null, null);
            notificationManager.createNotificationChannel(channelOngoingHunt);
        }
    }

    public AppCompatActivity getCurrentVisibleActivity() {
        // Returns null both when no activity was set and when the referenced activity has already
        // been garbage collected.
        if (visibleActivityRef == null || visibleActivityRef.get() == null) {
            return null;
        }

        return visibleActivityRef.get();
    }

    /*
     * Connect Events
     */
    public void handleInitialized(NSNotification notification) {
        // On error initialized stays false and initializing is reset, so a later call to
        // initializeWeHuntIfNeeded starts initialization again.
        if (notification.userInfo() != null && notification.userInfo().get("Error") != null) {
            // Initialization reported an error
            synchronized (this) {
                // Only this error path unregisters the observer, and configureBriririxConnect adds
                // it again on the next attempt.
                NSNotificationCenter.defaultCenter().removeObserver(this);
                initializing = false;
            }
        } else {
            // Fetches each manager's shared instance in this order before auto sign-in runs.
            ProfileManager.instance();
            HCEventsManager.sharedInstance().setEnabled(true);
            HuntDataManager.sharedInstance();
            HunterLocationManager.instance();

            MapTileManager.instance();

            SecurityManager.defaultSecurityManager().performAutoSignIn();

            DogManager.getInstance();

            // Set before posting, so observers of WEHUNT_APPLICATION_INITIALIZED already see
            // isInitialized() return true. initializing is not reset here; initialized alone now
            // blocks further attempts.
            initialized = true;
            NSNotificationCenter.defaultCenter().postNotification(WEHUNT_APPLICATION_INITIALIZED, this);
        }
    }

    public final void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private static ViewConfiguration field; forcing it to false makes
            // hasPermanentMenuKey report false. Any reflection failure is only logged at debug
            // level.
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            HLog.d(CLASS_TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Synchronized so two callers cannot both pass the guard. Example: the first call sets
     * initializing and configures; a second call before the finished notification does nothing.
     */
    public synchronized void initializeWeHuntIfNeeded() {
        // initializing is reset only when initialization reports an error, so the body can run
        // again after a failed attempt.
        if (!initialized && !initializing) {
            initializing = true;
            configureBriririxConnect();

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            createNotificationChannels();
        }
    }

    public boolean isPortraitOnly() {
        // Read from resources, so the value can differ with the resource qualifiers that match the
        // device.
        return getResources().getBoolean(R.bool.IsPortraitOnly);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public final void configureBriririxConnect() {
        // The selector finds handleInitialized by name with one NSNotification parameter. Renaming
        // that method or changing its signature breaks the callback without a compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleInitialized", new Class[]{NSNotification.class}), "KompazzConnectInitializationFinished", null);

        // Gives the connect library a private preferences file of its own.
        BriririxConnect.instance().setGlobalSharedPreferences(getSharedPreferences("briririx_connect_preferences", Context.MODE_PRIVATE));
        BriririxConnect.instance().setCachingEnabled(true, this);

        // Update your new app key, and secret keys
        SecurityManager.defaultSecurityManager().setSecret("YOUR_BRIRIRIX_CONNECT_SECRET");

        // Set connect mode
        BriririxConnect.instance().setMode(WeHuntConfiguration.BRIRIRIX_CONNECT_MODE);

        // Host and app key both come from WeHuntConfiguration, and the mode set just above comes
        // from the build config.
        BriririxConnect.instance().setDevServerHost(WeHuntConfiguration.DEVELOPMENT_URL);

        BriririxConnect.instance().setAppKey(WeHuntConfiguration.APPKEY_USER, WeHuntConfiguration.APPKEY_PWD);

        BriririxConnect.instance().setDebug(WeHuntConfiguration.DEBUG);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /*
     * Application
     */

    @Override
    public void onCreate() {
        super.onCreate();

        // init must come before start; the listener only logs whether the launch report was
        // accepted.
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, this);
        AppsFlyerLib.getInstance().start(this, appsFlyerKey, new AppsFlyerRequestListener() {

            @Override
            public void onSuccess() {
                Log.d(getTag(), "Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, @NonNull String s) {
                Log.d(getTag(), "Launch failed to be sent:\n" +
                        "Error code: " + i + "\n"
                        + "Error description: " + s);
            }
        });

        // Runs before any activity exists, so the first activity's views already see the changed
        // menu-key setting.
        disablePermanentMenuKey();

        // Lifecycle callbacks run in registration order, so the database connection handler hears
        // each activity event before this application does.
        getContext().registerActivityLifecycleCallbacks(new FirebaseDatabaseConnectionHandler(FirebaseConnection.sharedInstance().getDatabase()));
        getContext().registerActivityLifecycleCallbacks(this);

        // A builder with no detections set replaces any existing VM policy with one that checks
        // nothing.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder().
                        build());

        Realm.init(getApplicationContext());
        // With deleteRealmIfMigrationNeeded, a schema change wipes the whole local database
        // instead of migrating it. The two allow flags permit queries and writes on the main
        // thread.
        RealmConfiguration config =
                new RealmConfiguration.Builder()
                        .deleteRealmIfMigrationNeeded()
                        .allowQueriesOnUiThread(true)
                        .allowWritesOnUiThread(true)
                        .build();
        Realm.setDefaultConfiguration(config);

        // Initialize OneSignal
        OneSignalManager.instance(new WeHuntOneSignalReadyListener());

        // initialize event logger
        EventLoggerManager.getInstance().initialize(this);

        // One-time removal of cached data files
        try {
            SharedPreferences preferences = getSharedPreferences("googlebug_154855417", MODE_PRIVATE);
            // The "fixed" flag lives in its own preferences file, so the files are deleted only on
            // the first launch that finds the flag missing.
            if (!preferences.contains("fixed")) {
                File zoomTableFile = new File(getFilesDir(), "ZoomTables.data");
                File savedClientParametersFile = new File(getFilesDir(), "SavedClientParameters.data.cs");
                File serverControlledParametersManagerFile = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());

                // delete() returns false for a missing file and that result is ignored, so the
                // flag is written even when none of the files existed.
                zoomTableFile.delete();
                savedClientParametersFile.delete();
                serverControlledParametersManagerFile.delete();

                // Don't run again
                preferences.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AppLifeCycleManager.lowMemory();

        FirebasePositionsManager.getInstance().onLowMemory();
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrimMemory(int level) {
        // AppLifeCycleManager is told on every trim level, but positions are trimmed only at
        // TRIM_MEMORY_RUNNING_CRITICAL (15) or higher. Example: level 10 (RUNNING_LOW) skips it,
        // while 80 (COMPLETE) runs it.
        super.onTrimMemory(level);

        AppLifeCycleManager.lowMemory();

        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            FirebasePositionsManager.getInstance().onLowMemory();
        }
    }

    public void setCurrentVisibleActivity(final AppCompatActivity appCompatActivity) {
        synchronized (this) {
            // The notification carries no object, so observers must call getCurrentVisibleActivity
            // to learn which activity is now visible.
            visibleActivityRef = new WeakReference<AppCompatActivity>(appCompatActivity);
            NSNotificationCenter.defaultCenter().postNotification(CURRENT_VISIBLE_ACTIVITY_CHANGED_NOTIFICATION, null);
        }
    }
}
