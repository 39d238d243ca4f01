/*
 * Keeps the signed-in user's set of map tiles, persists it per user through DiskStore and fills it
 * from two server requests. The constructor loads the stored set, starts a sync unless the user's
 * synced flag in SharedPreferences is set, and subscribes to app-start and sign-in notifications.
 * A sync runs the "maptiles" request, and its successful completion starts the
 * "subscription_maptiles" request. Only a successful second request sets the synced flag, which
 * stops later syncs. Each change to the set is saved and announced with
 * MAPTILE_MANAGER_TILES_CHANGED_NOTIFICATION, and sign-out drops the in-memory set so the next
 * sign-in reloads it.
 */
package com.briririx.lmmap;

import android.content.Context;
import android.content.SharedPreferences;

import com.briririx.connect.datalayer.protectedresources.GetPurchasedProtectedResourcesRequestHandler;
import com.briririx.connect.datalayer.protectedresources.ProtectedResource;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;

public class MapTileManager implements DiskStore.IDiskStoreDelegate,
		NetworkRequestHandler.NetworkRequestHandlerDelegate {

	/**
	 * The notification name posted by postTilesChangedNotification, with this manager as the
	 * object.
	 */
	public final static String MAPTILE_MANAGER_TILES_CHANGED_NOTIFICATION = "MapTileManagerTilesChanged";

	public static MapTileManager sInstance;
	/**
	 * Formatted with the current user's entity id to give the DiskStore key of that user's tile
	 * set.
	 */
	public final static String STATE_KEY_FORMAT = "MapTileManagerState_%s";
	/**
	 * Per-user key of a boolean in the SYNCED_FLAGS_PREFS_NAME preferences; once it is true,
	 * requestSyncIfNeeded sends no requests for that user.
	 */
	public final static String SYNCED_FLAG_KEY_FORMAT = "MapTileManager_%s_syncedWithServerFlag";
	public final static String SYNCED_FLAGS_PREFS_NAME = "MapTileManager_syncedWithServerFlags";
	/**
	 * Makes loadFromStore merge the stored set only once per sign-in; sign-out resets it to false.
	 */
	public boolean loadedFromStore;
	/**
	 * Null until a tile is added or a stored state loads, and again after sign-out; readers such
	 * as noOfMapTiles treat null as empty.
	 */
	public HashSet<MapTile> mapTiles;
	/**
	 * Handler of the running "maptiles" request, or null. doOnExecutionFinished matches finished
	 * requests to this field by identity.
	 */
	public GetPurchasedProtectedResourcesRequestHandler mapTilesRequestHandler;
	/**
	 * Handler of the running "subscription_maptiles" request, or null; it is set only after the
	 * "maptiles" request succeeds.
	 */
	public GetPurchasedProtectedResourcesRequestHandler subscriptionRequestHandler;

	/**
	 * Each step checks sign-in itself, so a manager built while signed out starts empty and waits
	 * for the sign-in notification.
	 */
	public MapTileManager() {
		super();
		loadFromStore();
		requestSyncIfNeeded();
		registerObservers();
	}

	/**
	 * Lazily creates the shared instance; after cleanUp the next call builds a fresh one that
	 * reloads from the store.
	 */
	public synchronized static MapTileManager instance() {
		if (sInstance == null) {
			sInstance = new MapTileManager();
		}
		return sInstance;
	}

	/**
	 * Saves before notifying, so observers that react to the notification find the new state
	 * already passed to DiskStore.
	 */
	public final void persistAndNotify(){
		saveToStore();
		postTilesChangedNotification();
	}
	
	public void addMapTile(MapTile mapTile) {
		if (mapTiles == null) {
			mapTiles = new HashSet<MapTile>();
		}
		// A tile that is already present (by MapTile equality) triggers no save and no
		// notification.
		if (!mapTiles.contains(mapTile)) {
			mapTiles.add(mapTile);
			persistAndNotify();
		}
	}

	/**
	 * Saves and notifies at most once per call, and only if at least one tile was new. Null or
	 * empty input does nothing.
	 */
	public void addMapTiles(Set<MapTile> mapTiles) {
		if (mapTiles != null && mapTiles.size() != 0){
			if (this.mapTiles == null) {
				this.mapTiles = new HashSet<MapTile>();
			}
			boolean newTilesAdded = false;
			for (MapTile mapTile : mapTiles) {
				if (!this.mapTiles.contains(mapTile)) {
					this.mapTiles.add(mapTile);
					newTilesAdded = true;
				}
			}
			if (newTilesAdded){
				persistAndNotify();
			}
		}
	}

	/**
	 * Merges rather than replaces, so tiles added before the load stay. Example: an in-memory set
	 * {A} and a stored set {A, B} give {A, B}.
	 */
	public final void loadFromStore() {
		if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			if (!loadedFromStore) {
				String stateStoreKey = String.format(STATE_KEY_FORMAT, CurrentUserIds.currentUserEntityId());
				MapTileManagerState state = (MapTileManagerState) DiskStore
						.defaultStore().getFromStore(stateStoreKey,
								WeHuntApplication.getContext());
				if (state != null) {
					if (mapTiles == null) {
						mapTiles = new HashSet<MapTile>(state.getMapTiles());
					} else {
						mapTiles.addAll(state.getMapTiles());
					}
				}
				// Set even when no stored state exists, so the store is not read again until
				// sign-out.
				loadedFromStore = true;
				if (this.mapTiles != null) {
					postTilesChangedNotification();
				}
			}
		}
	}

	public final void postTilesChangedNotification() {
		NSNotificationCenter.defaultCenter().postNotification(
				MAPTILE_MANAGER_TILES_CHANGED_NOTIFICATION, this);
	}

	/**
	 * Unsubscribes from every notification and drops the singleton.
	 */
	public void cleanUp() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		sInstance = null;
	}

	/**
	 * When signed out nothing is saved, because the key needs the current user's entity id.
	 */
	public final void saveToStore() {
		if (!com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			return;
		}
		MapTileManagerState state = new MapTileManagerState();
		state.setMapTiles(mapTiles);
		String stateStoreKey = String.format(STATE_KEY_FORMAT, CurrentUserIds.currentUserEntityId());
		DiskStore.defaultStore().store(state, stateStoreKey,
				WeHuntApplication.getContext(), this);
	}

	/**
	 * Called reflectively through the NSSelector in registerObservers, so its name and its single
	 * NSNotification parameter must not change.
	 */
	public void doOnAppActivated(NSNotification notification) {
		requestSyncIfNeeded();
	}

	/**
	 * An error first clears the matching handler, so the identity checks below no longer match. A
	 * failed request then adds no tiles, starts no follow-up and sets no flag. A request cancelled
	 * at a sign-in change (sign out or sign in) is ignored: it still matches its handler, and
	 * finishing it after a sign-out would write the synced flag of a user who is gone (a null
	 * user, which crashed the sign-out).
	 */
	@Override
	public synchronized void doOnExecutionFinished(
			NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {
		if (networkRequestHandler.canceled()) {
			return;
		}
		if (error != null) {
			if (networkRequestHandler == this.mapTilesRequestHandler) {
				this.mapTilesRequestHandler = null;
			} else if (networkRequestHandler == this.subscriptionRequestHandler) {
				this.subscriptionRequestHandler = null;
			}
		}
		// Only the two current handlers are handled. A completion from a replaced or error-cleared
		// handler matches neither and is ignored.
		if (networkRequestHandler == this.mapTilesRequestHandler
				|| networkRequestHandler == this.subscriptionRequestHandler) {
			HashSet<MapTile> receivedTiles = new HashSet<MapTile>();
			List<ProtectedResource> protectedResources = null;
			if (networkRequestHandler == this.mapTilesRequestHandler) {
				protectedResources = this.mapTilesRequestHandler
						.getProtectedResources();
			} else if (networkRequestHandler == this.subscriptionRequestHandler) {
				protectedResources = this.subscriptionRequestHandler
						.getProtectedResources();
			}
			// Resources whose id gives no tile are skipped. Each received tile takes its download
			// URL from the resource's access configuration.
			if (protectedResources != null) {
				for (ProtectedResource resource : protectedResources) {
					MapTile receivedTile = MapTile
							.mapTileWithTileId(MapTile
									.getTileIdFromResourceId(resource
											.getResourceId()));
					if (receivedTile != null) {
						receivedTile.setDownloadUrl(resource
								.getAccessConfiguration());
						receivedTiles.add(receivedTile);
					}
				}
				this.addMapTiles(receivedTiles);
			}
			// A finished tile request chains the subscription request. Any earlier subscription
			// request is cancelled first, so its completion returns at the canceled check.
			if (networkRequestHandler == this.mapTilesRequestHandler) {
				// Request 2, subscription based maptiles
				this.mapTilesRequestHandler = null;

				if (this.subscriptionRequestHandler != null) {
					this.subscriptionRequestHandler.cancel();
				}
				this.subscriptionRequestHandler = new GetPurchasedProtectedResourcesRequestHandler(
						"subscription_maptiles", this);
				this.subscriptionRequestHandler.asyncExecute();
			} else if (networkRequestHandler == this.subscriptionRequestHandler) {
				// Set synced flag

				String syncFlagKey = syncedFlagKey();
				// commit writes the flag synchronously; from then on requestSyncIfNeeded skips
				// this user.
				SharedPreferences prefs = WeHuntApplication.getContext()
						.getSharedPreferences(SYNCED_FLAGS_PREFS_NAME,
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(syncFlagKey, true);
				editor.commit();

				this.subscriptionRequestHandler = null;
			}
		}
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {
		// Do nothing

	}

	@Override
	public void readFromStore(Serializable savedObject) {
		// Ignore.
	}

	/**
	 * Cancels both requests first, so their completions return early. Signing in reloads that
	 * user's set and syncs. Signing out clears the set and the load flag, so the next user reads
	 * their own state.
	 */
	public void doOnUserSignInStatusChanged(NSNotification notification) {
		if (this.mapTilesRequestHandler != null) {
			this.mapTilesRequestHandler.cancel();
		}
		if (this.subscriptionRequestHandler != null) {
			this.subscriptionRequestHandler.cancel();
		}

		if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			loadFromStore();
			requestSyncIfNeeded();
			return;
		} else {
			mapTiles = null;
			loadedFromStore = false;
		}
	}

	/**
	 * The selector names must match public methods of this class that take one NSNotification.
	 */
	public final void registerObservers() {
		NSNotificationCenter.defaultCenter().addObserver(
				this,
				new NSSelector("doOnAppActivated",
						new Class[] { NSNotification.class }),
				"AppLifeCycleManager_appStarted",
				null);
		NSNotificationCenter
				.defaultCenter()
				.addObserver(
						this,
						new NSSelector(
								"doOnUserSignInStatusChanged",
								new Class[] { NSNotification.class }),
						"SecurityManagerSignedInStatusChanged",
						null);
	}

	/**
	 * Replaces any running tile request; the cancelled request's completion is ignored.
	 */
	public final void requestMapTiles() {
		if (mapTilesRequestHandler != null) {
			mapTilesRequestHandler.cancel();
		}
		mapTilesRequestHandler = new GetPurchasedProtectedResourcesRequestHandler(
				"maptiles", this);
		mapTilesRequestHandler.asyncExecute();
	}

	/**
	 * When signed out nothing is requested. A missing preferences object counts as not synced.
	 */
	public final void requestSyncIfNeeded() {

		if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			String syncFlagKey = syncedFlagKey();
			SharedPreferences prefs = WeHuntApplication.getContext()
					.getSharedPreferences(SYNCED_FLAGS_PREFS_NAME,
							Context.MODE_PRIVATE);
			boolean syncedWithServer = false;
			if (prefs != null) {
				syncedWithServer = prefs.getBoolean(syncFlagKey, false);
			}

			if (!syncedWithServer) {
				requestMapTiles();
			}

		}

	}

	@Override
	public void saveFailed() {
		HLog.e(this.getClass().getName(),
				"Error when trying to save maptiles");

	}

	@Override
	public void saveSuccessful() {
		// Ignore

	}

	/**
	 * @return the mapTiles
	 */
	public Set<MapTile> getAllMapTiles() {
		// Returns a new set, so changes to it leave the managed set untouched. A null set yields
		// an empty one.
		if (mapTiles != null) {
			return new HashSet<MapTile>(mapTiles);
		} else {
			return new HashSet<MapTile>();
		}
	}

	/**
	 * Returns the first tile in HashSet iteration order for which isTileForMapTileRect holds, or
	 * null.
	 */
	public MapTile getMapTileForMapTileRect(MapTile.MapTileSWEREF99TMRect mapTileRect) {
		if (mapTiles == null) {
			return null;
		}
		for (MapTile mapTile : mapTiles) {
			if (mapTile.isTileForMapTileRect(mapTileRect)) {
				return mapTile;
			}
		}
		return null;

	}

	/**
	 * Reads the current user's entity id, so it needs a signed-in user.
	 */
	public final String syncedFlagKey() {
		return String.format(SYNCED_FLAG_KEY_FORMAT,
				CurrentUserIds.currentUserEntityId());
	}

	/**
	 * The serializable wrapper passed to DiskStore; setMapTiles keeps a reference to the given
	 * set.
	 */
	public static class MapTileManagerState implements Serializable {

		/**
		 * Changing this value makes previously stored states fail to deserialize.
		 */
		private static final long serialVersionUID = 1L;

		private Set<MapTile> mMapTiles;

		/**
		 * @return the mapTiles
		 */
		public Set<MapTile> getMapTiles() {
			return mMapTiles;
		}

		/**
		 * @param mapTiles
		 *            the mapTiles to set
		 */
		public void setMapTiles(Set<MapTile> mapTiles) {
			this.mMapTiles = mapTiles;
		}

	}

	public int noOfMapTiles() {
		if (mapTiles == null) {
			return 0;
		} else {
			return mapTiles.size();
		}
	}

	/**
	 * An empty or null set causes no save and no notification.
	 */
	public void removeAllMapTiles() {
		if (mapTiles != null && mapTiles.size() > 0) {
			mapTiles.clear();
			persistAndNotify();
		}
	}

	public void removeMapTile(MapTile mapTile){
		if (mapTiles != null && mapTiles.contains(mapTile)) {
			mapTiles.remove(mapTile);
			persistAndNotify();
		}
	}
	
}
