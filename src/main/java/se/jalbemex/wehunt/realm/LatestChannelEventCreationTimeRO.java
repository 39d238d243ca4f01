/*
 * Realm record holding, per channel id (the required primary key), a created time and a timestamp;
 * set writes all three fields, and the key allows one row per channel.
 */
package se.jalbemex.wehunt.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class LatestChannelEventCreationTimeRO extends RealmObject
{
	@PrimaryKey
	@Required
	public String channelId;
	public long created;
	public long timestamp;

	public String getChannelId()
	{
		return channelId;
	}

	public long getCreated()
	{
		return created;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void set(String channelId, long created, long timestamp)
	{
		this.channelId = channelId;
		this.created = created;
		this.timestamp = timestamp;
	}
}
