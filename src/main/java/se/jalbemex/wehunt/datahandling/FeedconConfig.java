/*
 * Stores a record of type "FeedconConfig" that holds an IMEI, a point-of-interest id and a group
 * id. Only the IMEI has a getter; the other two ids can only be set.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class FeedconConfig extends HCObject {
    private static final String IMEI = "imei";
    private static final String POIID = "poiId";
    private static final String GROUPID = "groupId";

    public FeedconConfig() {
        super("FeedconConfig");
    }

    public FeedconConfig(JSONObject json) {
        super(json);
    }

    public String getIMEI() {
        return getPropertyAsString(IMEI);
    }

    public void setIMEI(String imei) {
        setProperty(IMEI, imei);
    }

    public void setPoiId(String poiId) {
        setProperty(POIID, poiId);
    }

    public void setGroupId(String groupId) {
        setProperty(GROUPID, groupId);
    }

}
