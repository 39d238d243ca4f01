/*
 * Resting state in which a purchase may begin: purchaseMapTiles hands the tiles to a new
 * ValidatePurchaseState.
 */
package com.briririx.lmmap.purchase;

import com.briririx.lmmap.MapTile;

import java.util.Set;

import se.jalbemex.wehunt.billing.BillingManager;

public class IdlePurchaseState extends AbstractPurchaseState {

	private static final long serialVersionUID = 1L;

	@Override
	public void cleanUp() {
		mDelegate = null;
	}

	@Override
	public void purchaseMapTiles(Set<MapTile> mapTiles) throws MapTilePurchaseException {
		final ValidatePurchaseState validatePurchaseState = new ValidatePurchaseState(mapTiles);
		// Any MapTilePurchaseException from the state switch propagates to the caller.
		mDelegate.setPurchaseState(validatePurchaseState);
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate) {
		this.mDelegate = delegate;
	}

	@Override
	public void setUp() {
	}

	@Override
	public void update() {
		BillingManager.instance().getBillingStatus();
	}

}
