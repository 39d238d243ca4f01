/*
 * Holds one scheduled device event: its type, when it happens and how long it lasts. parse reads
 * "date" as seconds since the epoch and "duration" as an integer from the given JSON. It returns
 * null if either read fails or if no type is given.
 */
package se.jalbemex.wehunt.feedcon;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedconEvent {
    public enum FeedconEventType {
        FEEDING,
        LAMP_ON;

        /**
         * Returns the constants in declaration order, the same order values() gives.
         */
        public static FeedconEventType[] allTypes() {
            return new FeedconEventType[] {
                    FeedconEventType.FEEDING,
                    FeedconEventType.LAMP_ON
            };
        }
    }

    public Date eventDateTime;
    public FeedconEventType eventType;
    public Integer duration;

    public FeedconEvent() {
    }

    public static FeedconEvent parse(FeedconEventType type, JSONObject json) {
        try {
            Date date = new Date(Long.parseLong(json.getString("date")) * 1000L); // *1000 = Milliseconds
            // A missing or non-numeric "duration" throws, so the whole event becomes null rather
            // than an event without a duration.
            Integer duration = json.getInt("duration");
            if (type != null) {
                return new FeedconEvent(type, date, duration);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Integer getDuration() {
        return duration;
    }

    public Date getEventDateTime() {
        return eventDateTime;
    }

    public FeedconEventType getEventType() {
        return eventType;
    }

    public FeedconEvent(FeedconEventType eventType, Date eventDateTime, Integer duration) {
        this.eventDateTime = eventDateTime;
        this.eventType = eventType;
        this.duration = duration;
    }
}
