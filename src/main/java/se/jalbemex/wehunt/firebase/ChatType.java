/*
 * Identifies a chat by its id and answers Realm questions about the messages stored under that id:
 * how many are unread, and marking all of them read. The base type returns a null Firebase path,
 * which DeleteChatMessageTask rejects. Equality and ordering go by chat id.
 */
package se.jalbemex.wehunt.firebase;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmResults;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.realm.ChatMessageRO;

public class ChatType implements Comparable<ChatType>
{
	public final String chatId;
	public final long UNREAD_TIMEOUT = 30L * 24L * 60L * 60L * 1000L; // 30 days in milliseconds

	public ChatType(String chatId)
	{
		this.chatId = chatId;
	}

	public String getChatPath()
	{
		return null;
	}

	public String getChatId()  { return chatId; }

	/**
	 * Counts stored messages with this chat id and read false; returns 0 if Realm access throws.
	 */
	public long getUnreadMessagesCount()
	{
		long unreadMessagesCount = 0;
		try
		{
			Realm realm = Realm.getDefaultInstance();

			try {
				unreadMessagesCount = realm.where(ChatMessageRO.class).equalTo("chatId", chatId).equalTo("read", false).count();
			} catch (Throwable e) {
				if (realm != null) {
					try {
						realm.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				}
				throw e;
			}
			realm.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return unreadMessagesCount;
	}

	public void markAllAsRead()
	{
		try
		{
			Realm realm = Realm.getDefaultInstance();

			try {
				// All flags change in one transaction, and the read notification is posted only
				// after it commits, with this ChatType as the object.
				realm.executeTransaction(this::markReadInRealm);
				NSNotificationCenter.defaultCenter().postNotification(ChatHelper.REALM_CHAT_MESSAGE_READ, this);
			} catch (Throwable e) {
				if (realm != null) {
					try {
						realm.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				}
				throw e;
			}
			realm.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void markReadInRealm(Realm realm)
	{
		RealmResults<ChatMessageRO> chatMessages = realm.where(ChatMessageRO.class).equalTo("chatId", chatId).equalTo("read", false).findAll();
		if (chatMessages != null)
		{
			for (ChatMessageRO chatMessage : chatMessages)
			{
				chatMessage.setRead(true);
			}
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ChatType)
		{
			ChatType cht = (ChatType) obj;
			if (cht != null && cht.getChatId().equals(chatId))
			{
				return true;
			}
		}
		else if (obj instanceof ChatThreadObserver)
		{
			ChatThreadObserver chtO = (ChatThreadObserver)obj;
			if (chtO != null && chtO.getChatType() != null && chtO.getChatType().getChatId() != null && chtO.getChatType().getChatId().equals(chatId))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int compareTo(@NonNull ChatType obj)
	{
		if (getChatId() != null && obj != null && obj.getChatId() != null)
		{
			return getChatId().compareTo(obj.getChatId());
		}

		return 0;
	}
}
