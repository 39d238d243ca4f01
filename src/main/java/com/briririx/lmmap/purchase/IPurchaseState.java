package com.briririx.lmmap.purchase;

import com.android.billingclient.api.Purchase;
import com.briririx.lmmap.MapTile;

import java.io.Serializable;
import java.util.Set;

/**
 * States are Serializable so the current state can be stored. The manager reference is not
 * serialized with them.
 */
public interface IPurchaseState extends Serializable {
	void cleanUp();

	/**
	 * @param purchase the failed purchase.
	 */
	void processFailedPayment(Purchase purchase, int errorCode, String origin, String debugMessage);

	/**
	 * @param purchase the completed purchase.
	 */
	void processSuccessfulPayment(Purchase purchase);

	void purchaseMapTiles(Set<MapTile> mapTiles) throws MapTilePurchaseException;

	void setDelegate(MapTilePurchaseManager delegate);

	/**
	 * Some states call this from their constructor to register observers; cleanUp must undo it.
	 */
	void setUp();

	/**
	 * Update state to check if a process has finished that might bring the object to another state.
	 */
	void update();

}
