/*
 * Plain stand-in of OneSignal's com.onesignal.OneSignal (SDK 4 static API, as OneSignalManager
 * calls it) for this build: no push service is contacted. It keeps what the code sets (app id,
 * external user id, tags, triggers). Once it has a context and an app id it gives the
 * install a player id, made once (a random UUID) and kept in the app's SharedPreferences
 * "onesignal_stand_in", as the real SDK does after registering; from then on getDeviceState()
 * reports it and the subscription observers are told. getDeviceState() is null before
 * initWithContext, as in the SDK.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OneSignal {

    public enum LOG_LEVEL {
        NONE,
        VERBOSE
    }

    private static final String PREFS_NAME = "onesignal_stand_in";
    private static final String PLAYER_ID_KEY = "player_id";

    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static final Map<String, String> tags = new HashMap<>();
    private static final Map<String, Object> triggers = new HashMap<>();
    private static Context context;
    private static String appId;
    private static String playerId;
    private static String externalUserId;

    private OneSignal() {
    }

    public static synchronized void initWithContext(Context newContext) {
        context = newContext.getApplicationContext() != null ? newContext.getApplicationContext() : newContext;
        register();
    }

    public static synchronized void setAppId(String newAppId) {
        appId = newAppId;
        register();
    }

    public static synchronized void unsubscribeWhenNotificationsAreDisabled(boolean set) {
    }

    public static synchronized void setLogLevel(LOG_LEVEL newLogLevel, LOG_LEVEL newVisualLogLevel) {
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static synchronized void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.remove(observer);
    }

    public static synchronized OSDeviceState getDeviceState() {
        return context != null ? new OSDeviceState(playerId) : null;
    }

    public static synchronized void setExternalUserId(String userId) {
        externalUserId = userId;
    }

    public static synchronized void removeExternalUserId() {
        externalUserId = null;
    }

    /**
     * A null value deletes the tag, as in the SDK.
     */
    public static synchronized void sendTag(String key, String value) {
        if (value == null) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
    }

    public static synchronized void addTrigger(String key, Object value) {
        triggers.put(key, value);
    }

    public static synchronized void removeTriggerForKey(String key) {
        triggers.remove(key);
    }

    private static void register() {
        if (context == null || appId == null || playerId != null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        playerId = preferences.getString(PLAYER_ID_KEY, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            preferences.edit().putString(PLAYER_ID_KEY, playerId).apply();
        }
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges();
        for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
            observer.onOSSubscriptionChanged(changes);
        }
    }
}
