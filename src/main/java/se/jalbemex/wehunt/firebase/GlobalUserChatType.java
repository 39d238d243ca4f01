package se.jalbemex.wehunt.firebase;

/**
 * All one-to-one chats of one user: users/<userId>/chatMessages/ holds one child per other user,
 * each with the messages of that conversation. Its unread count covers every conversation.
 */
public class GlobalUserChatType extends ChatType
{
	public GlobalUserChatType(String userId)
	{
		super(userId);
	}

	@Override
	public String getChatPath()
	{
		return Chat.chatPathForUser(chatId);
	}
}
