/*
 * Records a payment that no purchase was waiting for and keeps its Purchase. While this state is
 * current, new purchase requests are silently ignored. Because AbstractPurchaseState checks for
 * this type, further unexpected payments create no second state.
 */
package com.briririx.lmmap.purchase;

import com.android.billingclient.api.Purchase;
import com.briririx.lmmap.MapTile;

import java.util.Set;

public class UnusedPaymentsPurchaseState extends AbstractPurchaseState {

	private static final long serialVersionUID = 1L;

	private final Purchase mPurchase;

	public UnusedPaymentsPurchaseState(Purchase purchase) {
		mPurchase = purchase;
	}

	public final MapTilePurchaseError getPurchaseError() {

		return null;

	}

	@Override
	public void cleanUp() {
		mDelegate = null;
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate) {
		mDelegate = delegate;
	}

	@Override
	public void setUp() {
	}

	@Override
	public void purchaseMapTiles(Set<MapTile> mapTiles) throws MapTilePurchaseException {
	}

	@Override
	public void update() {
	}

}
