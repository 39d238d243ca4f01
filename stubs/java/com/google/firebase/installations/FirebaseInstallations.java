/*
 * Plain stand-in of Firebase's com.google.firebase.installations.FirebaseInstallations for this
 * build: no installations server is contacted. getId() answers the install's id, made once (22
 * URL-safe Base64 characters of 16 random bytes, shaped like a Firebase installation id) and kept
 * in the app's SharedPreferences "firebase_installations_stand_in", as a completed
 * com.google.android.gms.tasks.Task. Like the SDK it takes the application context from the
 * process (android.app.ActivityThread.currentApplication()); without one the Task fails.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstallations {

    private static final String PREFS_NAME = "firebase_installations_stand_in";
    private static final String ID_KEY = "installation_id";

    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public synchronized Task<String> getId() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(new IllegalStateException("No application context", e));
        }
        if (context == null) {
            return Tasks.forException(new IllegalStateException("No application context"));
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(ID_KEY, null);
        if (id == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F));
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 22);
            preferences.edit().putString(ID_KEY, id).commit();
        }
        return Tasks.forResult(id);
    }
}
