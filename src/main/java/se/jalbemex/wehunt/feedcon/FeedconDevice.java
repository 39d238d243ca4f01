/*
 * Wraps one device's JSON object and reads from it on demand. The constructor copies "displayName"
 * and "imei" into fields and leaves either one null if it is absent. Alarms and next events are
 * parsed from the held JSON each time their getter runs, through FeedconAlarm.parse and
 * FeedconEvent.parse. The array form of parse builds one device for each array element.
 */
package se.jalbemex.wehunt.feedcon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedconDevice {
    public String name;
    public String imei;

    /**
     * Kept so the alarm and event getters can parse their parts on every call.
     */
    public final JSONObject json;

    public FeedconDevice(JSONObject json) {
        this.json = json;
        try {
            name = json.getString("displayName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            imei = json.getString("imei");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static FeedconDevice parse(JSONObject json) {
        return new FeedconDevice(json);
    }

    public static ArrayList<FeedconDevice> parse(JSONArray jsonArray) {
        ArrayList<FeedconDevice> devices = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                devices.add(parse((JSONObject) jsonArray.get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }

    /**
     * A missing "alarms" key gives an empty list, and alarms whose strings aren't in the resources
     * are dropped because FeedconAlarm.parse returns null for them. The catch sits outside the
     * loop, so a JSON failure partway through returns the alarms already added.
     */
    public ArrayList<FeedconAlarm> getAlarms() {
        ArrayList<FeedconAlarm> alarms = new ArrayList<>();

        try {
            JSONArray alarmArray = json.getJSONArray("alarms");
            for (int i = 0; i < alarmArray.length(); i++) {
                JSONObject alarmJson = (JSONObject) alarmArray.get(i);
                FeedconAlarm alarm = FeedconAlarm.parse(alarmJson);
                if (alarm != null) {
                    alarms.add(alarm);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return alarms;
    }

    public String getImei() {
        return imei;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the first entry of "nextFeedingEvents" is used. A missing key, an empty array (get(0)
     * throws) or an entry FeedconEvent.parse rejects gives null.
     */
    public FeedconEvent getNextFeedingEvent() {
        FeedconEvent feedconEvent = null;
        try {
            JSONArray events = json.getJSONArray("nextFeedingEvents");
            JSONObject nextEvent = (JSONObject) events.get(0);
            if (nextEvent != null) {
                feedconEvent = FeedconEvent.parse(FeedconEvent.FeedconEventType.FEEDING, nextEvent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedconEvent;
    }

    /**
     * Same pattern as the feeding getter, reading the first entry of "nextLampOnEvents" as a
     * LAMP_ON event.
     */
    public FeedconEvent getNextLampOnEvent() {
        FeedconEvent feedconEvent = null;
        try {
            JSONArray events = json.getJSONArray("nextLampOnEvents");
            JSONObject nextEvent = (JSONObject) events.get(0);
            if (nextEvent != null) {
                feedconEvent = FeedconEvent.parse(FeedconEvent.FeedconEventType.LAMP_ON, nextEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedconEvent;
    }

    @Override
    public String toString() {
        // Example: name "Feeder" and imei "123" give "Feeder (123)"; with no imei the result is
        // just "Feeder", and with neither it is an empty string.
        return (name != null ? name : "") +(imei != null ? " (" + imei + ")" : "");
    }
}
