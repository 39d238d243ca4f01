/*
 * Turns one alarm entry from a device's JSON into string-resource ids and a time. parse reads the
 * entry's "id" and builds three resource names from it in lower case: feedcon_<id>_name,
 * feedcon_<id>_description and feedcon_<id>_action. It looks each name up among the application's
 * string resources and reads "date" as seconds since the epoch. An entry whose id lacks any of the
 * three strings, or that fails to parse, yields null instead of an alarm, so callers must skip
 * nulls.
 */
package se.jalbemex.wehunt.feedcon;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;

public class FeedconAlarm {
    public int nameId;
    public int descriptionId;
    public int actionId;
    public Date dateTime;

    public FeedconAlarm() {}

    /**
     * Example: id "ABC" looks up feedcon_abc_name, feedcon_abc_description and feedcon_abc_action,
     * and a "date" of "60" becomes 60000 ms.
     */
    public static FeedconAlarm parse(JSONObject json) {
        try {
            String id = json.getString("id");
            if (id != null) {
                int nameId = WeHuntApplication.getContext().getResources().getIdentifier("feedcon_" + id.toLowerCase() + "_name", "string", WeHuntApplication.getContext().getPackageName());
                int descriptionId = WeHuntApplication.getContext().getResources().getIdentifier("feedcon_" + id.toLowerCase() + "_description", "string", WeHuntApplication.getContext().getPackageName());
                int actionId = WeHuntApplication.getContext().getResources().getIdentifier("feedcon_" + id.toLowerCase() + "_action", "string", WeHuntApplication.getContext().getPackageName());
                // The date arrives as a string, so a non-numeric value throws
                // NumberFormatException, which the generic catch turns into a null result.
                Date dateTime = new Date(Long.parseLong(json.getString("date")) * 1000L); // *1000 = Milliseconds

                // getIdentifier returns 0 when no resource matches, so one missing string drops
                // the whole alarm.
                if (nameId <= 0 || descriptionId <= 0 || actionId <= 0) {
                    return null;
                }
                return new FeedconAlarm(dateTime, nameId, descriptionId, actionId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getActionId() {
        return actionId;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public int getNameId() {
        return nameId;
    }

    public FeedconAlarm(Date dateTime, int nameId, int descriptionId, int actionId) {
        this.dateTime = dateTime;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.actionId = actionId;
    }
}
