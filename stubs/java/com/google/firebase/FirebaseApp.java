// Replacement of Firebase's com.google.firebase.FirebaseApp for this build: the named app
// instances of this process, each with its options. The default app is created on first use when
// nothing initialised it, standing in for the FirebaseInitProvider of a merged manifest; it uses
// the google-services resources when initializeApp(Context) finds them.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    @NonNull
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final String TAG = "FirebaseApp";
    private static final Object LOCK = new Object();
    private static final Map<String, FirebaseApp> INSTANCES = new LinkedHashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    @Nullable
    public static FirebaseApp initializeApp(@NonNull Context context) {
        synchronized (LOCK) {
            if (INSTANCES.containsKey(DEFAULT_APP_NAME)) {
                return getInstance();
            }
            FirebaseOptions options = FirebaseOptions.fromResource(context);
            if (options == null) {
                Log.w(TAG, "Default FirebaseApp failed to initialize because no default options were found.");
                return null;
            }
            return initializeApp(context, options);
        }
    }

    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options, @NonNull String name) {
        String normalizedName = name.trim();
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (LOCK) {
            if (INSTANCES.containsKey(normalizedName)) {
                throw new IllegalStateException("FirebaseApp name " + normalizedName + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(applicationContext, normalizedName, options);
            INSTANCES.put(normalizedName, app);
            return app;
        }
    }

    @NonNull
    public static FirebaseApp getInstance() {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(DEFAULT_APP_NAME);
            if (app == null) {
                app = new FirebaseApp(null, DEFAULT_APP_NAME,
                        new FirebaseOptions("1:000000000000:android:0000000000000000", null, null, null, null, "local"));
                INSTANCES.put(DEFAULT_APP_NAME, app);
            }
            return app;
        }
    }

    @NonNull
    public static FirebaseApp getInstance(@NonNull String name) {
        synchronized (LOCK) {
            FirebaseApp app = INSTANCES.get(name.trim());
            if (app == null) {
                if (DEFAULT_APP_NAME.equals(name.trim())) {
                    return getInstance();
                }
                throw new IllegalStateException("FirebaseApp with name " + name
                        + " doesn't exist. Available app names: " + INSTANCES.keySet());
            }
            return app;
        }
    }

    @NonNull
    public static List<FirebaseApp> getApps(@NonNull Context context) {
        synchronized (LOCK) {
            return new ArrayList<>(INSTANCES.values());
        }
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public FirebaseOptions getOptions() {
        return options;
    }

    /**
     * Null only for a default app that was created on first use without a context.
     */
    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + name + ", options=" + options + "}";
    }
}
