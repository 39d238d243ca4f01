/*
 * A purchase state that waits until billing has finished initializing and the subscription state
 * is known. setUp and update each check billing status first and subscription state second, and
 * for whichever is not ready they register an observer for the matching notification and return.
 * mSetupDone records whether setUp has seen both ready; the notification handlers remove their own
 * registration and then rerun setUp or update depending on it. Successful payments are not acted
 * on in this state.
 */
package com.briririx.lmmap.purchase;

import com.android.billingclient.api.Purchase;
import com.briririx.lmmap.MapTile;

import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;

public class WaitingForPaymentPurchaseState extends AbstractPurchaseState
{

	//==============================================================================================
	//  Private fields 
	//==============================================================================================
	private final Set<MapTile> mMapTiles;
	/**
	 * False while setUp is still waiting on billing or subscription; update returns early then.
	 * The constructor starts it true, so update performs its checks even if setUp never ran.
	 */
	private boolean mSetupDone;
	
	private static final long serialVersionUID = 1L;
	
	
	//==============================================================================================
	//  Public and protected methods
	//==============================================================================================
	
	public WaitingForPaymentPurchaseState(Set<MapTile> mapTiles)
	{
		mMapTiles = mapTiles;
		mSetupDone = true;
	}

	@Override
	public void cleanUp()
	{
		mDelegate = null;
		// Removing every registration drops any pending wait on billing or subscription
		// notifications.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}
	
	public void handleBillingStatusChangedNotification(NSNotification notification)
	{
		// The registration is removed so each wait fires once; setUp or update registers again if
		// the state is still not ready.
		NSNotificationCenter.defaultCenter().removeObserver(this, "BillingStatusChangedNotification", null);
		
		// While setup is pending the handler reruns setUp, since update would return immediately
		// with mSetupDone false.
		if (!mSetupDone)
			this.setUp();
		else
			this.update();
		
	}
	
	public void handleSubscriptionStateChangedNotification(NSNotification notification)
	{
		NSNotificationCenter.defaultCenter().removeObserver(this, "SubscriptionStateChanged", null);
		
		if (!mSetupDone)
			this.setUp();
		else
			this.update();
	}

	@Override
	public void processSuccessfulPayment(Purchase purchase)
	{
		//Don't do anything. Just wait until the update method has been called.
	}
	
	@Override
	public void purchaseMapTiles(Set mapTiles)
			throws MapTilePurchaseException
	{
		super.purchaseMapTiles(mapTiles);
		
		throw null;
	}

	@Override
	public void setDelegate(MapTilePurchaseManager delegate)
	{
		mDelegate = delegate;
	}
	
	@Override
	public void setUp()
	{
		// Reset before the checks so an early return leaves setup marked unfinished. Example:
		// billing still initializing registers the billing observer and returns; when it fires,
		// setUp runs again, and if the subscription state is then unknown it waits on that
		// notification; the next call sets the flag true.
		mSetupDone = false;
		
		BillingManager.BillingStatus billingStatus = BillingManager.instance().getBillingStatus();
		// Subscription state is only consulted once billing is no longer initializing.
		if (billingStatus == BillingManager.BillingStatus.BILLING_INITIALIZING)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChangedNotification", new Class[] {NSNotification.class}), "BillingStatusChangedNotification", null);
			return;
		}
		
		SubscriptionManager.SubscriptionState subState = SubscriptionManager.instance().getSubscriptionState();
		if (subState == SubscriptionManager.SubscriptionState.SubscriptionStateUnknown)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChangedNotification", new Class[] {NSNotification.class}), "SubscriptionStateChanged", null);
			return;
		}
		
		mSetupDone = true;
	}

	@Override
	public void update()
	{
		// Skipped while setUp is waiting, because the handlers will route back into setUp instead.
		if (!mSetupDone)
			return;
		
		// Same two checks as setUp, but mSetupDone is left unchanged; when both are ready update
		// returns without further action.
		BillingManager.BillingStatus billingStatus = BillingManager.instance().getBillingStatus();
		if (billingStatus == BillingManager.BillingStatus.BILLING_INITIALIZING)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChangedNotification", new Class[] {NSNotification.class}), "BillingStatusChangedNotification", null);
			return;
		}
		
		SubscriptionManager.SubscriptionState subState = SubscriptionManager.instance().getSubscriptionState();
		if (subState == SubscriptionManager.SubscriptionState.SubscriptionStateUnknown)
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSubscriptionStateChangedNotification", new Class[] {NSNotification.class}), "SubscriptionStateChanged", null);
			return;
		}
	}


}
