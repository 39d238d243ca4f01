/*
 * Wraps one chat message's JSON object and an optional database key, and gives named getters and
 * setters over fields such as "messageText", "senderUserId" and "timestamp". The getters return
 * null, or 0 for getTimestamp, when a field is missing rather than throwing. toMap turns the JSON,
 * recursively, into plain maps and lists. Equality goes by key and sender, hashing by key, and
 * sorting by the message date.
 */
package se.jalbemex.wehunt.firebase;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Comparable<ChatMessage> {
    /**
     * The JSONObject constructors keep the caller's object, so setters change that same object.
     */
    public final JSONObject json;
    public final String key;

    public ChatMessage() {
        this.key = null;
        this.json = new JSONObject();
    }

    public ChatMessage(JSONObject json) {
        this.key = null;
        this.json = json;
    }

    public ChatMessage(String key, JSONObject json) {
        this.json = json;
        this.key = key;
    }

    /**
     * The map constructors wrap the map's string entries in a new JSONObject; these messages have
     * no key.
     */
    public ChatMessage(Map<String, String> json) {
        this.key = null;
        this.json = new JSONObject(json);
    }

    public ChatMessage(String key, Map<String, String> json) {
        this.json = new JSONObject(json);
        this.key = key;
    }

    /**
     * Checking has first skips the exception for an absent name, so a missing field quietly
     * returns null; getString turns a non-string value into its string form.
     */
    public final String getString(String name) {
        try {
            if (json.has(name)) {
                return json.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always returns null, and any exception from put is ignored, so callers can't detect a failed
     * write; passing a null value removes the field.
     */
    public final String putString(String name, String value) {
        try {
            json.put(name, value);
        } catch (Exception e) {}
        return null;
    }

    /**
     * A missing or non-numeric "timestamp" gives null, which makes compareTo treat the pair as
     * equal.
     */
    public final Date getDate() {
        try {
            long timestamp = json.getLong("timestamp"); // Timestamp is in milliseconds
            return new Date(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAudioPath() {
        return getString("audioPath");
    }

    public String getImageCaption() {
        return getString("imageCaption");
    }

    public String getImagePath() {
        return getString("imagePath");
    }

    public JSONObject getJSON() {
        return json;
    }

    public String getKey() {
        return key;
    }

    public String getMessageText() {
        return getString("messageText");
    }

    public String getReceiverUserId() {
        return getString("receiverUserId");
    }

    public String getSenderUserId() {
        return getString("senderUserId");
    }

    /**
     * Returns 0 when "timestamp" is missing or not a number.
     */
    public long getTimestamp() {
        try {
            return json.getLong("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setAudioPath(String path) {
        putString("audioPath", path);
    }

    public void setImagePath(String path) {
        putString("imagePath", path);
    }

    public void setMessageText(String text) {
        putString("messageText", text);
    }

    /**
     * Each nested JSONArray becomes a List and each nested JSONObject a Map, at any depth, so the
     * result holds only lists, maps and leaf values. Example: [1, {"a": [2]}] becomes a list of 1
     * and a map from "a" to a list holding 2.
     */
    public final List<Object> convertList(JSONArray list) throws JSONException {
        List<Object> out = new ArrayList<Object>();
        for(int i=0; i<list.length(); ++i) {
            Object value = list.get(i);
            if(value instanceof JSONArray) {
                value = convertList((JSONArray)value);
            }
            else if(value instanceof JSONObject) {
                value = convertMap((JSONObject)value);
            }
            out.add(value);
        }
        return out;
    }

    public final Map<String, Object> convertMap(JSONObject map) throws JSONException {
        // The result is a HashMap, so the key order of the JSONObject isn't kept.
        Map<String, Object> out = new HashMap<String, Object>();
        Iterator<String> keys = map.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = map.get(key);
            if(value instanceof JSONArray) {
                value = convertList((JSONArray)value);
            }
            else if(value instanceof JSONObject) {
                value = convertMap((JSONObject)value);
            }
            out.put(key, value);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other key is non-null and matches and the senders match, where two
        // absent senders count as a match. A message without a key is therefore never equal to
        // anything, itself included.
        if (o instanceof ChatMessage) {
            ChatMessage c = (ChatMessage) o;
            if (c != null && c.getKey() != null && c.getKey().equals(this.getKey()) && Objects.equals(c.getSenderUserId(), this.getSenderUserId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashing on the key alone agrees with equals, since equal messages always share a key.
        String k = getKey();
        return k == null ? 0 : k.hashCode();
    }

    public Map<String, Object> toMap() throws JSONException {
        Map<String, Object> map = new HashMap<>();
        if (json != JSONObject.NULL) {
            map = convertMap(json);
        }
        return map;
    }

    @Override
    public int compareTo(@NonNull ChatMessage c) {
        try {
            return getDate().compareTo(c.getDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
