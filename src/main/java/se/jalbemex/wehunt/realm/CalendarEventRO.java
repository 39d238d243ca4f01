/*
 * Realm record pairing an indexed group id with an event id, so events can be looked up by group;
 * set assigns both.
 */
package se.jalbemex.wehunt.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class CalendarEventRO extends RealmObject
{
	@Index
	public String groupId;
	public long eventId;

	public long getEventId()
	{
		return eventId;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void set(String groupId, long eventId)
	{
		this.eventId = eventId;
		this.groupId = groupId;
	}
}
