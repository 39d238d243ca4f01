/*
 * Plain stand-in of Firebase's com.google.firebase.messaging.RemoteMessage for this build: a push
 * message as FCMService and WeHuntVoiceOver read it, built like the SDK's from the Bundle of the
 * message intent: "from", "google.sent_time" (a long, or its text), "gcm.notification.body"; every
 * other key that does not start with "google." or "gcm." and is not "from", "message_type" or
 * "collapse_key" is a data entry. getData() is the message's own mutable map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final long sentTime;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) {
            sentTime = (Long) sent;
        } else if (sent instanceof String) {
            sentTime = Long.parseLong((String) sent);
        } else {
            sentTime = 0;
        }
        String body = bundle.getString("gcm.notification.body");
        notification = (body != null) ? new Notification(body) : null;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
