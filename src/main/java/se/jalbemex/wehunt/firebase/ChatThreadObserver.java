/*
 * Keeps the local Realm copy of one chat in step with Firebase Realtime Database by attaching two
 * subscriptions per message list: one stores newly added messages, the other deletes stored
 * messages that were removed remotely. Listening resumes just after the newest locally stored
 * message, or from ChatHelper.MAX_MESSAGE_AGE ago when nothing is stored. A sign-in notification
 * starts or tears down the subscriptions. Cancelled listeners can trigger a delayed full restart.
 * Every rebuild first removes the existing subscriptions held in the shared observers list.
 */
package se.jalbemex.wehunt.firebase;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import firebasehelpers.ChannelSubscription;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.realm.ChatMessageQueue;
import se.jalbemex.wehunt.realm.ChatMessageRO;

public class ChatThreadObserver
{
	public static String FIREBASE_CHATMESSAGE_ADDED = "firebaseChatMessageAdded";
	public static String FIREBASE_CHATMESSAGE_DELETED = "firebaseChatMessageDeleted";

	/**
	 * Messages whose key contains "LLMessage" and whose timestamp is below this epoch-millisecond
	 * value are stored as already read by addMessage.
	 */
	public static long FIREBASE_LIVE_TIMESTAMP = 1527206400000L;
	/**
	 * Every active Firebase subscription for this chat; observeMessagesSince fills it and
	 * removeObservers detaches and empties it, and Firebase callbacks also add to it while other
	 * code may be iterating.
	 */
	public final CopyOnWriteArrayList<ChannelSubscription> observers;
	public final ChatType chatType;
	public final FirebaseConnection firebaseConnection;

	/**
	 * Read once in the constructor for firstInstallTime; it stays null if the package lookup
	 * fails, which addMessage checks before use.
	 */
	public PackageInfo packageInfo;

