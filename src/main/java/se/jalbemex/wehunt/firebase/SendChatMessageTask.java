/*
 * Sends one message. execute reserves a push key under the chat path before any upload, so the
 * attachment file names and the database entry share that key. The message is assembled while the
 * image and audio uploads are started, and it is written only once they all finish. Every failure
 * reaches the same reportError, whether it is a missing chat path or user, a failed upload or a
 * failed database write. No step retries.
 */
package se.jalbemex.wehunt.firebase;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one message: uploads its image and voice recording to Storage, then writes the message
 * under the chat path (for user chats also into the sender's own copy, in the same multi-path
 * update) and reports the outcome to the delegate, which may be null.
 */
public class SendChatMessageTask
{
	public final ChatType chatType;
	public final String text;
	public final Bitmap image;
	public final String audioPath;
	public final SendChatMessageTaskDelegate delegate;
	/**
	 * Set by execute before any upload; it is both the message's database key and the file name of
	 * its attachments.
	 */
	public String messageKey;

	public interface SendChatMessageTaskDelegate
	{
		void chatSuccess();
		void chatError(Exception e);
	}

	public SendChatMessageTask(ChatType chatType, String text, Bitmap image, String audioPath, SendChatMessageTaskDelegate delegate)
	{
		this.chatType = chatType;
		this.text = text;
		this.image = image;
		this.audioPath = audioPath;
		this.delegate = delegate;
	}

	public void execute()
	{
		try
		{
			// A missing chat path or signed-in user is reported through chatError by the catch below.
			if (chatType == null || chatType.getChatPath() == null || FirebaseConnection.sharedInstance().getSignedInUserId() == null)
			{
				throw new NullPointerException();
			}

			DatabaseReference root = FirebaseConnection.sharedInstance().getDatabase().getReference();
			// push() makes the key on the client without writing anything, so nothing is stored if
			// a later step fails.
			messageKey = root.child(chatType.getChatPath()).push().getKey();

			ChatMessage message = new ChatMessage(messageKey, new JSONObject());
			message.putString("senderUserId", FirebaseConnection.sharedInstance().getSignedInUserId());
			if (chatType instanceof UserChatType)
			{
				// Only user chats name a receiver; group and global chats leave it out.
				message.putString("receiverUserId", chatType.getChatId());
			}

			List<Task<?>> uploads = new ArrayList<>();
			StorageReference storage = FirebaseConnection.sharedInstance().getFirebaseStorage();
			if (image != null)
			{
				// For a chat id "abc" and key "k1" the image goes to chatImages/abc/k1.jpg; the
				// audio below uses chatAudio/abc/k1.aac.
				message.setImagePath("chatImages/" + chatType.getChatId() + "/" + messageKey + ".jpg");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// JPEG quality is 80 on the 0 to 100 scale.
				image.compress(Bitmap.CompressFormat.JPEG, 80, out);
				uploads.add(storage.child(message.getImagePath()).putBytes(out.toByteArray()));
			}
			if (audioPath != null)
			{
				message.setAudioPath("chatAudio/" + chatType.getChatId() + "/" + messageKey + ".aac");
				uploads.add(storage.child(message.getAudioPath()).putFile(Uri.fromFile(new File(audioPath))));
			}
			if (text != null && !text.isEmpty())
			{
				// With an image the text is its caption.
				message.putString(image != null ? "imageCaption" : "messageText", text);
			}

			// The message is written only after every attachment is stored.
			Tasks.whenAll(uploads).addOnCompleteListener(task -> {
				// With no attachments the list is empty, and whenAll of an empty list completes
				// successfully at once, so the message is written straight away; one failed upload
				// skips the write.
				if (task.isSuccessful())
				{
					writeMessage(root, message);
				}
				else
				{
					reportError(task.getException());
				}
			});
		}
		catch (Exception e)
		{
			reportError(e);
		}
	}

	public final void writeMessage(DatabaseReference root, ChatMessage message)
	{
		try
		{
			Map<String, Object> messageMap = message.toMap();
			// The placeholder is replaced by the database server's own time when the write lands.
			messageMap.put("timestamp", ServerValue.TIMESTAMP);

			Map<String, Object> updateChildrenMap = new HashMap<>();
			// Both copies go in one updateChildren, so the user chat's two copies are written
			// together or not at all.
			updateChildrenMap.put(chatType.getChatPath().concat(messageKey), messageMap);
			if (chatType instanceof UserChatType)
			{
				updateChildrenMap.put(((UserChatType) chatType).getMyChatCopyPath().concat(messageKey), messageMap);
			}

			root.updateChildren(updateChildrenMap, this::onWriteComplete);
		}
		catch (Exception e)
		{
			reportError(e);
		}
	}

	private void onWriteComplete(DatabaseError databaseError, DatabaseReference databaseReference)
	{
		if (databaseError != null)
		{
			// A rejected write reaches the delegate as an exception, the same as an upload
			// failure.
			reportError(databaseError.toException());
		}
		else if (delegate != null)
		{
			delegate.chatSuccess();
		}
	}

	private void reportError(Exception e)
	{
		// The stack trace is printed even when there is no delegate to tell.
		e.printStackTrace();
		if (delegate != null)
		{
			delegate.chatError(e);
		}
	}
}
