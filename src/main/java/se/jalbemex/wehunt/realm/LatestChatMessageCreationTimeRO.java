/*
 * Realm record keeping one timestamp per chat; the required chat id primary key allows one row per
 * chat, and set writes both fields.
 */
package se.jalbemex.wehunt.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class LatestChatMessageCreationTimeRO extends RealmObject
{
	@PrimaryKey
	@Required
	public String chatId;
	public long timestamp;

	public String getChatId()
	{
		return chatId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void set(String chatId, long timestamp)
	{
		this.chatId = chatId;
		this.timestamp = timestamp;
	}
}
