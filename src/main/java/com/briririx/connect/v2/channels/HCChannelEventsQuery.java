/*
 * Builds a batched channel events request, sends it through the shared network queue, and turns
 * the JSON reply into event objects plus a map of the entities those events point to. Callers add
 * one entry per channel, then call execute or executeWithOptions. The nested handler posts the
 * entries and parses the reply. The anonymous delegate then passes the events and entities to the
 * completion delegate, or the error to the error delegate. Entries live in a JSON array kept apart
 * from the object's own JSON data, and only that array goes into the request body.
 */
package com.briririx.connect.v2.channels;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCJSONObject;
import com.briririx.connect.v2.HCNetwork;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCUser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.wotonomy.foundation.NSData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCChannelEventsQuery extends HCJSONObject {

  private static final long serialVersionUID = 1L;
  /**
   * Request body keys: the entries go under channelQueries, and each entry carries channelId,
   * newerThan and count; ENTITIES_KEY is read from the reply.
   */
  public final static String CHANNEL_QUERIES_KEY = "channelQueries";
  public final static String CHANNEL_ID_KEY = "channelId";
  public final static String NEWER_THAN_KEY = "newerThan";
  public final static String COUNT_KEY = "count";
  public final static String ENTITIES_KEY = "entities";

  /**
   * Reply keys: events is the array of event objects, and userId, groupId and objectId are the
   * event data names that decide which entity class parseResponse builds for a referenced id.
   */
  public final static String QUERY_RESULT_EVENTS_JSON_KEY = "events";
  public final static String QUERY_RESULT_USER_TYPE_JSON_KEY = "userId";
  public final static String QUERY_RESULT_GROUP_TYPE_JSON_KEY = "groupId";
  public final static String QUERY_RESULT_OBJECT_TYPE_JSON_KEY = "objectId";

  /**
   * Only the id name is read here, to match each returned entity against the ids collected from
   * event data.
   */
  protected final static String PARTIAL_USER_PROPERTY_NAME_EMAIL = "email";
  protected final static String PARTIAL_USER_PROPERTY_NAME_FIRST_NAME = "firstname";
  protected final static String PARTIAL_USER_PROPERTY_NAME_LAST_NAME = "lastname";
  protected final static String PARTIAL_USER_PROPERTY_NAME_ENTITY_ID = "id";

  /**
   * Gets one JSON object per addEntryWithChannelId call, in call order; buildRequestBody sends it
   * as it stands, so with no entries the body holds an empty array.
   */
  private final JSONArray mEntries;

  /**
   * Create a channel events query
   */
  public HCChannelEventsQuery() {
    super();
    mEntries = new JSONArray();
  }

  /**
   * Get the JSONObject associated to a channel query.
   */
  public static JSONObject dataOf(HCChannelEventsQuery query) {
    // Returns the object's inherited JSON data, not the entries array, so it does not show what
    // the request will send.
    return query.getData();
  }

  /**
   * Add an entry to the query.
   */
  public void addEntryWithChannelId(String channelId, Date newerThan, int count) {

    JSONObject channel = new JSONObject();

    try {
      channel.put(CHANNEL_ID_KEY, channelId);
      // newerThan is stored as a string produced by the shared server date format, not as a
      // number.
      channel.put(NEWER_THAN_KEY, BriririxConnect.instance().getNormalServerDateFormat().format(newerThan));
      channel.put(COUNT_KEY, count);
    } catch (JSONException e) {
      // A JSON failure while filling the entry surfaces as an unchecked IllegalArgumentException,
      // and the partly filled entry is not added.
      throw new IllegalArgumentException("Wrong input for channelqueryentry");
    }
    mEntries.put(channel);
  }

  /**
   * Execute a channel events query with normal network priority
   */
  public void execute(final HCChannelEventsQueryCompletionDelegate deleg, final HCChannelEventsErrorDelegate errorDelegate) {
    // Defaults: normal network priority, and the execution may not start in the background.
    executeWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY, HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND), deleg, errorDelegate);
  }

  /**
   * Execute a channel events query with the specified options
   */
  public void executeWithOptions(final EnumSet<HCEntityOptions> options, final HCChannelEventsQueryCompletionDelegate deleg, final HCChannelEventsErrorDelegate errorDelegate) {

    // The anonymous delegate runs when the handler finishes. It routes any error to errorDelegate
    // and otherwise reads events and entities off the handler, so whichever delegate that path
    // calls must not be null.
    final ChannelQueryRequestHandler qrh = new ChannelQueryRequestHandler(this, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
      @Override
      public void doOnExecutionFinished(NetworkRequestHandler that, Error error) {
        if (null != error) {
          errorDelegate.channelQueryError(HCChannelEventsQuery.this, error);
        } else {
          // The cast holds because this delegate is only attached to the
          // ChannelQueryRequestHandler built just above.
          ChannelQueryRequestHandler r = (ChannelQueryRequestHandler) that;
          deleg.channelQueryCompleted(HCChannelEventsQuery.this, r.getEvents(), r.getEntities());
        }
      }

      @Override
      public void doOnProgressUpdate(NetworkRequestHandler that, Float... values) {

      }
    });
    // The handler is queued rather than run here, with a priority derived from the options.
    NetworkRequestQueue.instance().scheduleRequestHandler(qrh, HCNetwork.networkPriorityForOptions(options));
  }

  /**
   * Get the entries of this query.
   */
  public JSONArray getEntries() {
    return mEntries;
  }

  /**
   * This interface allows you to handle the result of a Channel Events Query.
   */
  public interface HCChannelEventsQueryCompletionDelegate {
    void channelQueryCompleted(HCChannelEventsQuery query, List<HCChannelEvent> events, Map<String, Object> entities);
  }

  /**
   * This interface allows you to handle the error of a Channel Events Query.
   */
  public interface HCChannelEventsErrorDelegate {
    void channelQueryError(HCChannelEventsQuery query, Error error);
  }

  /**
   * Internal request handler
   */
  public static class ChannelQueryRequestHandler extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler {

    /**
     * The query whose entries form the request body; getDescription also reads it.
     */
    public final HCChannelEventsQuery query;

    /**
     * Both stay null until handleJSONResult runs; it replaces them with fresh empty collections
     * before parseResponse fills them.
     */
    public List<HCChannelEvent> events;
    public Map<String, Object> entities;

    public ChannelQueryRequestHandler(HCChannelEventsQuery query, NetworkRequestHandlerDelegate delegate) {
      super(delegate);
      this.query = query;
    }

    @Override
    public void doWork() {
      try {
        // Posts to the channelevents/query path under the server base URL and names this handler
        // to receive the JSON reply.
        String url = BriririxConnect.instance().serverBaseUrl() + "channelevents/query";
        doJSONRequest(url, "POST", buildRequestBody(), null, this, JSONReturnFormat.JSON);
      } catch (JSONException e) {
        throw new IllegalArgumentException("Cannot convert the ChannelQuery to a JSON Body message", e);
      }
    }

    /**
     * Wraps the entries under channelQueries, e.g.
     * {"channelQueries":[{"channelId":"c1","newerThan":"...","count":10}]}.
     */
    public final String buildRequestBody() throws JSONException {
      JSONArray entries = query.getEntries();
      JSONObject joMessage = new JSONObject();
      joMessage.put(CHANNEL_QUERIES_KEY, entries);
      return joMessage.toString();
    }

    @Override
    public String getDescription() {
      // Describes the query by its own JSON data, which does not include the entries.
      return "HCChannelQueryNetworkHandler:query=" + (query != null ? query.getData().toString() : "null");
    }

    public List<HCChannelEvent> getEvents() {
      return events;
    }

    @Override
    public void handleBinaryResult(NSData midata, HttpURLConnection urlconn) {

    }

    @Override
    public void handleJSONResult(JSONObject data, HttpURLConnection urlconn) {
      // Fresh collections on each result, so a repeated call does not mix replies; parseResponse
      // adds into these fields.
      this.events = new ArrayList<HCChannelEvent>();
      this.entities = new HashMap<String, Object>();
      parseResponse(data);

    }

    public Map<String, Object> getEntities() {
      return entities;
    }

    /**
     * Works in two passes. The first collects the events plus a reverse index from each event data
     * value to its data name. The second turns each returned entity whose id appears in that index
     * into an object of the matching class. A null reply leaves both collections empty.
     */
    public final void parseResponse(JSONObject resultObject) {
      if (resultObject != null) {
        // parsing the events
        JSONArray events = null;
        try {
          // A missing or non-array events value is logged and treated as empty, so no entity can
          // be matched afterwards either.
          events = resultObject.getJSONArray(HCChannelEventsQuery.QUERY_RESULT_EVENTS_JSON_KEY);
        } catch (JSONException e) {
          HLog.e("HCChannelQueryNetworkHandler->parseResponseIntoEventsAndEntities", "Invalid JSON in channel query result");
          events = new JSONArray();
        }

        // Maps entity id to the data name that referenced it, e.g. data {"userId":"u7"} gives "u7"
        // -> "userId"; if an id appears under two names, the later one wins.
        Map<String, String> entityIds = new HashMap<String, String>();
        for (int i = 0; i < events.length(); ++i) {
          JSONObject event;
          try {
            // An element that is not an object is logged and skipped, and the remaining elements
            // still parse.
            event = events.getJSONObject(i);
            HCChannelEvent channelEvent = new HCChannelEvent(event);
            this.events.add(channelEvent);
            Map<String, String> eventData = channelEvent.getEventData();
            for (Map.Entry<String, String> data : eventData.entrySet()) {
              entityIds.put(data.getValue(), data.getKey());
            }
          } catch (JSONException e1) {
            HLog.w("HCChannelQueryNetworkHandler->parseResponseIntoEventsAndEntities", "Was not a JSONObject, continuing");
          }
        }

        // parsing the entities
        JSONArray entities;
        try {
          // Entities are optional: a missing array just yields an empty entities map.
          entities = resultObject.getJSONArray(ENTITIES_KEY);
        } catch (JSONException e) {
          // we dont have entities
          entities = new JSONArray();
        }
        for (int i = 0; i < entities.length(); ++i) {
          JSONObject entity;
          try {
            entity = entities.getJSONObject(i);
          } catch (JSONException e) {
            // not a JSONObject, continue
            continue;
          }
          if (entity != null) {
            try {
              // An entity without an id string lands in the catch below and is skipped; ids that
              // no event data referenced give a null type and are ignored.
              String entityID = entity.getString(PARTIAL_USER_PROPERTY_NAME_ENTITY_ID);
              String type = entityIds.get(entityID);
              if (type != null) {
                HCEntity hcEntity = null;
                // Example: type "groupId" builds an HCGroup stored under its id; any data name
                // other than these three builds nothing.
                if (type.equals(QUERY_RESULT_OBJECT_TYPE_JSON_KEY)) {
                  hcEntity = new HCObject(entity);
                } else if (type.equals(QUERY_RESULT_GROUP_TYPE_JSON_KEY)) {
                  hcEntity = new HCGroup(entity);
                } else if (type.equals(QUERY_RESULT_USER_TYPE_JSON_KEY)) {
                  hcEntity = new HCUser(entity);
                }
                if (hcEntity != null) {
                  this.entities.put(entityID, hcEntity);
                }
              }
            } catch (JSONException e) {
              // unknow entity, continue
            }
          }
        }
      }
    }
  }

}
