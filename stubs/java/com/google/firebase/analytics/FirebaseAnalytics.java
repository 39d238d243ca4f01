/*
 * Plain stand-in of Firebase's com.google.firebase.analytics.FirebaseAnalytics for this build: no
 * event leaves the device. It keeps the user properties that the code sets, and logs each
 * event (tag "FirebaseAnalytics"). The Event and Param names are Firebase's own.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

    public static class Event {
        public static final String JOIN_GROUP = "join_group";
        public static final String LOGIN = "login";
        public static final String SHARE = "share";
        public static final String SIGN_UP = "sign_up";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    public static class Param {
        public static final String CONTENT = "content";
        public static final String CONTENT_TYPE = "content_type";
        public static final String GROUP_ID = "group_id";
        public static final String ITEM_ID = "item_id";
        public static final String METHOD = "method";
        public static final String SUCCESS = "success";

        private Param() {
        }
    }

    private static FirebaseAnalytics instance;

    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "Event " + name + " " + params);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /**
     * The body is empty, so the id is dropped and not even kept like user properties are. The SDK
     * would set it as the user id for later events.
     */
    public synchronized void setUserId(String id) {
    }
}
