/*
 * Holds one quota line read from a JSON object: its name, the quota total, how many animals are
 * left and the "isFree" flag. The constructor hands the object to populate, where any missing or
 * mistyped key throws and aborts construction.
 */
package se.jalbemex.wehunt.viltrapport;

import org.json.JSONObject;

public class Quota {
    public String name;
    public int animalsLeft;
    public int quota;
    public boolean free;

    /**
     * Constructor, from JSON
     * @param quotaJson JSONObject
     */
    public Quota(JSONObject quotaJson) throws Exception {
        populate(quotaJson);
    }

    /**
     * Populate this quota with data from a JSONObject
     */
    public final void populate(JSONObject quotaJson) throws Exception {
        name = quotaJson.getString("name");
        quota = quotaJson.getInt("quota");
        animalsLeft = quotaJson.getInt("animalsLeft");
        free = quotaJson.getBoolean("isFree");
    }

    public int getAnimalsLeft() {
        return animalsLeft;
    }

    public String getName() {
        return name;
    }

    public int getQuota() {
        return quota;
    }

    public boolean isFree() {
        return free;
    }

    public String toString() {
        return name;
    }

}
