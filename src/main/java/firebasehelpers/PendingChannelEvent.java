package firebasehelpers;

import org.json.JSONObject;

/**
 * A channel event waiting in FirebaseConnection's queue to be dispatched.
 */
public class PendingChannelEvent
{
	public final String channelId;
	public final JSONObject eventData;

	public PendingChannelEvent(String channelId, JSONObject eventData)
	{
		this.channelId = channelId;
		this.eventData = eventData;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public JSONObject getEventData()
	{
		return eventData;
	}
}
