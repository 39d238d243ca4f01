package com.briririx.connect.v2.channels;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCJSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a channel event.
 */
public class HCChannelEvent extends HCJSONObject {

  private static final long serialVersionUID = 1L;

  public final static String ACTION_KEY = "action";
  public final static String CONTEXT_KEY = "context";
  public final static String DATE_KEY = "date";
  public final static String DATA_KEY = "data";
  public final static String CHANNEL_ID_KEY = "channelId";

  public HCChannelEvent(JSONObject jsonObject) {
    super(jsonObject);
  }

  /**
   * Return the action of the event
   */
  public String getEventAction() {
    return getPropertyAsString(ACTION_KEY);
  }

  /**
   * Return the channel associated to this event
   */
  public String getEventChannelId() {
    return getPropertyAsString(CHANNEL_ID_KEY);
  }

  /**
   * Return the context of the event
   */
  public String getEventContext() {
    return getPropertyAsString(CONTEXT_KEY);
  }

  /**
   * Return the event data
   */
  public Map<String, String> getEventData() {
    Map<String, String> data = new HashMap<String, String>();
    JSONObject eventDataJObj = this.getJSONObject(DATA_KEY);
    if ((eventDataJObj != null) && (eventDataJObj.names() != null)) {
      // loop through the list of names
      JSONArray eventDataNamesJArray = eventDataJObj.names();
      for (int i = 0; i < eventDataNamesJArray.length(); ++i) {
        String name;
        // A name whose value cannot be read as a string is logged and skipped. The other names are
        // still read.
        try {
          name = eventDataNamesJArray.getString(i);
          data.put(name, eventDataJObj.getString(name));
        } catch (JSONException e1) {
          HLog.w("HCChannelEvent->getEventData", "Unable to get all EventData from JSON");
        }
      }
    }
    return data;
  }

  /**
   * Return the date of the event
   */
  public Date getEventDate() {
    return getPropertyAsDate(DATE_KEY);
  }

}
