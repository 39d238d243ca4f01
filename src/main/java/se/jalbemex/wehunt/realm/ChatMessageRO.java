/*
 * Realm record for one chat message, keyed by a required unique key. Chat id, private chat id,
 * timestamp and read flag are indexed for filtered queries, and the message body is kept as a JSON
 * string.
 */
package se.jalbemex.wehunt.realm;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class ChatMessageRO extends RealmObject
{
	@PrimaryKey
	@Required
	public String key;
	@Index
	public String chatId;
	@Index
	public String privateChatId;
	public String senderUserId;
	@Index
	public long timestamp;
	public String json;
	@Index
	public boolean read;

	public String getChatId()
	{
		return chatId;
	}

	public String getKey()
	{
		return key;
	}

	public String getJson()
	{
		return json;
	}

	public boolean getRead()
	{
		return read;
	}

	public String getSenderId()
	{
		return senderUserId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setJson(String json)
	{
		this.json = json;
	}

	public void setRead(boolean read)
	{
		this.read = read;
	}

	/**
	 * Fills every field for a new message and always marks it unread; read changes afterwards only
	 * through setRead.
	 */
	public void set(String key, String chatId, String senderUserId, String privateChatId, long timestamp, String json)
	{
		this.key = key;
		this.chatId = chatId;
		this.privateChatId = privateChatId;
		this.senderUserId = senderUserId;
		this.timestamp = timestamp;
		this.json = json;
		this.read = false;
	}
}
