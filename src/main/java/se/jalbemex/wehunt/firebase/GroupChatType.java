package se.jalbemex.wehunt.firebase;

/**
 * The chat of a hunt area or hunt: messages under groups/<groupId>/chatMessages/.
 */
public class GroupChatType extends ChatType
{
	public GroupChatType(String groupId)
	{
		super(groupId);
	}

	@Override
	public String getChatPath()
	{
		return Chat.chatPath(chatId);
	}
}
