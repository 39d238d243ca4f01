/*
 * Buffers chat messages in memory and writes them to the default Realm in batches, while a live
 * query over all stored messages posts an added notification for each insertion. sharedInstance
 * creates the instance and schedules flushPendingMessages every 500 ms, so it must be called
 * before any flush; addChatMessage only queues.
 */
package se.jalbemex.wehunt.realm;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.firebase.ChatThreadObserver;

public class ChatMessageQueue
{
	/**
	 * One transaction per batch; a message that fails to copy, such as one with a duplicate
	 * primary key, is logged and skipped so the others still commit.
	 */
	public static void flushPendingMessages()
	{
		if(!instance.pendingMessages.isEmpty())
		{
			List<String> affectedGroupIds = new ArrayList<>();
			try(Realm realm = Realm.getDefaultInstance())
			{
				realm.executeTransaction((realm1)->
				{
					// Loops until empty rather than over a snapshot, so messages queued by other
					// threads mid-transaction join the same batch.
					while(!instance.pendingMessages.isEmpty())
					{
						ChatMessageRO message = instance.pendingMessages.remove(0);
						try
						{
							realm1.copyToRealm(message);
							if(!affectedGroupIds.contains(message.getChatId()))
								affectedGroupIds.add(message.getChatId());
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static ChatMessageQueue instance;

	/**
	 * Filled from any thread and drained on the scheduler thread; the copy-on-write list allows
	 * both without locking.
	 */
	public final CopyOnWriteArrayList<ChatMessageRO> pendingMessages;
	public final Realm realm;
	public final RealmResults<ChatMessageRO> results;
	public final OrderedRealmCollectionChangeListener<RealmResults<ChatMessageRO>> changeListener;

	public static ChatMessageQueue sharedInstance()
	{
		if(instance == null)
		{
			instance = new ChatMessageQueue();

			// Schedule flushing of pending messages to realm
			ScheduledExecutorService scheduler =
					Executors.newSingleThreadScheduledExecutor();
			scheduler.scheduleAtFixedRate
					(ChatMessageQueue::flushPendingMessages,
					        0, 500, TimeUnit.MILLISECONDS);


		}
		return instance;
	}

	public void addChatMessage(ChatMessageRO message)
	{
		pendingMessages.add(message);
	}

	public void deleteChatMessage(ChatMessageRO message)
	{
		try(Realm realm = Realm.getDefaultInstance())
		{
			realm.executeTransaction(realm1 ->
			{
				// The deleted notification is posted inside the transaction, even when no row had
				// that key.
				realm1.where(ChatMessageRO.class).equalTo("key", message.getKey()).findAll().deleteAllFromRealm();
				NSNotificationCenter.defaultCenter().postNotification(ChatThreadObserver.FIREBASE_CHATMESSAGE_DELETED, message);
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ChatMessageQueue()
	{
		pendingMessages = new CopyOnWriteArrayList<ChatMessageRO>();

		realm = Realm.getDefaultInstance();
		// findAllAsync needs a thread with a Looper, so the constructor must run on one; this
		// Realm stays open so the results keep updating.
		results = realm.where(ChatMessageRO.class).findAllAsync();
		changeListener = ChatMessageQueue::postInsertionNotifications;
		results.addChangeListener(changeListener);
	}

	public static void postInsertionNotifications(RealmResults<ChatMessageRO> results, OrderedCollectionChangeSet changeSet)
	{
		if(changeSet != null)
		{
			for(OrderedCollectionChangeSet.Range range : changeSet.getInsertionRanges())
			{
				for(int i = 0; i < range.length; i++)
				{
					// Maps range positions to rows, e.g. start 4 and length 2 posts rows 4 and 5;
					// a null change set posts nothing.
					ChatMessageRO chatMessage = results.get(range.startIndex + i);
					NSNotificationCenter.defaultCenter().postNotification(ChatThreadObserver.FIREBASE_CHATMESSAGE_ADDED, chatMessage);
				}
			}
		}
	}
}
