/*
 * Checked exception carrying a MapTilePurchaseError; no message is passed to Exception, so
 * getMessage() returns null.
 */
package com.briririx.lmmap.purchase;

public class MapTilePurchaseException extends Exception {

	private static final long serialVersionUID = 1L;
	private final MapTilePurchaseError mError;

	public MapTilePurchaseError getMapTilePurchaseError() {
		return mError;
	}

	public MapTilePurchaseException(MapTilePurchaseError error) {
		mError = error;
	}

}
