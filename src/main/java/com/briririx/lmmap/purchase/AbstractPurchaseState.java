/*
 * Shared default behaviour for the purchase states that MapTilePurchaseManager switches between;
 * subclasses override what their step needs. By default a new purchase is refused with a
 * purchase-in-progress error, and a failed payment ends the purchase. A successful payment that no
 * state expected moves the manager into UnusedPaymentsPurchaseState. Errors that arise outside a
 * caller's call path are posted as notifications through the manager's handler.
 */
package com.briririx.lmmap.purchase;

import com.android.billingclient.api.Purchase;
import com.briririx.lmmap.MapTile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;

import se.jalbemex.wehunt.R;

abstract class AbstractPurchaseState implements IPurchaseState {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization, and cleanUp also clears it. setDelegate must
	 * run before any method that uses the manager.
	 */
	protected transient MapTilePurchaseManager mDelegate;

	/**
	 * Linear scan comparing tile ids; a null id or no match returns null.
	 */
	public MapTile findTileById(String mapTileId, Set<MapTile> mapTiles) {

		if (mapTileId == null) {
			return null;
		}

		for (Iterator<MapTile> iterator = mapTiles.iterator(); iterator.hasNext();) {
			MapTile mapTile = iterator.next();
			if (mapTile.getTileId().equals(mapTileId)) {
				return mapTile;
			}
		}
		return null;
	}

	/**
	 * Yields one resource id per tile, in the set's iteration order.
	 */
	public List<String> getResourceIds(Set<MapTile> mapTiles) {
		final List<String> resourceIds = new ArrayList<String>();
		for (Iterator<MapTile> iterator = mapTiles.iterator(); iterator.hasNext();) {
			MapTile mapTile = iterator.next();
			resourceIds.add(mapTile.getResourceId());
		}
		return resourceIds;
	}

	public AbstractPurchaseState() {

	}

	@Override
	public void cleanUp() {
		mDelegate = null;
	}

	public void postNotificationWithError(MapTilePurchaseError mapTilePurchaseError) {
		// The error travels as the notification's object and is delivered as message 1001 through
		// the manager's handler rather than by a direct call.
		final NSNotification notification = new NSNotification("MapTilePurchaseExceptionNotification", mapTilePurchaseError);
		MapTilePurchaseManager.handler.obtainMessage(1001, notification).sendToTarget();
	}

	@Override
	public void processFailedPayment(Purchase purchase, int responseCode, String origin, String debugMessage) {
		mDelegate.purchaseFinished();
	}

	@Override
	public void processSuccessfulPayment(Purchase purchase) {
		if (mDelegate.getPurchaseState() instanceof UnusedPaymentsPurchaseState) {
			// We have already created an unused payment state. Do not create any more.
		} else {
			// This payment is unknown to MapTilePurchaseManager, therefore we need to create a state for it
			final UnusedPaymentsPurchaseState newPurchaseState = new UnusedPaymentsPurchaseState(purchase);
			try {
				mDelegate.setPurchaseState(newPurchaseState);
			} catch (MapTilePurchaseException e) {
				postNotificationWithError(e.getMapTilePurchaseError());
			}
		}

	}

	@Override
	public void purchaseMapTiles(Set<MapTile> mapTiles) throws MapTilePurchaseException {
		// Refuses every new purchase; only subclasses that override this, such as
		// IdlePurchaseState, can start one.
		final MapTilePurchaseError mapTilePurchaseError = new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorPurchaseInProgress, R.string.weHuntStringErrorPurchaseInProgress);
		throw new MapTilePurchaseException(mapTilePurchaseError);
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate) {
		mDelegate = delegate;
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	@Override
	public void update() {
	}

}
