/*
 * Describes a map tile purchase failure as a code plus either a string resource id or a plain
 * message. Each code carries a fixed integer, and getMapTilePurchaseErrorForErrorCode turns an
 * integer back into its code.
 */
package com.briririx.lmmap.purchase;

public class MapTilePurchaseError {
	public enum MapTilePurchaseErrorCode {
		MapTilePurchaseErrorUnknown(0),
		MapTilePurchaseErrorPurchaseInProgress(1),
		MapTilePurchaseUnusedPaymentsError(2),
		MapTilePurchaseInvalidMapTilesError(3),
		MapTilePurchaseMapTilesAlreadyPurchasedError(4),
		MapTilePurchasePaymentError(5);

		/**
		 * Builds a new array on each call, in declaration order.
		 */
		static public MapTilePurchaseErrorCode[] allErrorCodes() {
			return new MapTilePurchaseErrorCode[] {
					MapTilePurchaseErrorUnknown,
					MapTilePurchaseErrorPurchaseInProgress,
					MapTilePurchaseUnusedPaymentsError,
					MapTilePurchaseInvalidMapTilesError,
					MapTilePurchaseMapTilesAlreadyPurchasedError,
					MapTilePurchasePaymentError
			};
		}

		/**
		 * Only 1 to 5 map to their own codes. Zero, negatives and anything above 5 hit the
		 * default, so for example 7 gives MapTilePurchaseErrorUnknown.
		 */
		public static MapTilePurchaseErrorCode getMapTilePurchaseErrorForErrorCode(final int errorCode) {
			switch (errorCode) {
			case 1:
				return MapTilePurchaseErrorPurchaseInProgress;
			case 2:
				return MapTilePurchaseUnusedPaymentsError;
			case 3:
				return MapTilePurchaseInvalidMapTilesError;
			case 4:
				return MapTilePurchaseMapTilesAlreadyPurchasedError;
			case 5:
				return MapTilePurchasePaymentError;
			default:
				return MapTilePurchaseErrorUnknown;
			}
		}

		private final int mErrorCode;

		MapTilePurchaseErrorCode(final int errorCode) {
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

	}

	public final MapTilePurchaseErrorCode error;

	public MapTilePurchaseErrorCode getError() {
		return error;
	}

	/**
	 * Sets only the resource id, so errorMessage stays null; the other constructor leaves
	 * errorResourceId at 0.
	 */
	public MapTilePurchaseError(final MapTilePurchaseErrorCode error, final int errorResourceId) {
		this.error = error;
		this.errorResourceId = errorResourceId;
	}

	public MapTilePurchaseError(final MapTilePurchaseErrorCode error, String errorMessage) {
		this.error = error;
		this.errorMessage = errorMessage;
	}

	public String errorMessage;
	public int errorResourceId;
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public int getErrorResourceId() {
		return errorResourceId;
	}

}
