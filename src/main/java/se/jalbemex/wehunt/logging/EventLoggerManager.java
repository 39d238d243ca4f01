/*
 * A single lazily created logger. Each log method builds a JSONObject of properties and passes it
 * with an event name to track, which writes it only after initialize has set the application. A
 * JSONException while building the properties drops that event silently, except in
 * logGarminInUseEvent, which passes it on to the caller. Screen events go to the line log and to
 * Firebase Analytics separately, as their flags choose.
 */
package se.jalbemex.wehunt.logging;

import android.os.Bundle;

import com.briririx.connect.utils.HLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;

/**
 * The product-analytics logger. Every event is written as one line (tag "EventLoggerManager"):
 * event name, then its properties as JSON; screens that have a Firebase name also go to Firebase
 * Analytics. Nothing is logged before initialize.
 */
public class EventLoggerManager implements EventLogger {
    public static final String TAG = "EventLoggerManager";
    /**
     * Created on the first getInstance; initialize must follow before anything is written.
     */
    private static EventLoggerManager instance;

    private WeHuntApplication application;

    public static synchronized EventLoggerManager getInstance() {
        if (instance == null) {
            instance = new EventLoggerManager();
        }
        return instance;
    }

    public void initialize(WeHuntApplication application) {
        this.application = application;
    }

    @Override
    public void logScreenShown(@NotNull ScreenEvent logEntry) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", logEntry.getType());
            // "from" is left out when it is empty.
            if (!logEntry.getFrom().isEmpty()) {
                properties.put("from", logEntry.getFrom());
            }
        } catch (JSONException e) {
            return;
        }
        if (logEntry.getSendToMixedPanel()) {
            track(logEntry.getScreenEventName(), properties);
        }
        // Firebase is also skipped before initialize, since FirebaseAnalytics needs the
        // application as its context.
        if (logEntry.getSendToFirebase() && application != null) {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, logEntry.getFirebaseEventType());
            b.putString(FirebaseAnalytics.Param.ITEM_ID, logEntry.getFirebaseEventName());
            FirebaseAnalytics.getInstance(application).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    @Override
    public void logCrudEvent(@NotNull CrudEvent logEntry) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", logEntry.getType());
            properties.put("objectType", logEntry.getObjectType().getDescription());
            properties.put("action", logEntry.getAction().getDescription());
        } catch (JSONException e) {
            return;
        }
        // The event name joins the two descriptions with no separator, so "X" and "Y" give "XY".
        track(logEntry.getObjectType().getDescription() + logEntry.getAction().getDescription(), properties);
    }

    @Override
    public void logSwitchEvent(@NotNull SwitchEvent logEntry) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("type", logEntry.getType());
            // "on" and "poiType" are added only when they are set; BaseMap and PremiumMap also add
            // their mapType.
            if (logEntry.getOn() != null) {
                properties.put("on", logEntry.getOn().booleanValue());
            }
            if (logEntry.getPoiType() != null) {
                properties.put("poiType", logEntry.getPoiType().getType());
            }
            if (logEntry instanceof BaseMap) {
                properties.put("mapType", ((BaseMap) logEntry).getMapType());
            } else if (logEntry instanceof PremiumMap) {
                properties.put("mapType", ((PremiumMap) logEntry).getMapType());
            }
        } catch (JSONException e) {
            return;
        }
        track(logEntry.getDescription(), properties);
    }

    @Override
    public void logSettingEvent(@NotNull String setting, boolean value) {
        JSONObject properties = new JSONObject();
        try {
            // The setting's key is the event name itself, and the value goes in as "on".
            properties.put("type", "settingEvent");
            properties.put("on", value);
        } catch (JSONException e) {
            return;
        }
        track(setting, properties);
    }

    @Override
    public void logGarminInUseEvent() throws JSONException {
        JSONObject properties = new JSONObject();
        properties.put("type", "garminEvent");
        properties.put("inUse", true);
        track("garminInUse", properties);
    }

    private void track(String event, JSONObject properties) {
        // Before initialize, events are dropped here rather than queued.
        if (application == null) return;
        HLog.i(TAG, event + " " + properties);
    }
}
