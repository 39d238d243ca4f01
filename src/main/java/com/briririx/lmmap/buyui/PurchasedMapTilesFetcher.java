/*
 * Loads the map tiles bought on the server and hands them to a delegate. start() sends two
 * independent asynchronous requests, one for "maptiles" and one for "subscription_maptiles", both
 * with this object as delegate. doOnExecutionFinished therefore handles each request's result
 * separately, building a fresh set each time, so the two results are never merged. Each returned
 * resource becomes a MapTile whose download URL is the resource's access configuration.
 */
package com.briririx.lmmap.buyui;

import com.briririx.connect.datalayer.protectedresources.GetPurchasedProtectedResourcesRequestHandler;
import com.briririx.connect.datalayer.protectedresources.ProtectedResource;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.lmmap.MapTile;

import java.util.HashSet;
import java.util.Set;

public class PurchasedMapTilesFetcher implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

	public interface IPurchaseMapTilesFetcherDelegate {
		public void purchasedMapTiles(PurchasedMapTilesFetcher fetcher, Set<MapTile> mapTiles);

		public void purchasedMapTilesFailed(PurchasedMapTilesFetcher fetcher, Error error);
	}

	public final IPurchaseMapTilesFetcherDelegate delegate;

	public PurchasedMapTilesFetcher(final IPurchaseMapTilesFetcherDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
		// Any error ends handling of that request, and the delegate gets the failure with no
		// tiles.
		if (error != null) {
			delegate.purchasedMapTilesFailed(this, error);
			return;
		}

		// The cast holds because start() only creates this handler type with this object as
		// delegate.
		final GetPurchasedProtectedResourcesRequestHandler getPurchasedProtectedResourcesRequestHandler = (GetPurchasedProtectedResourcesRequestHandler) requestHandler;

		final HashSet<MapTile> mapTiles = new HashSet<MapTile>();

		for (final ProtectedResource protectedResource : getPurchasedProtectedResourcesRequestHandler.getProtectedResources()) {

			final MapTile mapTile = MapTile.mapTileWithTileId(MapTile.getTileIdFromResourceId(protectedResource.getResourceId()));
			// Resources whose id resolves to no known tile are skipped, so the set may be smaller
			// than the resource list, or empty.
			if (mapTile != null) {
				mapTile.setDownloadUrl(protectedResource.getAccessConfiguration());
				mapTiles.add(mapTile);
			}

		}

		delegate.purchasedMapTiles(this, mapTiles);
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... values) {
	}

	public void start() {
		final GetPurchasedProtectedResourcesRequestHandler getPurchasedProtectedResourcesRequestHandler1 = new GetPurchasedProtectedResourcesRequestHandler("maptiles", this);
		getPurchasedProtectedResourcesRequestHandler1.asyncExecute();
		final GetPurchasedProtectedResourcesRequestHandler getPurchasedProtectedResourcesRequestHandler2 = new GetPurchasedProtectedResourcesRequestHandler("subscription_maptiles", this);
		getPurchasedProtectedResourcesRequestHandler2.asyncExecute();
	}

}
