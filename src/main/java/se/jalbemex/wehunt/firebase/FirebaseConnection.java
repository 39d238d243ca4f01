/*
 * Keeps the app's Firebase Realtime Database session: it signs in with a custom token fetched from
 * the backend, subscribes to one "/channels/<id>" stream per relevant group or user, and passes
 * new channel events on to HCEventsManager. Hunt-data notifications call cleanupStaleListeners,
 * which works out the wanted channel ids and adds or drops subscriptions. Each channel resumes
 * after a created/timestamp pair that is cached in memory and in Realm. Events arrive on Firebase
 * callbacks and go into eventQueue. A 1000 ms poll on a background HandlerThread drains the queue
 * and posts each event to the main thread. init must run before events can flow, and deinit undoes
 * it.
 */
package se.jalbemex.wehunt.firebase;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCUser;
import com.briririx.connect.v2.channels.HCChannelEvent;
import com.briririx.connect.v2.channels.HCEventsManager;

import firebasehelpers.ChannelSubscription;
import firebasehelpers.CustomTokenRequest;
import firebasehelpers.PendingChannelEvent;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.realm.LatestChannelEventCreationTimeRO;

public class FirebaseConnection {
	public static final boolean DEBUG_LOGGING = false;
	
	/**
	 * Set only inside sharedInstance; currentInstance returns it as is, so it is null until
	 * sharedInstance has run once.
	 */
	public static FirebaseConnection instance = null;
	
	/* Observer keys */
	public final ConcurrentHashMap<String, ChannelSubscription> channelListeners = new ConcurrentHashMap();
	/**
	 * Ids whose resume point is still being loaded; together with channelListeners it stops
	 * requestChannelLoad from starting a second load for the same channel.
	 */
	public final CopyOnWriteArrayList<String> pendingChannels = new CopyOnWriteArrayList();

	/**
	 * Written from Firebase callbacks and drained on the handler thread, so a copy-on-write list
	 * lets both sides touch it without extra locking.
	 */
	public final CopyOnWriteArrayList<PendingChannelEvent> eventQueue = new CopyOnWriteArrayList();

	/* Chat observers */
	public final ArrayList<ChatThreadObserver> groupChatObservers = new ArrayList();
	public final ArrayList<ChatThreadObserver> userChatObservers = new ArrayList();

	public FirebaseAuth.IdTokenListener idTokenListener;
	public FirebaseAuth.AuthStateListener authStateListener;

	public static FirebaseConnection currentInstance() {
		return instance;
	}
	
	public String signedInUserId;

	/**
	 * Keeps at most one CustomTokenRequest in flight; it is cleared when that request finishes,
	 * whether or not a token came back.
	 */
	public boolean tokenRequestInProgress = false;
	
