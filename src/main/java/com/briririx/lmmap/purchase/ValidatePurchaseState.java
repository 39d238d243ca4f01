/*
 * A purchase state that, once the user is signed in, sends one asynchronous request to validate a
 * set of map tiles and reports errors back to its manager delegate. Construction subscribes to
 * sign-in status changes, so a signing-in user triggers update again, and update returns early
 * while a request is outstanding. The request calls back into doOnExecutionFinished, which clears
 * the pending request and, on error, maps it to a MapTilePurchaseError that is posted as a
 * notification before the delegate is told the transaction finished. cleanUp drops the delegate
 * and every notification registration of this object.
 */
package com.briririx.lmmap.purchase;

import com.briririx.connect.datalayer.protectedresources.PurchaseProtectedResourcesRequesthandler;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.lmmap.MapTile;

import java.util.List;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;

public class ValidatePurchaseState extends AbstractPurchaseState implements NetworkRequestHandler.NetworkRequestHandlerDelegate
{

	//==============================================================================================
	//  Fields 
	//==============================================================================================

	public final transient Set<MapTile> mapTiles;
	
	/**
	 * Non-null only while a validation request is in flight; update uses it to avoid starting a
	 * second request, and both completion handlers reset it.
	 */
	public transient PurchaseProtectedResourcesRequesthandler validationRequest;
	
	private static final long serialVersionUID = 1L;
	
	
	//==============================================================================================
	//  Public and protected methods
	//==============================================================================================
		
	public ValidatePurchaseState(Set<MapTile> mapTiles)
	{
		// Assigned before setUp so that update, reachable from the sign-in observer that setUp
		// registers, sees the tiles.
		this.mapTiles = mapTiles;
		this.setUp();
	}
	
	// Stops listening for changes of the visible activity
	public final void stopObservingActivity(Set<MapTile> mapTiles)
	{
		// Removes only the visible-activity registration; the sign-in observer added in setUp
		// stays active.
		NSNotificationCenter.defaultCenter().removeObserver(this, "CurrentVisibleActivityChangedNotification", null);
		WeHuntApplication.getContext().getCurrentVisibleActivity();
	}
	
	
	//==============================================================================================
	//  Private methods
	//==============================================================================================
	
	private void handleValidationError(NetworkRequestHandler requestHandler, Error error)
	{
		// Cleared first so a later update may start a fresh request.
		validationRequest = null;

		String errorMessage = error.getLocalizedErrorDescription(WeHuntApplication.getContext());
		if (errorMessage == null)
			errorMessage = "Unknown error when validating purchase request";

		HLog.e(this.getClass().getName(), "Error: " + errorMessage);
		
		MapTilePurchaseError mapTilePurchaseError = null;
		
		// Only errors in this domain are mapped by code: a missing resource becomes an
		// invalid-tiles error and an already purchased resource becomes an already-purchased
		// error; any other code or domain falls through to the unknown error below.
		if ("KompazzServerError".equals(error.getDomain()))
		{
			int errorCode = error.getCode();
			
			if (errorCode == MapTilePurchaseManager.PurchaseErrorCode.PurchaseErrorCodeResourceDoesNotExist.getCode())
			{
				mapTilePurchaseError = new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseInvalidMapTilesError, 2131887374);
			}
			else if (errorCode == MapTilePurchaseManager.PurchaseErrorCode.PurchaseErrorCodeResourceAlreadyPurchased.getCode())
			{
				mapTilePurchaseError = new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseMapTilesAlreadyPurchasedError, 2131887375);
			}
		}
		
		// If we didn't get a map tile purchase error from the server, we create a default one
		if (mapTilePurchaseError == null)
			mapTilePurchaseError = new MapTilePurchaseError(MapTilePurchaseError.MapTilePurchaseErrorCode.MapTilePurchaseErrorUnknown, 2131887378);
		
		// Listeners receive the error before the delegate is told the transaction finished;
		// mDelegate must still be set, so this must not run after cleanUp.
		this.postNotificationWithError(mapTilePurchaseError);
		
		this.mDelegate.purchaseTransactionFinished();
	}
	
	private void handleValidationFailure(NetworkRequestHandler requestHandler, Error error)
	{
		// Only resets the request and drops the visible-activity registration; the delegate is not
		// called from here.
		validationRequest = null;
		
		this.stopObservingActivity(mapTiles);
	}
	
	
	//==============================================================================================
	//  AbstractPurchaseState implementation
	//==============================================================================================

	@Override
	public void cleanUp()
	{
		mDelegate = null;
		// Removes all registrations of this object, including the sign-in observer from setUp.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public void purchaseMapTiles(Set mapTiles) throws MapTilePurchaseException
	{
		super.purchaseMapTiles(mapTiles);

		throw null;
	}

	@Override
	public void update()
	{
		// A null or empty set has nothing to validate, so the delegate, which must already be set
		// via setDelegate, is told at once.
		if (mapTiles == null || mapTiles.size() == 0)
		{
			mDelegate.purchaseTransactionFinished();
			return;
		}

		// No request while one is pending or while signed out; signing in later re-enters update
		// through signedInStatusChangedNotification.
		if (validationRequest != null || !SecurityManager.defaultSecurityManager().userIsSignedIn())
			return;

		List<String> resourceIds = getResourceIds(mapTiles);
		String subSubResourcePath = "maptiles";
		
		// Requests validation of the tile ids under the "maptiles" sub-resource with this object
		// as delegate, so the result arrives in doOnExecutionFinished.
		validationRequest = new PurchaseProtectedResourcesRequesthandler(subSubResourcePath, resourceIds, null, true, this);
		validationRequest.asyncExecute();
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate)
	{
		mDelegate = delegate;
	}
	
	@Override
	public void setUp()
	{
		// The selector is resolved by name with one NSNotification parameter, so renaming the
		// method below breaks delivery.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("signedInStatusChangedNotification", new Class[] { NSNotification.class }), "SecurityManagerSignedInStatusChanged", null);
	}
	
	public void signedInStatusChangedNotification(NSNotification notification)
	{
		SecurityManager sm = SecurityManager.defaultSecurityManager();
		
		// Only a change to signed in triggers work; a sign-out notification is ignored.
		if (sm.userIsSignedIn())
			this.update();
	}

	
	//==============================================================================================
	// NetworkRequestHandlerDelegate implementation
	//==============================================================================================
	
	public void doOnCurrentVisibleActivityChangedNotification(NSNotification notification)
	{
		
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error)
	{
		// A non-null error takes the error path with its domain and code mapping; a null error
		// only clears the request and the activity observer.
		if (error != null)
			handleValidationError(requestHandler, error);
		else
			handleValidationFailure(requestHandler, error);
	}

	/**
	 * Progress updates are ignored.
	 */
	@Override
	public void doOnProgressUpdate(NetworkRequestHandler requestHandler,
			Float... progress)
	{
		
	}

}
