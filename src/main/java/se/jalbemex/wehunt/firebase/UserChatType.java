package se.jalbemex.wehunt.firebase;

import io.realm.Realm;
import io.realm.RealmResults;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.realm.ChatMessageRO;

/**
 * The one-to-one chat of the signed-in user with the user chatId. Each message is written twice:
 * into the other user's copy (users/<other>/chatMessages/<me>/) and into the own copy
 * (users/<me>/chatMessages/<other>/). Locally the messages are stored under the signed-in user's
 * chat id with the other user as privateChatId (see ChatThreadObserver).
 */
public class UserChatType extends ChatType
{
	public UserChatType(String userId)
	{
		super(userId);
	}

	public static String getSignedInUserId()
	{
		return FirebaseConnection.sharedInstance().getSignedInUserId();
	}

	@Override
	public String getChatPath()
	{
		return Chat.chatPathForUser(chatId) + getSignedInUserId() + "/";
	}

	public String getMyChatCopyPath()
	{
		return Chat.chatPathForUser(getSignedInUserId()) + chatId + "/";
	}

	@Override
	public long getUnreadMessagesCount()
	{
		try (Realm realm = Realm.getDefaultInstance())
		{
			return realm.where(ChatMessageRO.class).equalTo("chatId", getSignedInUserId()).equalTo("privateChatId", chatId).equalTo("read", false).count();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void markAllAsRead()
	{
		try (Realm realm = Realm.getDefaultInstance())
		{
			realm.executeTransaction(localRealm -> {
				RealmResults<ChatMessageRO> chatMessages = localRealm.where(ChatMessageRO.class).equalTo("chatId", getSignedInUserId()).equalTo("privateChatId", chatId).equalTo("read", false).findAll();
				for (ChatMessageRO chatMessage : chatMessages)
				{
					chatMessage.setRead(true);
				}
			});
			NSNotificationCenter.defaultCenter().postNotification(ChatHelper.REALM_CHAT_MESSAGE_READ, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