	/**
	 * The ".info/connected" listener is added inside the null check, so it is registered once per
	 * process and updates connected on every change.
	 */
	public static synchronized FirebaseConnection sharedInstance() {
		if (instance == null) {
			instance = new FirebaseConnection();

            database = FirebaseDatabase.getInstance();
            database.setLogLevel(Logger.Level.DEBUG);
			database.setPersistenceEnabled(false);
			// 50 * 1000 * 1000 = 50,000,000 bytes; the limit is set while persistence is turned
			// off.
			database.setPersistenceCacheSizeBytes(50 * 1000 * 1000);
			database.getReference(".info/connected").addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot snapshot) {
					FirebaseConnection.currentInstance().connected = snapshot.getValue(Boolean.class);
					if(FirebaseConnection.instance.connected) {
						Log.d("FirebaseConnection", "connected");
					} else {
						Log.d("FirebaseConnection", "disconnected");
					}

					// Posted on every connect and disconnect so that observers can reread
					// isConnected.
					NSNotificationCenter.defaultCenter().postNotification(FIREBASE_CONNECTION_CHANGED_NOTIFICATION, null);
				}

				@Override
				public void onCancelled(@NonNull DatabaseError error) {
					Log.w("FirebaseConnection", "connectedRef listener was cancelled");
				}
			});

		}
		return instance;
	}
	
	public static String FIREBASE_CONNECTION_CHANGED_NOTIFICATION = "firebaseConnectionChangedNotification";
	
	public static String FIREBASE_SIGNED_IN_CHANGED_NOTIFICATION = "firebaseSignedInChangedNotification";
	
	public static FirebaseDatabase database;
	public StorageReference storageRef;
	
	public Handler handler;
	/**
	 * Started only in init, and only while handler is null, because starting a HandlerThread a
	 * second time throws.
	 */
	public final HandlerThread handlerThread = new HandlerThread("WeHunt-ChannelEventsHandlerThread");
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public Runnable pollRunnable;

	/**
	 * Constant false, so cleanupStaleListeners depends only on signedInToFirebase.
	 */
	public final Boolean disabled = false;

	public boolean signedInToFirebase;
	public Date signedInDate;

	/**
	 * In-memory copies of the Realm rows written by storeTimestamps; catchUpChannel reads
	 * latestTimestamps and loadChannelTimestamp reads latestCreatedTimes first.
	 */
	public final HashMap<String, Long> latestTimestamps = new HashMap<>();
	public final HashMap<String, Long> latestCreatedTimes = new HashMap<>();

	/**
	 * Fetches a new custom token when the app still has a user id but Firebase has dropped its
	 * user.
	 */
	private void onIdTokenChanged(FirebaseAuth auth) {
		if (signedInUserId != null && auth.getCurrentUser() == null) {
			requestCustomToken();
		}
	}

	private void onAuthStateChanged(FirebaseAuth auth) {
		if (signedInUserId != null && auth.getCurrentUser() == null) {
			requestCustomToken();
		}
	}

	/**
	 * Stops the poll and drops queued main-thread dispatches first, so no event reaches
	 * HCEventsManager while the subscriptions are torn down. signedInUserId is cleared before the
	 * sign-out, so shouldRetry stops any pending token retry.
	 */
	public void deinit() {
		if (handler != null) {
			handler.removeCallbacks(pollRunnable);
		}
		mainHandler.removeCallbacksAndMessages(null);
		eventQueue.clear();
		pollRunnable = null;
		storageRef = null;
		removeAllObservers();

		NSNotificationCenter.defaultCenter().removeObserver(this);
		if (authStateListener != null) {
			FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
			authStateListener = null;
		}

		if (idTokenListener != null) {
			FirebaseAuth.getInstance().removeIdTokenListener(idTokenListener);
			idTokenListener = null;
		}

		if (groupChatObservers != null) {
			for (ChatThreadObserver groupChatThreadObserver : groupChatObservers) {
				groupChatThreadObserver.removeObservers();
				NSNotificationCenter.defaultCenter().removeObserver(groupChatThreadObserver);
			}
			groupChatObservers.clear();
		}

		if (userChatObservers != null) {
			for (ChatThreadObserver chatThreadObserver : userChatObservers) {
				chatThreadObserver.removeObservers();
				NSNotificationCenter.defaultCenter().removeObserver(chatThreadObserver);
			}
			userChatObservers.clear();
		}

		signedInUserId = null;
		if (isSignedInToFirebase()) {
			setSignedInToFirebase(false);
			FirebaseAuth.getInstance().signOut();
		}
	}
	
	/**
	 * Runs the listener at once only when the database is connected and Firebase sign-in has
	 * succeeded; otherwise it waits in connectionListeners until the next successful sign-in calls
	 * notifyConnectionAvailable.
	 */
	public void getConnection(FirebaseGetConnectionListener listener) {
		if (connected && signedInToFirebase) {
			listener.onFirebaseConnectionAvailable();
		} else {
			connectionListeners.add(listener);
		}
	}
	
	public FirebaseDatabase getDatabase() {
		return FirebaseConnection.database;
	}

	/**
	 * Created on first use and dropped by deinit, so the next call after deinit creates a new
	 * reference.
	 */
	public StorageReference getFirebaseStorage() {
		if (storageRef == null) {
			storageRef = FirebaseStorage.getInstance().getReference();
		}

		return storageRef;
	}

	/**
	 * The currently signed in user id
	 */
	public String getSignedInUserId() {
		return signedInUserId;
	}
	
	public void handleActiveGroupChanged(NSNotification notification) {
		cleanupStaleListeners();
	}

	/**
	 * Called by NSNotification
	 */
	public void handleGroupsChangedNotification(NSNotification notification) {
		// Seeds a Realm row with created 0 for each member hunt area; loadChannelTimestamp treats
		// 0 as unknown and fetches the channel's latest event.
		for (HuntAreaGroup huntAreaGroup : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
			if (huntAreaGroup.getEntityId() != null && huntAreaGroup.isMember()) {
				createTimestampIfAbsent("_system_" + huntAreaGroup.getEntityId(), 0, 0);
			}
		}
		
		for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getAllHuntGroups()) {
			// Unfinished hunt groups get their updated time as the resume point, so only events
			// newer than the group's last update are delivered. createTimestampIfAbsent leaves any
			// row that already exists.
			if (huntGroup.getEntityId() != null && !huntGroup.isFinished()) {
				long lastEventTime = huntGroup.getUpdated().getTime();
				createTimestampIfAbsent("_system_" + huntGroup.getEntityId(), lastEventTime, lastEventTime);
			}
		}

		cleanupStaleListeners();
		refreshChatThreadObservers();
	}

	public void init(String userId) {
		// NSSelector finds handlers by name and parameter type, so renaming any of these public
		// handler methods or changing its signature silently stops that notification.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntAreaGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppPausedStatusNotification", new Class[] { NSNotification.class }), "AppPausedStatus", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChanged", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
		
		this.signedInUserId = userId;
		
		List<String> deleteKeys = new ArrayList<>();

		if(this.handler == null) {
			// The null check makes repeated init calls reuse the running thread and handler.
			this.handlerThread.start();
			this.handler = new Handler(handlerThread.getLooper());
		}

		// Drains the queue in insertion order on the handler thread and hands each event to the
		// main thread, where the observers of its notifications update views and LiveData. A
		// failing event is recorded there; the finally block reposts the drain every 1000 ms.
		this.pollRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					while (eventQueue.size() > 0) {
						PendingChannelEvent ce = eventQueue.remove(0);
						JSONObject data = ce.getEventData();
						mainHandler.post(() -> {
							try {
								dispatchChannelEvent(ce.getChannelId(), data);
							} catch (Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						});
					}
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				} finally {
					handler.postDelayed(this, 1000);
				}
			}
		};

		// The first drain runs 1000 ms after init, and each run reposts itself from its finally
		// block, so the poll keeps running until deinit removes pollRunnable.
		handler.postDelayed(this.pollRunnable, 1000);

		cleanupStaleListeners();

		// Any existing Firebase user is signed out so that the session is rebuilt with a token for
		// userId.
		if(FirebaseAuth.getInstance().getCurrentUser() != null) {
			FirebaseAuth.getInstance().signOut();
		}

		// Firebase calls a newly added listener with the current auth state; with no user signed
		// in, this leads to requestCustomToken.
		registerAuthListeners();
	}

	public final List<FirebaseGetConnectionListener> connectionListeners = new ArrayList<>();
	
	public boolean connected = false;

	public boolean isConnected() {
		return connected;
	}

	public boolean isSignedInToFirebase() {
		return signedInToFirebase;
	}

	/**
	 * Deletes only the Realm row; the in-memory caches keep their values.
	 */
	public void removeTimestamp(final String channelId) {
		try (Realm realm = Realm.getDefaultInstance()) {
			realm.executeTransaction(deleteRealm -> FirebaseConnection.deleteTimestampFromRealm(channelId, deleteRealm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * False once deinit has cleared signedInUserId, which ends the 3 s token-retry loop.
	 */
	public boolean shouldRetry() {
		return signedInUserId != null;
	}
	
	/**
	 * Synchronized with startChannelListener, so the checks and updates on the two collections do
	 * not interleave. A second request for the same id while its load is pending, or after it is
	 * subscribed, returns at once.
	 */
	public final synchronized void requestChannelLoad(String channelId) {
		if (channelListeners.get(channelId) != null ||
				pendingChannels.contains(channelId)) {
			return;
		}

		pendingChannels.add(channelId);
		loadChannelTimestamp(channelId);
	}

	/**
	 * The query ordered by "created" starts at created + 1, so only events newer than the resume
	 * point are delivered; with created 5000, the first child has created >= 5001. onChildAdded
	 * fires for each matching stored child and then for new ones.
	 */
	public final synchronized void startChannelListener(String channelId, long created) {
		if(channelListeners.get(channelId) != null) {
			return;
		}
		
		Query messageQuery = database.getReference()
				.child("/channels/" + channelId)
				.orderByChild("created")
				.startAt(created + 1);
		
		ChildEventListener listener = new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
				try {
					// A child that is not a map, or has no usable fields, fails here and is
					// skipped by the catch without being queued.
					Map<String, Object> data = ((Map)snapshot.getValue());
					JSONObject messageData = new JSONObject(data);
					catchUpChannel(channelId, messageData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {

			}

			// Removing the entry lets the cleanup 13 s later call requestChannelLoad for this id
			// again.
			@Override
			public void onCancelled(DatabaseError error) {
				channelListeners.remove(channelId);
				scheduleCleanup();
			}
		};

		ChannelSubscription subscription = new ChannelSubscription(messageQuery);
		subscription.addListener(listener);
		
		channelListeners.put(channelId, subscription);
		pendingChannels.remove(channelId);
	}
	
	public final void enqueueEvent(String channelId, JSONObject eventData) { 
		eventQueue.add(new PendingChannelEvent(channelId, eventData));
	}
	
	/**
	 * Each call posts a cleanup to the main thread that runs after 13000 ms (13 s).
	 */
	public final void scheduleCleanup() {
		// Check again after a short delay
		mainHandler.postDelayed(this::cleanupStaleListeners, 13000);
	}
	
	/**
	 * Compares the event's timestamp with the last dispatched one. With latest 2000 and an event
	 * at 1500, the event is queued and a one-time read queues every child with timestamp >= 1501
	 * behind it. Otherwise, or when "timestamp" is missing or unreadable, the event is queued
	 * alone.
	 */
	public final void catchUpChannel(String channelId, JSONObject eventData) {
        try {
            long eventTimstamp = eventData.getLong("timestamp");

			Long latestTimestamp = latestTimestamps.get(channelId);

            if (latestTimestamp != null && latestTimestamp > eventTimstamp) {
            	enqueueEvent(channelId, eventData);
                // We need to catch up this channel before we can dispatch subsequent events...
                Query messageQuery = FirebaseConnection.database.getReference()
                    .child("/channels/" + channelId)
                    .orderByChild("timestamp")
                    .startAt(eventTimstamp + 1);

				messageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						for(DataSnapshot snap : snapshot.getChildren()){
							JSONObject eventData = new JSONObject((HashMap) snap.getValue());
							enqueueEvent(channelId, eventData);
						}
					}

					@Override
					public void onCancelled(DatabaseError error) {
						Exception ex = error.toException();
						ex.printStackTrace();
					}
				});

            } else {
                enqueueEvent(channelId, eventData);
            }

        } catch (Exception e) {
            e.printStackTrace();
            enqueueEvent(channelId, eventData);
        }
	}
	
	/**
	 * Orders by key and takes the last entry; the snapshot is a map with one key whose value is
	 * the event, and its created and timestamp become the resume point.
	 */
	public final void fetchLatestTimestamp(String channelId) {
		Query messageQuery = FirebaseConnection.database.getReference()
				.child("/channels/" + channelId)
				.orderByKey()
				.limitToLast(1);
		
		messageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				try {
					Map data = (Map)snapshot.getValue();
					JSONObject messageData = new JSONObject(data);
					Iterator keys = messageData.keys();
					messageData = messageData.getJSONObject((String)keys.next());
					storeTimestamps(channelId, messageData.getLong("created"), messageData.getLong("timestamp"));
					startChannelListener(channelId, messageData.getLong("created"));
				} catch (Exception e) {
					e.printStackTrace();
					storeTimestamps(channelId, System.currentTimeMillis() - 86400000, System.currentTimeMillis() - 86400000);
					startChannelListener(channelId, System.currentTimeMillis() - 86400000);
				}
			}

			@Override
			public void onCancelled(DatabaseError error) {
				// Clears both collections so the scheduled cleanup can request this channel again.
				pendingChannels.remove(channelId);
				channelListeners.remove(channelId);
				scheduleCleanup();
			}
		});
	}
	
	/**
	 * Tries three sources for the resume point in order: the memory cache, the Realm row (a
	 * created value of 0 counts as unknown), then a remote fetch of the channel's latest event.
	 */
	public final void loadChannelTimestamp(String channelId) {
		if(latestCreatedTimes.get(channelId) != null) {
			startChannelListener(channelId, latestCreatedTimes.get(channelId));
			return;
		}

		try (Realm realm = Realm.getDefaultInstance()) {
			RealmResults<LatestChannelEventCreationTimeRO> timestamps = realm.where(LatestChannelEventCreationTimeRO.class)
					.equalTo("channelId", channelId)
					.findAll();

			if (timestamps.size() > 0) {
				long created=timestamps.first().getCreated();
				if( created > 0) {
					startChannelListener(channelId, created);
				} else {
					fetchLatestTimestamp(channelId);
				}

				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fetchLatestTimestamp(channelId);

		// "_system_" is stripped, so "_system_abc" looks up group "abc". A known group with no
		// stored row is announced as stale, and "now" is stored as its resume point while the
		// remote fetch is still pending; the fetch stores its own values when it returns.
		HCGroup group = HuntDataManager.sharedInstance().getGroupWithId(channelId.replace("_system_", ""));
		if (group != null && !HuntDataManager.sharedInstance().loadInProgress()) {
			NSNotificationCenter.defaultCenter().postNotification("HCEventsManagerStaleGroup", group);
			
			storeTimestamps(channelId, System.currentTimeMillis(), System.currentTimeMillis());
		}
	}
	
	/**
	 * signInWithToken only starts an async sign-in, so tokenRequestInProgress is cleared before
	 * that sign-in completes; sign-in failures retry through TokenRetryTask.
	 */
	public final void requestCustomToken() {
		if (tokenRequestInProgress) {
			return;
		}

		tokenRequestInProgress = true;
		
		CustomTokenRequest request = new CustomTokenRequest(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
			@Override
			public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {

			}

			@Override
			public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error) {
				String customToken = ((CustomTokenRequest)requestHandler).getCustomToken();
				
				if (customToken != null) {
					signInWithToken(customToken);
				} else {
					// Just try again in 3 seconds if we failed
					mainHandler.postDelayed(() -> {
						if (sharedInstance().shouldRetry()) {
							sharedInstance().requestCustomToken();
						}
					}, 3000);
				}

				tokenRequestInProgress = false;
			}
		});
		request.asyncExecute();
	}

	/**
	 * The list is cleared after the loop, so each waiting listener is called once per successful
	 * sign-in.
	 */
	public final void notifyConnectionAvailable() {
		for (FirebaseGetConnectionListener connectionListener : connectionListeners) {
			connectionListener.onFirebaseConnectionAvailable();
		}
		
		connectionListeners.clear();
	}

	/**
	 * The "data" string maps entity-type keys to ids and is inverted into id to type. With data
	 * {"groupId":"g1"}, a string entity whose "id" is "g1" becomes an HCGroup. Entities that are
	 * not strings, or whose id is not listed, are skipped.
	 */
	public final void dispatchChannelEvent(String channelId, JSONObject eventJson) {
		try {
			eventJson.put("channelId", channelId);
				
			Map data = new HashMap();
			try {	
				JSONObject dataDownCast = new JSONObject(eventJson.getString("data"));
				eventJson.put("data", dataDownCast);
				Iterator i = dataDownCast.keys();
				while (i.hasNext()) {
					String entityKey = (String)i.next();
					data.put((String)dataDownCast.get(entityKey), entityKey);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HCChannelEvent event = new HCChannelEvent(eventJson);
			Map entities = new HashMap();
			JSONObject entitiesJson = eventJson.has("entities") ? eventJson.getJSONObject("entities") : null;

			if (entitiesJson != null) {
				Iterator i = entitiesJson.keys();
				while (i.hasNext()) {
					String entityKey = (String) i.next();
					if(entitiesJson.get(entityKey) instanceof String) {
						JSONObject entityData = new JSONObject((String) entitiesJson.get(entityKey));
						String entityType = (String) data.get(entityData.getString("id"));

						if (entityType == null) {
							continue;
						}
						HCEntity entity = null;

						if (entityType.equals("objectId")) {
							entity = new HCObject(entityData);
						} else if (entityType.equals("groupId")) {
							entity = new HCGroup(entityData);
						} else if (entityType.equals("userId")) {
							entity = new HCUser(entityData);
						}

						if (entity != null) {
							entities.put(entityKey, entity);
						}
					}
				}
			}

			HCEventsManager.sharedInstance().processChannelEvent(event, entities);
			// The resume point advances only after HCEventsManager has taken the event, so
			// latestTimestamps holds the last dispatched event and is what catchUpChannel compares
			// against.
			storeTimestamps(channelId, eventJson.getLong("created"), eventJson.getLong("timestamp"));
		} catch (Exception e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	public final void removeAllObservers() {
		// Removes each Firebase listener before dropping its map entry through the iterator.
		Iterator<Map.Entry<String, ChannelSubscription>> it = channelListeners.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ChannelSubscription> pair = it.next();
			pair.getValue().removeListener();
			it.remove();
		}
		
		pendingChannels.clear();
	}

	/**
	 * Writes Realm only and leaves the memory caches alone, so a value already cached by
	 * storeTimestamps still wins in loadChannelTimestamp.
	 */
	public final void createTimestampIfAbsent(final String channelId, final long created, final long timestamp) {

		try (Realm realm = Realm.getDefaultInstance()) {
			RealmResults<LatestChannelEventCreationTimeRO> timestamps = realm.where(LatestChannelEventCreationTimeRO.class)
					.equalTo("channelId", channelId)
					.findAll();

			if (timestamps.size() == 0) {
				final LatestChannelEventCreationTimeRO timestampRO = new LatestChannelEventCreationTimeRO();
				timestampRO.set(channelId, created, timestamp);
				realm.executeTransaction(insertRealm -> FirebaseConnection.insertTimestamp(timestampRO, insertRealm));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void signInWithToken(String customToken) {
		FirebaseAuth.getInstance()
				.signInWithCustomToken(customToken)
				.addOnCompleteListener(task -> onSignInComplete(task));
	}

	private void onSignInComplete(Task task) {
		// setSignedInToFirebase(true) rebuilds the subscriptions before the waiting listeners are
		// told that the connection is ready.
		if(task.isSuccessful()) {
			sharedInstance().setSignedInToFirebase(true);
			notifyConnectionAvailable();
		} else {
			// Just try again in 3 seconds if we failed
			mainHandler.postDelayed(new TokenRetryTask(this), 3000);
		}
	}

	public final void cleanupStaleListeners() {
		// Without a Firebase user no channel can be read, so every subscription and pending load
		// is dropped.
		if (disabled || !signedInToFirebase) {
			// Not signed in (or disabled): drop all channel listeners
			removeAllObservers();
			
			return;
		}

		// Make sure these singletons are created
		ObjectsStore.getInstance();
		CalendarManager.getInstance();

		List<String> expectedChannels = new ArrayList<>();
		// Starts with every subscribed id and removes each one that is still wanted while
		// requesting it. With {A, B} subscribed and {A, C} wanted, C is requested, A is kept and B
		// is unsubscribed.
		expectedChannels.addAll(channelListeners.keySet());
		
		String userGroupId = "_system_" + signedInUserId;
		requestChannelLoad(userGroupId);
		expectedChannels.remove(userGroupId);
		
		// Handle all groups
		for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getAllHuntGroups()) {
			if (huntGroup.getEntityId() != null) {
				if (!huntGroup.isFinished()) {
					String huntGroupId = "_system_" + huntGroup.getEntityId();
					requestChannelLoad(huntGroupId);
					expectedChannels.remove(huntGroupId);
					
					if (huntGroup.isMember()) {
						String huntAreaGroupId = huntGroup.getHuntAreaGroupId(); 
						if (huntAreaGroupId != null) {
							String channelId = "_system_" + huntAreaGroupId;
							requestChannelLoad(channelId);
							expectedChannels.remove(channelId);
						}
					}
				}
			}
		}
				
		// Handle all hunt areas
		for (HuntAreaGroup huntAreaGroup : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
			if (huntAreaGroup.getEntityId() != null) {
				if (huntAreaGroup.isMember()) {
					String channelId = "_system_" + huntAreaGroup.getEntityId();
					requestChannelLoad(channelId);
					expectedChannels.remove(channelId);
				}
			}
		}

		// Unsubscribe to all channel which we no longer reference
		for (String channelId : expectedChannels) {
			ChannelSubscription subscription = channelListeners.get(channelId);
			if(subscription != null) {
				subscription.removeListener();
				channelListeners.remove(channelId);
				pendingChannels.remove(channelId);
			}
		}
	}

	/**
	 * Adds chat observers for member hunt areas, unfinished hunt groups the user has not left, and
	 * the user's own global chat. This method never removes observers; deinit does.
	 */
	public final void refreshChatThreadObservers() {
		for (HuntAreaGroup huntAreaGroup : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
			GroupChatType groupChatType = new GroupChatType(huntAreaGroup.getEntityId());
			if (huntAreaGroup.getEntityId() != null && huntAreaGroup.isMember() && !groupChatObservers.contains(groupChatType)) {
				groupChatObservers.add(new ChatThreadObserver(FirebaseConnection.sharedInstance(), groupChatType));
			}
		}

		for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyHuntGroups()) {
			GroupChatType groupChatType = new GroupChatType(huntGroup.getEntityId());
			if (huntGroup.getEntityId() != null && !huntGroup.hasLeft() && !huntGroup.isFinished() && !groupChatObservers.contains(groupChatType)) {
				groupChatObservers.add(new ChatThreadObserver(FirebaseConnection.sharedInstance(), groupChatType));
			}
		}

		if (getSignedInUserId() != null) {
			GlobalUserChatType globalUserChatType = new GlobalUserChatType(getSignedInUserId());
			if (!userChatObservers.contains(globalUserChatType)) {
				userChatObservers.add(new ChatThreadObserver(FirebaseConnection.sharedInstance(), globalUserChatType));
			}
		}
	}

	/**
	 * The memory caches are updated before the Realm write, so they still advance if the Realm
	 * transaction throws.
	 */
	public final void storeTimestamps(String channelId, final long createdMilliseconds, final long timestampMilliseconds) {
		final LatestChannelEventCreationTimeRO timestamps = new LatestChannelEventCreationTimeRO();
		timestamps.set(channelId, createdMilliseconds, timestampMilliseconds);

		this.latestTimestamps.put(channelId, timestampMilliseconds);
		this.latestCreatedTimes.put(channelId, createdMilliseconds);

		try (Realm realm = Realm.getDefaultInstance()) {
			realm.executeTransaction(upsertRealm -> FirebaseConnection.upsertTimestamp(timestamps, upsertRealm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs the upsert in a Realm background transaction; this method returns before the rows are
	 * written.
	 */
	public final void saveTimestampsAsync(final List<LatestChannelEventCreationTimeRO> timestamps) {

		try (Realm realm = Realm.getDefaultInstance()) {
			realm.executeTransactionAsync(upsertRealm -> FirebaseConnection.upsertTimestamps(timestamps, upsertRealm));
		}
	}

	public final void registerAuthListeners() {
		idTokenListener = auth -> onIdTokenChanged(auth);
		FirebaseAuth.getInstance().addIdTokenListener(idTokenListener);
		authStateListener = auth -> onAuthStateChanged(auth);
		FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
	}

	/**
	 * A null URL falls back to the shared default database set up in sharedInstance.
	 */
	public FirebaseDatabase getDatabase(String databaseUrl) {

		if (databaseUrl != null) {
			return FirebaseDatabase.getInstance(databaseUrl);
		}

		return getDatabase();
	}

	public void setSignedInToFirebase(boolean signedIn)
	{
		// Repeated calls with the same value return early and post no notification.
		if(signedIn == this.signedInToFirebase)
			return;

		if(signedIn && !this.signedInToFirebase)
		{
			// The flag is set before cleanupStaleListeners runs, because that method drops all
			// subscriptions while it still reads false.
			this.signedInToFirebase = signedIn;
			this.signedInDate = new Date();
			cleanupStaleListeners();
			this.refreshChatThreadObservers();
		}
		else
		{
			this.signedInToFirebase = signedIn;
		}

		NSNotificationCenter.defaultCenter().postNotification(FIREBASE_SIGNED_IN_CHANGED_NOTIFICATION, null);
	}

	/**
	 * These static helpers run inside Realm transactions opened by the instance methods above.
	 */
	public static void upsertTimestamp(LatestChannelEventCreationTimeRO model, Realm realm) {
		realm.copyToRealmOrUpdate(model);
	}

	public static void insertTimestamp(LatestChannelEventCreationTimeRO model, Realm realm) {
		realm.copyToRealm(model);
	}

	public static void upsertTimestamps(List<LatestChannelEventCreationTimeRO> models, Realm realm) {
		realm.copyToRealmOrUpdate(models);
	}

	public static void deleteTimestampFromRealm(final String channelId, Realm realm) {
		RealmResults<LatestChannelEventCreationTimeRO> result = realm.where(LatestChannelEventCreationTimeRO.class).equalTo("channelId", channelId).findAll();
		result.deleteAllFromRealm();
	}
	
	/**
	 * Target of the "AppPausedStatus" observer added in init.
	 */
	public void handleAppPausedStatusNotification(NSNotification notification) {

	}
}
