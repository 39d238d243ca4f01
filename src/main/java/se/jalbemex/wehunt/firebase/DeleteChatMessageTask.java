/*
 * Deletes one chat message from Firebase and then its stored audio and image files, reporting the
 * outcome through a delegate. The constructor reads the message's JSON from Realm by key, so the
 * attachment paths are known before the database entry is gone. execute sends the deletion, and
 * onDeleteComplete cleans up storage and calls the delegate.
 */
package se.jalbemex.wehunt.firebase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import se.jalbemex.wehunt.realm.ChatMessageRO;

public class DeleteChatMessageTask
{
	public final ChatType chatType;
	public final DeleteChatMessageTaskDelegate delegate;
	public final String messageKey;
	/**
	 * Null when chatType is null, the key is not stored in Realm or parsing fails; then no storage
	 * files are deleted.
	 */
	public ChatMessage message;

	public interface DeleteChatMessageTaskDelegate
	{
		void deleteSuccess();
		void deleteError(Exception e);
	}

	public DeleteChatMessageTask(ChatType chatType, String messageKey, DeleteChatMessageTaskDelegate delegate)
	{
		this.chatType = chatType;
		this.delegate = delegate;
		this.messageKey = messageKey;

		try
		{
			Realm realm = Realm.getDefaultInstance();

			try {
				if (chatType != null) {
					ChatMessageRO realmChatMessage = realm.where(ChatMessageRO.class).equalTo("key", messageKey).findFirst();
					if (realmChatMessage != null) {
						message = new ChatMessage(new JSONObject(realmChatMessage.getJson()));
					}
				}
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
			if (realm != null) {
				realm.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void execute()
	{
		try
		{
			// Missing inputs become an exception so they reach the delegate through the same
			// deleteError path as other failures.
			if (messageKey == null || chatType == null || chatType.getChatPath() == null)
			{
				throw new NullPointerException();
			}

			Map<String, Object> updateChildrenMap = new HashMap<>();
			// A null value in updateChildren removes that node; the key is appended directly, so
			// the chat path must already end with a separator.
			updateChildrenMap.put(chatType.getChatPath().concat(messageKey), null);

			// User chats also hold the sender's own copy, which is removed in the same multi-path
			// update.
			if (chatType instanceof UserChatType)
			{
				UserChatType userChatType = (UserChatType)chatType;
				updateChildrenMap.put(userChatType.getMyChatCopyPath().concat(messageKey), null);
			}

			FirebaseConnection.sharedInstance().getDatabase().getReference().updateChildren(updateChildrenMap, this::onDeleteComplete);
		}

		catch (Exception e)
		{
			e.printStackTrace();
			if (delegate != null)
			{
				delegate.deleteError(e);
			}
		}
	}

	private void onDeleteComplete(DatabaseError databaseError, DatabaseReference databaseReference)
	{
		if (databaseError != null)
		{
			if (delegate != null)
			{
				delegate.deleteError(databaseError.toException());
			}
		}
		else
		{
			// Storage deletions are started without waiting for them, and deleteSuccess is
			// reported right after.
			if (message != null) {
				String audioPath = message.getAudioPath();
				if (audioPath != null) {
					StorageReference storageReference = FirebaseConnection.sharedInstance().getFirebaseStorage().child(audioPath);
					if (storageReference != null) {
						storageReference.delete();
					}
				}
				String imagePath = message.getImagePath();
				if (imagePath != null) {
					StorageReference storageReference = FirebaseConnection.sharedInstance().getFirebaseStorage().child(imagePath);
					if (storageReference != null) {
						storageReference.delete();
					}
				}
			}

			if (delegate != null)
			{
				delegate.deleteSuccess();
			}
		}
	}
}
