// Replacement of Firebase's com.google.firebase.FirebaseApp for this build: the named app
// instances of this process, each with its options. The default app is created on first use when
// nothing initialised it, standing in for the FirebaseInitProvider of a merged manifest.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseApp {
    @NonNull
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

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