	public ChatThreadObserver(FirebaseConnection firebaseConnection, ChatType chatType)
	{
		this.firebaseConnection = firebaseConnection;
		this.chatType = chatType;

		observers = new CopyOnWriteArrayList();

		try {
			PackageManager packageManager = WeHuntApplication.getContext().getPackageManager();
			packageInfo = packageManager.getPackageInfo(WeHuntApplication.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The selector is looked up by method name, so renaming handleFirebaseSignedInChanged
		// stops sign-in changes from reaching this object without any compile error.
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleFirebaseSignedInChanged", new Class[]{NSNotification.class}),
				FirebaseConnection.FIREBASE_SIGNED_IN_CHANGED_NOTIFICATION, null);

		// Subscribes at once only when a user is already signed in; otherwise the sign-in
		// notification starts it later.
		if (firebaseConnection.getSignedInUserId() != null) {
			observeFromLatestMessage();
		}
	}

	/**
	 * Resumes listening just after the newest message stored locally for this chat, or from
	 * MAX_MESSAGE_AGE before now when none is stored or the lookup fails.
	 */
	public final void observeFromLatestMessage()
	{
		try
		{
			Realm realm = Realm.getDefaultInstance();
			ChatMessageRO chatMessage;

			try {
				RealmResults<ChatMessageRO> realmChatMessages = realm.where(ChatMessageRO.class).equalTo("chatId", this.chatType.getChatId()).findAll();
				realmChatMessages = realmChatMessages.sort("timestamp", Sort.DESCENDING);

				// first() throws on an empty result, so a chat with no stored messages passes
				// through both catch blocks and ends at the age-based fallback below.
				chatMessage = realmChatMessages.first();
				if (chatMessage != null) {
					observeMessagesSince(chatMessage.getTimestamp());
				}
			} catch (Throwable e) {
				// The Realm is closed before rethrowing so the outer catch never leaves it open; a
				// failure while closing is attached as suppressed.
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
			// Returning here skips the fallback, so subscriptions are built only once per call.
			if (chatMessage != null) {
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Fallback window: only messages no older than MAX_MESSAGE_AGE are fetched.
		long timestamp = System.currentTimeMillis();
		observeMessagesSince(timestamp - ChatHelper.MAX_MESSAGE_AGE);
	}

	/**
	 * Signing in resubscribes from the latest stored message; signing out detaches every listener
	 * so no callbacks arrive without a user.
	 */
	public void handleFirebaseSignedInChanged(NSNotification notification)
	{
		if (firebaseConnection.getSignedInUserId() != null)
		{
			observeFromLatestMessage();
		}
		else
		{
			removeObservers();
		}
	}

	public final void restartObservers() {
		observeFromLatestMessage();
	}

	/**
	 * Replaces all current subscriptions; timestampMillis is the newest message already stored, so
	 * only later ones are fetched for storage.
	 */
	public final void observeMessagesSince(long timestampMillis)
	{
		// Clearing first keeps repeated calls from sign-in changes and retries from stacking
		// duplicate listeners.
		removeObservers();

		// A global user chat is a parent node whose children are separate threads, so message
		// listeners are attached per child as each child is reported.
		if (chatType instanceof GlobalUserChatType)
		{
			// Ordered by key only to enumerate the thread nodes; the messages themselves are
			// handled by the inner queries.
			Query query = firebaseConnection.getDatabase().getReference().child(this.chatType.getChatPath()).orderByKey();
			ChannelSubscription observer = new ChannelSubscription(query);

			ChildEventListener listener = new ChildEventListener() {
				@Override
				public void onChildAdded(@NonNull DataSnapshot snapshot, String prevChildKey)
				{
					// Deletions are watched only for messages within MAX_MESSAGE_AGE of the moment
					// this thread node is reported.
					long oldestMessageTime = (System.currentTimeMillis() - ChatHelper.MAX_MESSAGE_AGE);
					Query query = snapshot.getRef().orderByChild("timestamp").startAt(oldestMessageTime);
					ChannelSubscription observer = new ChannelSubscription(query);

					ChildEventListener deleteListener = new ChildEventListener()
					{
						@Override
						public void onCancelled(@NonNull DatabaseError error) {

						}

						@Override
						public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

						}

						@Override
						public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

						}

						@Override
						public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

						}

						@Override
						public void onChildRemoved(@NonNull DataSnapshot snapshot) {
							// The removed child is rebuilt into a ChatMessage from its last value
							// and passed to deleteMessage; a parse failure is logged and that
							// removal is skipped.
							try {
								String key = snapshot.getKey();
								Map messageDictionary = (Map)snapshot.getValue();

								ChatMessage chatMessage = new ChatMessage(key, messageDictionary);
								deleteMessage(chatMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					observer.addListener(deleteListener);
					ChatThreadObserver.this.observers.add(observer);

					// startAt is inclusive, so the +1 skips the message already stored: with the
					// newest stored at 1000 ms, listening begins at 1001.
					query = snapshot.getRef().orderByChild("timestamp").startAt(timestampMillis + 1);
					observer = new ChannelSubscription(query);

					ChildEventListener listener = new ChildEventListener() {
						@Override
						public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
							try {
								String key = snapshot.getKey();
								Map messageDictionary = (Map)snapshot.getValue();

								ChatMessage chatMessage = new ChatMessage(key, messageDictionary);
								addMessage(chatMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onChildChanged(DataSnapshot snapshot, String previousChildName) { }
						@Override
						public void onChildMoved(DataSnapshot snapshot, String previousChildName) { }
						@Override
						public void onChildRemoved(DataSnapshot snapshot) { }
						@Override
						public void onCancelled(DatabaseError error) {
							// If the connection allows a retry, the whole observer set is rebuilt
							// after 5000 ms on a one-off Timer that cancels itself after running.
							if (FirebaseConnection.sharedInstance().shouldRetry()) {
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() { restartObservers(); timer.cancel(); }
								}, 5000);
							}
						}
					};

					observer.addListener(listener);
					ChatThreadObserver.this.observers.add(observer);
				}

				@Override
				public void onChildChanged(DataSnapshot snapshot, String previousChildName) { }
				@Override
				public void onChildMoved(DataSnapshot snapshot, String previousChildName) { }
				@Override
				public void onChildRemoved(DataSnapshot snapshot) { }
				@Override
				public void onCancelled(DatabaseError error) {
					// Cancelling the parent listener also schedules a full restart, and the
					// restart removes the per-thread subscriptions too.
					if (FirebaseConnection.sharedInstance().shouldRetry()) {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() { restartObservers(); timer.cancel(); }
						}, 5000);
					}
				}
			};

			observer.addListener(listener);
			observers.add(observer);
		}
		else
		{
			// Other chat types keep messages directly under the chat path, so both subscriptions
			// are attached to it at once.
			Query query = firebaseConnection.getDatabase().getReference().child(this.chatType.getChatPath());

			// Example: with MAX_MESSAGE_AGE of one day, remote deletions are only seen for
			// messages sent in the last day.
			long oldestMessageTime = (System.currentTimeMillis() - ChatHelper.MAX_MESSAGE_AGE);

			// Add an observer to listen to messages that are to be deleted from the realm db.
			Query messagesToDelete = query.orderByChild("timestamp").startAt(oldestMessageTime);
			ChannelSubscription observer = new ChannelSubscription(messagesToDelete);

			ChildEventListener deleteListener = new ChildEventListener()
			{
				@Override
				public void onCancelled(@NonNull DatabaseError error) {

				}

				@Override
				public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

				}

				@Override
				public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

				}

				@Override
				public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

				}

				@Override
				public void onChildRemoved(@NonNull DataSnapshot snapshot) {
					try {
						String key = snapshot.getKey();
						Map messageDictionary = (Map)snapshot.getValue();

						ChatMessage chatMessage = new ChatMessage(key, messageDictionary);
						deleteMessage(chatMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			observer.addListener(deleteListener);
			observers.add(observer);

			// Add an observer to listen to new messages and add these to the realm db.
			Query query2 = query.orderByChild("timestamp").startAt(timestampMillis + 1);
			ChannelSubscription observer2 = new ChannelSubscription(query2);

			ChildEventListener listener = new ChildEventListener() {
				@Override
				public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
					try {
						String key = snapshot.getKey();
						Map messageDictionary = (Map)snapshot.getValue();

						ChatMessage chatMessage = new ChatMessage(key, messageDictionary);
						addMessage(chatMessage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onChildChanged(DataSnapshot snapshot, String previousChildName) { }
				@Override
				public void onChildMoved(DataSnapshot snapshot, String previousChildName) { }
				@Override
				public void onChildRemoved(DataSnapshot snapshot) { }

				@Override
				public void onCancelled(DatabaseError error) {
					if (FirebaseConnection.sharedInstance().shouldRetry()) {
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() { restartObservers(); timer.cancel(); }
						}, 5000);
					}
				}
			};

			observer2.addListener(listener);
			observers.add(observer2);
		}
	}

	/**
	 * Detaches each subscription and drops it from the list; the copy-on-write iterator walks a
	 * snapshot, so removing entries during the loop does not skip any.
	 */
	public void removeObservers() {
		if (observers != null) {
			for (ChannelSubscription observer : observers) {
				observer.removeListener();
				observers.remove(observer);
			}
		}
	}

	/**
	 * Builds a detached ChatMessageRO with the same fields addMessage stores, so ChatMessageQueue
	 * can match and delete the stored copy.
	 */
	public final void deleteMessage(ChatMessage chatMessage) {
		ChatMessageRO realmChatMessage = new ChatMessageRO();
		// For global user chats the stored receiver is the other party relative to this chat's id:
		// the message's receiver if the sender is the chat id, otherwise the sender; other chat
		// types store null.
		final String receiverUserId = (chatType instanceof GlobalUserChatType) ? (chatMessage.getSenderUserId().equals(chatType.getChatId()) ? chatMessage.getReceiverUserId() : chatMessage.getSenderUserId()) : null;
		realmChatMessage.set(chatMessage.getKey(), chatType.getChatId(), chatMessage.getSenderUserId(), receiverUserId, chatMessage.getTimestamp(), chatMessage.getJSON().toString());
		ChatMessageQueue.sharedInstance().deleteChatMessage(realmChatMessage);
	}

	/**
	 * Converts the Firebase message into a ChatMessageRO, marks it read in the cases below, and
	 * queues it for storage.
	 */
	public final void addMessage(ChatMessage chatMessage) {
		ChatMessageRO realmChatMessage = new ChatMessageRO();
		final String receiverUserId = (chatType instanceof GlobalUserChatType) ? (chatMessage.getSenderUserId().equals(chatType.getChatId()) ? chatMessage.getReceiverUserId() : chatMessage.getSenderUserId()) : null;
		realmChatMessage.set(chatMessage.getKey(), chatType.getChatId(), chatMessage.getSenderUserId(), receiverUserId, chatMessage.getTimestamp(), chatMessage.getJSON().toString());

		// If the signed-in user sent the msg, or the msg was sent before the app was installed, or it is an LLMessage sent before FIREBASE_LIVE_TIMESTAMP, set the message as read.
		if (chatMessage.getSenderUserId().equals(FirebaseConnection.sharedInstance().getSignedInUserId()) ||
				(packageInfo != null && chatMessage.getTimestamp() < packageInfo.firstInstallTime) ||
				(chatMessage.getKey().contains("LLMessage") && chatMessage.getTimestamp() < FIREBASE_LIVE_TIMESTAMP)) {
			realmChatMessage.setRead(true);
		}

		ChatMessageQueue.sharedInstance().addChatMessage(realmChatMessage);
	}

	public ChatType getChatType() {
		return chatType;
	}
}
