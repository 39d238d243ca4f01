/*
 * Registers the paid-for tiles with the server and, on success, stores them locally and starts
 * their download. update() sends the request only when tiles are pending, no request is
 * outstanding and the user is signed in. If the user is signed out, the sign-in observer from
 * setUp calls update() again later. A quota or already-bought server error hands over to
 * SyncLocalStateWithBriririxPurchaseState, and a non-responding provider schedules a retry.
 * Success ends the purchase through the manager.
 */
package com.briririx.lmmap.purchase;


import com.android.billingclient.api.Purchase;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.protectedresources.AccessToken;
import com.briririx.connect.datalayer.protectedresources.ProtectedResource;
import com.briririx.connect.datalayer.protectedresources.PurchaseProtectedResourcesRequesthandler;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.lmmap.MapTile;
import com.briririx.lmmap.MapTileDataManager;
import com.briririx.lmmap.MapTileManager;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class RegisterAtBriririxPurchaseState extends AbstractPurchaseState implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

	private static final long serialVersionUID = 1L;

	private Set<MapTile> mMapTiles;
	/**
	 * Kept only to pass to SyncLocalStateWithBriririxPurchaseState when registration is refused.
	 */
	private final Purchase mPurchase;
	// Set to null again when the purchase request has finished
	PurchaseProtectedResourcesRequesthandler mActivePurchaseRequestHandler;

	public RegisterAtBriririxPurchaseState(final Set<MapTile> mapTiles, final Purchase purchase) {
		mMapTiles = mapTiles;
		mPurchase = purchase;
		// Registering the observer here means cleanUp must run when this state is left, or the
		// notification center keeps calling it.
		setUp();
	}

	public final void saveTilesAndStartDownload() {
		// Save tiles locally
		MapTileManager.instance().addMapTiles(mMapTiles);

		// Start download of all newly purchased tiles.
		MapTileDataManager.instance().startDownloadOfDataForAllMapTiles(WeHuntApplication.getContext());
	}

	@Override
	public void cleanUp() {
		mDelegate = null;
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public final void onPurchaseRequestFailed(NetworkRequestHandler requestHandler, Error error) {

		// Clearing the active handler first lets a later update() send a new request.
		mActivePurchaseRequestHandler = null;

		String errorMessage = error.getLocalizedErrorDescription(WeHuntApplication.getContext());

		if (errorMessage == null) {
			errorMessage = "Unknown error when validating purchase request";
		}

		HLog.e(getClass().getName(), errorMessage);

		// Other codes in this domain fall through to the generic invalid-purchase notification.
		// Errors from other domains are only logged, with no request active, so the next update()
		// may send again.
		if ("KompazzServerError".equals(error.getDomain())) {
			final int errorCode = error.getCode();
			if (errorCode == MapTilePurchaseManager.PurchaseErrorCode.PurchaseErrorCodeReceiptQuotaExceeded.getCode()
					|| errorCode == MapTilePurchaseManager.PurchaseErrorCode.PurchaseErrorCodeResourceAlreadyPurchased.getCode()) {
				final SyncLocalStateWithBriririxPurchaseState syncLocalStateWithBriririxPurchaseState = new SyncLocalStateWithBriririxPurchaseState(mMapTiles, mPurchase);
				// If the switch throws, the empty catch falls through to the generic notification
				// below.
				try {
					mDelegate.setPurchaseState(syncLocalStateWithBriririxPurchaseState);
					return;
				} catch (MapTilePurchaseException e) {
				}
			} else if (errorCode == MapTilePurchaseManager.PurchaseErrorCode.PurchaseErrorCodeResourceProviderNotResponding.getCode()) {
				// Retry later
				final Timer timer = new Timer();
				// After 3000 ms the timer thread sends this state as message 1002 to the manager's
				// handler; no request is sent from here.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						MapTilePurchaseManager.handler.obtainMessage(1002, RegisterAtBriririxPurchaseState.this).sendToTarget();
					}
				}, 3000L);
				// Returns without posting an error, so nothing is reported while the retry is
				// pending.
				return;
			}

			postNotificationWithError(new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorUnknown, R.string.weHuntStringErrorInvalidPurchase));
		}
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
		if (error != null) {
			onPurchaseRequestFailed(requestHandler, error);
		} else {
			onPurchaseRequestSucceeded(requestHandler, error);
		}

	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
	}

	public final void onPurchaseRequestSucceeded(NetworkRequestHandler requestHandler, Error error) {

		mActivePurchaseRequestHandler = null;

		final PurchaseProtectedResourcesRequesthandler purchaseProtectedResourcesRequesthandler = (PurchaseProtectedResourcesRequesthandler) requestHandler;

		// Reset urls to fetch data
		for (Entity entity : purchaseProtectedResourcesRequesthandler.getProtectedResources()) {
			// Each resource is matched to a pending tile through the tile id derived from its
			// resource id, and its access configuration becomes that tile's download URL.
			final ProtectedResource protectedResource = (ProtectedResource) entity;
			final String mapTileId = MapTile.getTileIdFromResourceId(protectedResource.getResourceId());
			final MapTile mapTile = findTileById(mapTileId, mMapTiles);
			mapTile.setDownloadUrl(protectedResource.getAccessConfiguration());
		}

		// Reset tokens to make sure the access can be granted
		for (AccessToken accessToken : purchaseProtectedResourcesRequesthandler.getAccessTokens()) {
			// Access tokens are matched the same way, so the tiles passed to addMapTiles carry
			// both URL and token.
			final String mapTileId = MapTile.getTileIdFromResourceId(accessToken.getResourceId());
			final MapTile mapTile = findTileById(mapTileId, mMapTiles);
			mapTile.setAccessToken(accessToken.getAccessToken());
		}

		// finished go to next state
		saveTilesAndStartDownload();
		// Nulling the set makes any later update() end at purchaseFinished instead of registering
		// again.
		mMapTiles = null;
		mDelegate.purchaseFinished();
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
		NSSelector signedInStatusChangedNotification = new NSSelector("signedInStatusChangedNotification", new Class[] { NSNotification.class });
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

		if (mMapTiles == null || mMapTiles.size() == 0) {
			mDelegate.purchaseFinished();
			return;
		}

		// At most one request is in flight, since both result paths clear the handler.
		if (mActivePurchaseRequestHandler == null && SecurityManager.defaultSecurityManager().userIsSignedIn()) {
			final List<String> resourceIds = getResourceIds(mMapTiles);
			// Registers all pending tiles under "maptiles" in one request, with this state as
			// delegate.
			mActivePurchaseRequestHandler = new PurchaseProtectedResourcesRequesthandler("maptiles", resourceIds, null, false, this);
			mActivePurchaseRequestHandler.asyncExecute();
		}

	}

}
