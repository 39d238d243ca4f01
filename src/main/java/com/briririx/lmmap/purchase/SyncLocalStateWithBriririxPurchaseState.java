/*
 * Works out which pending tiles are still unbought before registration is retried. update() first
 * drops tiles MapTileManager already holds. If any remain and the user is signed in, it fetches
 * the server's list of purchased "maptiles" resources, and the sign-in observer repeats update()
 * after sign-in. onSyncSucceeded then either ends the purchase, returns to
 * RegisterAtBriririxPurchaseState with fewer tiles, or posts an error. The pending set is replaced
 * rather than modified, so the set handed over by the previous state keeps its members.
 */
package com.briririx.lmmap.purchase;


import com.android.billingclient.api.Purchase;
import com.briririx.connect.datalayer.protectedresources.GetPurchasedProtectedResourcesRequestHandler;
import com.briririx.connect.datalayer.protectedresources.ProtectedResource;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.lmmap.MapTile;
import com.briririx.lmmap.MapTileManager;

import java.util.HashSet;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Reconciles the pending tiles with what the server says is already purchased. Tiles found there
 * are saved and dropped from the pending set. The rest go back to RegisterAtBriririxPurchaseState.
 */
public class SyncLocalStateWithBriririxPurchaseState extends AbstractPurchaseState implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

	private static final long serialVersionUID = 1L;

	private Set<MapTile> mMapTiles;

	private final Purchase mPurchase;
	/**
	 * Non-null while a fetch is outstanding, which keeps update() from starting a second one.
	 */
	private GetPurchasedProtectedResourcesRequestHandler mActiveGetPurchaseProtectedResourceRequestHandler;

	public SyncLocalStateWithBriririxPurchaseState(Set<MapTile> mapTiles, Purchase purchase) {
		mMapTiles = mapTiles;
		mPurchase = purchase;
		// setUp registers the sign-in observer here, so cleanUp must run when this state is left.
		setUp();
	}

	private void onSyncFailed(NetworkRequestHandler requestHandler, Error error) {
		// Clearing the handler lets the next update() fetch again; no state switch is made on
		// failure.
		mActiveGetPurchaseProtectedResourceRequestHandler = null;

		String errorMessage = error.getLocalizedErrorDescription(WeHuntApplication.getContext());

		if (errorMessage == null) {
			errorMessage = "Unknown error when validating purchase request";
		}

		HLog.e(getClass().getName(), errorMessage);

		postNotificationWithError(new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorUnknown, R.string.weHuntStringErrorInvalidPurchase));
	}

	private void onSyncSucceeded(NetworkRequestHandler requestHandler, Error error) {

		mActiveGetPurchaseProtectedResourceRequestHandler = null;

		// The cast matches the handler type that update() creates.
		final GetPurchasedProtectedResourcesRequestHandler purchaseProtectedResourcesRequesthandler = (GetPurchasedProtectedResourcesRequestHandler) requestHandler;

		final HashSet<MapTile> tilesForChangedResources = new HashSet<MapTile>();

		// Update the download urls of the tiles that have already been purchased.
		for (ProtectedResource protectedResource : purchaseProtectedResourcesRequesthandler.getProtectedResources()) {
			final String mapTileId = MapTile.getTileIdFromResourceId(protectedResource.getResourceId());
			final MapTile mapTile = findTileById(mapTileId, mMapTiles);
			if (mapTile != null) {
				mapTile.setDownloadUrl(protectedResource.getAccessConfiguration());
				tilesForChangedResources.add(mapTile);
			}
		}
		// Example: with 5 pending tiles, if the server lists 2 of them the size goes from 5 to 3
		// and registration is retried with 3. If it lists all 5 the size becomes 0 and the
		// purchase ends. If it lists none the size stays 5 and an error is posted.
		final int sizeBeforeRemoval = mMapTiles.size();

		removeAlreadyPurchasedTiles(tilesForChangedResources);

		final int sizeAfterRemoval = mMapTiles.size();

		if (sizeAfterRemoval == 0) {
			// All tiles were already purchased, cancel this purchase request
			mDelegate.purchaseFinished();
			return;
		}

		if (sizeAfterRemoval < sizeBeforeRemoval) {
			// Fewer tiles than before, retry saving the new list to Briririx.
			final RegisterAtBriririxPurchaseState registerAtBriririxPurchaseState = new RegisterAtBriririxPurchaseState(mMapTiles, mPurchase);
			// A refused switch is posted as an error notification.
			try {
				mDelegate.setPurchaseState(registerAtBriririxPurchaseState);
			} catch (MapTilePurchaseException e) {
				postNotificationWithError(e.getMapTilePurchaseError());
			}
		} else {
			// Nothing changed, retrying saving to Briririx would just end up in a loop.
			postNotificationWithError(new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorUnknown, 2131887377));
		}

	}

	@Override
	public void cleanUp() {
		mDelegate = null;
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
		if (error != null) {
			onSyncFailed(requestHandler, error);
		} else {
			onSyncSucceeded(requestHandler, error);
		}

	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
	}

	/**
	 * Copies before removing so the caller's set, which may be shared with the previous state, is
	 * untouched; removal relies on MapTile's equals and hashCode. The whole argument set goes to
	 * addMapTiles, and when called from update() that is every locally stored tile.
	 */
	public final void removeAlreadyPurchasedTiles(final Set<MapTile> tilesForChangedResources) {

		final Set<MapTile> newMapTiles = new HashSet<MapTile>(mMapTiles);
		newMapTiles.removeAll(tilesForChangedResources);

		// Update instance
		mMapTiles = newMapTiles;

		// Update persistent store.
		MapTileManager.instance().addMapTiles(tilesForChangedResources);
	}

	@Override
	public void purchaseMapTiles(Set<MapTile> mapTiles) throws MapTilePurchaseException {
		super.purchaseMapTiles(mapTiles);
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate) {
		mDelegate = delegate;
	}

	@Override
	public void setUp() {
		final NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
		final NSSelector signedInStatusChangedNotification = new NSSelector("signedInStatusChangedNotification", new Class[] { NSNotification.class });
		defaultCenter.addObserver(this, signedInStatusChangedNotification, "SecurityManagerSignedInStatusChanged", null);
	}

	public void signedInStatusChangedNotification(NSNotification notification) {
		// Only a change to signed in triggers work; a sign-out notification does nothing.
		final boolean userIsSignedIn = SecurityManager.defaultSecurityManager().userIsSignedIn();
		if (userIsSignedIn) {
			update();
		}
	}

	@Override
	public void update() {

		// Drop the tiles that are already stored locally.
		final Set<MapTile> allMapTiles = MapTileManager.instance().getAllMapTiles();
		// Runs before the emptiness check so tiles stored locally since the last call no longer
		// count as pending.
		removeAlreadyPurchasedTiles(allMapTiles);

		if (mMapTiles.size() == 0) {
			mDelegate.purchaseFinished();
			return;
		}

		if (mActiveGetPurchaseProtectedResourceRequestHandler == null && SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			// Fetches every purchased "maptiles" resource, not only the pending ones; matching
			// happens in onSyncSucceeded.
			mActiveGetPurchaseProtectedResourceRequestHandler = new GetPurchasedProtectedResourcesRequestHandler("maptiles", this);
			mActiveGetPurchaseProtectedResourceRequestHandler.asyncExecute();
		}

	}

}
