package se.jalbemex.wehunt.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.datalayer.users.UserProfile;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.lmmap.CurrentUserIds;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.Subscription.SubscriptionFeature;
import se.jalbemex.wehunt.datahandling.Subscription.SubscriptionType;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.subscription.NewSubscription;
import se.jalbemex.wehunt.subscription.NewSubscriptionManager;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.utils.Saveable;

import timber.log.Timber;

public class SubscriptionManager implements Entity.IEntityDelegate, Saveable
{
	private static final long serialVersionUID = 2L;

	public static final String SUBSCRIPTION_STATE_CHANGED_NOTIFICATION = "SubscriptionStateChanged";
	public static final String PURCHASING_STATE_CHANGED_NOTIFICATION = "PurchasingStateChanged";

	public static final String STANDARD_SUBSCRIPTION_SKU = "standard_subscription";
	public static final String PREMIUM_SUBSCRIPTION_SKU = "premium_subscription";
	public static final String STANDARD_DAY_SKU = "full_one_day";
	public static final String PREMIUM_DAY_SKU = "full_one_day_premium";

	public static final String STANDARD_PRICE_TEXT = "279 kr";

	public static final String WEHUNT_1_DEVICE_SKU = "gps_subscription_1";
	public static final String WEHUNT_2_DEVICE_SKU = "gps_subscription_2";
	public static final String WEHUNT_3_DEVICE_SKU = "gps_subscription_3";
	public static final String WEHUNT_4_DEVICE_SKU = "gps_subscription_4";
	public static final String WEHUNT_5_DEVICE_SKU = "gps_subscription_5";
	public static final String WEHUNT_6_DEVICE_SKU = "gps_subscription_6";
	public static final String WEHUNT_7_DEVICE_SKU = "gps_subscription_7";
	public static final String WEHUNT_8_DEVICE_SKU = "gps_subscription_8";
	public static final String WEHUNT_9_DEVICE_SKU = "gps_subscription_9";
	public static final String WEHUNT_10_DEVICE_SKU = "gps_subscription_10";
	public static final String WEHUNT_11_DEVICE_SKU = "gps_subscription_11";
	public static final String WEHUNT_12_DEVICE_SKU = "gps_subscription_12";
	public static final String WEHUNT_13_DEVICE_SKU = "gps_subscription_13";
	public static final String WEHUNT_14_DEVICE_SKU = "gps_subscription_14";
	public static final String WEHUNT_15_DEVICE_SKU = "gps_subscription_15";
	public static final String WEHUNT_16_DEVICE_SKU = "gps_subscription_16";
	public static final String WEHUNT_17_DEVICE_SKU = "gps_subscription_17";
	public static final String WEHUNT_18_DEVICE_SKU = "gps_subscription_18";
	public static final String WEHUNT_19_DEVICE_SKU = "gps_subscription_19";
	public static final String WEHUNT_20_DEVICE_SKU = "gps_subscription_20";

	public enum GpsSubscriptionType
	{
		ONE_DEVICE(WEHUNT_1_DEVICE_SKU, 1),
		TWO_DEVICE(WEHUNT_2_DEVICE_SKU, 2),
		THREE_DEVICE(WEHUNT_3_DEVICE_SKU, 3),
		FOUR_DEVICE(WEHUNT_4_DEVICE_SKU, 4),
		FIVE_DEVICE(WEHUNT_5_DEVICE_SKU, 5),
		SIX_DEVICE(WEHUNT_6_DEVICE_SKU, 6),
		SEVEN_DEVICE(WEHUNT_7_DEVICE_SKU, 7),
		EIGHT_DEVICE(WEHUNT_8_DEVICE_SKU, 8),
		NINE_DEVICE(WEHUNT_9_DEVICE_SKU, 9),
		TEN_DEVICE(WEHUNT_10_DEVICE_SKU, 10),
		ELEVEN_DEVICE(WEHUNT_11_DEVICE_SKU, 11),
		TWELVE_DEVICE(WEHUNT_12_DEVICE_SKU, 12),
		THIRTEEN_DEVICE(WEHUNT_13_DEVICE_SKU, 13),
		FOURTEEN_DEVICE(WEHUNT_14_DEVICE_SKU, 14),
		FIFTEEN_DEVICE(WEHUNT_15_DEVICE_SKU, 15),
		SIXTEEN_DEVICE(WEHUNT_16_DEVICE_SKU, 16),
		SEVENTEEN_DEVICE(WEHUNT_17_DEVICE_SKU, 17),
		EIGHTEEN_DEVICE(WEHUNT_18_DEVICE_SKU, 18),
		NINETEEN_DEVICE(WEHUNT_19_DEVICE_SKU, 19),
		TWENTY_DEVICE(WEHUNT_20_DEVICE_SKU, 20);

		private final int deviceCount;
		private final String sku;

		GpsSubscriptionType(String sku, int deviceCount)
		{
			this.sku = sku;
			this.deviceCount = deviceCount;
		}

		public static GpsSubscriptionType[] allTypes()
		{
			return new GpsSubscriptionType[] { ONE_DEVICE, TWO_DEVICE, THREE_DEVICE, FOUR_DEVICE, FIVE_DEVICE, SIX_DEVICE, SEVEN_DEVICE, EIGHT_DEVICE, NINE_DEVICE, TEN_DEVICE, ELEVEN_DEVICE, TWELVE_DEVICE, THIRTEEN_DEVICE, FOURTEEN_DEVICE, FIFTEEN_DEVICE, SIXTEEN_DEVICE, SEVENTEEN_DEVICE, EIGHTEEN_DEVICE, NINETEEN_DEVICE, TWENTY_DEVICE };
		}

		public static GpsSubscriptionType fromDeviceCount(int deviceCount)
		{
			GpsSubscriptionType[] types = GpsSubscriptionType.values();
			for (GpsSubscriptionType type : types)
			{
				if (type.getDeviceCount() == deviceCount)
				{
					return type;
				}
			}
			return null;
		}

		public static GpsSubscriptionType fromSku(String sku)
		{
			GpsSubscriptionType[] types = GpsSubscriptionType.values();
			for (GpsSubscriptionType type : types)
			{
				if (type.getSku().equals(sku))
				{
					return type;
				}
			}
			return null;
		}

		public int getDeviceCount()
		{
			return deviceCount;
		}

		public String getSku()
		{
			return sku;
		}
	}

	public static final List<String> GPS_SUBSCRIPTIONS = ImmutableList.of(WEHUNT_1_DEVICE_SKU, WEHUNT_2_DEVICE_SKU, WEHUNT_3_DEVICE_SKU, WEHUNT_4_DEVICE_SKU, WEHUNT_5_DEVICE_SKU, WEHUNT_6_DEVICE_SKU, WEHUNT_7_DEVICE_SKU, WEHUNT_8_DEVICE_SKU, WEHUNT_9_DEVICE_SKU, WEHUNT_10_DEVICE_SKU, WEHUNT_11_DEVICE_SKU, WEHUNT_12_DEVICE_SKU, WEHUNT_13_DEVICE_SKU, WEHUNT_14_DEVICE_SKU, WEHUNT_15_DEVICE_SKU, WEHUNT_16_DEVICE_SKU, WEHUNT_17_DEVICE_SKU, WEHUNT_18_DEVICE_SKU, WEHUNT_19_DEVICE_SKU, WEHUNT_20_DEVICE_SKU);

	public static List<String> getInAppSKUsForBillingQueries()
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(STANDARD_DAY_SKU);
		result.add(PREMIUM_DAY_SKU);
		return result;
	}

	public static List<String> getSubscriptionSKUsForBillingQueries()
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(STANDARD_SUBSCRIPTION_SKU);
		result.add(PREMIUM_SUBSCRIPTION_SKU);
		result.addAll(SubscriptionManager.GPS_SUBSCRIPTIONS);
		return result;
	}

	public enum PurchaseResult
	{
		Started, NotLoggedIn, BillingNotAvailable, PurchaseAlreadyStarted;

		public static PurchaseResult[] allResults()
		{
			return new PurchaseResult[] { Started, NotLoggedIn, BillingNotAvailable, PurchaseAlreadyStarted };
		}
	}

	public enum SubscriptionState
	{
		SubscriptionStateUnknown(0x00), SubscriptionStateUpdating(0x01), SubscriptionStateOk(0x02), SubscriptionStateExpired(0x03);

		private final int mState;

		SubscriptionState(int state)
		{
			mState = state;
		}

		static public SubscriptionState[] allStates()
		{
			return new SubscriptionState[] { SubscriptionStateUnknown, SubscriptionStateUpdating, SubscriptionStateOk, SubscriptionStateExpired };
		}

		public static SubscriptionState fromState(int state)
		{
			switch (state)
			{
				case 0x00:
					return SubscriptionStateUnknown;
				case 0x01:
					return SubscriptionStateUpdating;
				case 0x02:
					return SubscriptionStateOk;
				case 0x03:
					return SubscriptionStateExpired;
			}
			return SubscriptionStateUnknown;
		}

		public int getState()
		{
			return mState;
		}
	}

	public interface SubscriptionCallback
	{
		public void onSubscriptionLoaded(Subscription subscription);
	}

	public interface SubscriptionPriceCallback
	{
		public void onPriceLoaded(String price);
	}

	public static SubscriptionManager sInstance;

	private Subscription mCurrentSubscription;
	private NewSubscription mNewSubscription;
	private Subscription mPreviousSubscription;
	private ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
	private final CopyOnWriteArrayList<SubscriptionCallback> mSubscriptionCallbacks = new CopyOnWriteArrayList<SubscriptionCallback>();
	private SubscriptionState mSubscriptionState = SubscriptionState.SubscriptionStateUnknown;
	private boolean mSubscriptionObjectsLoaded;

	private boolean mHasHadGPSSubscription;

	private Date mCurrentSubscriptionExpirationDate;
	private Purchase mPurchasePending;

	private boolean mIsPurchasing = false;

	public static class RegisterSubscriptionPurchaseHandler extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler
	{
		public final Purchase purchase;
		public Subscription subscription;
		public NewSubscription newSubscription;

		public RegisterSubscriptionPurchaseHandler(Purchase purchase, NetworkRequestHandlerDelegate delegate)
		{
			super(delegate);

			this.purchase = purchase;
		}

		@Override
		public void doWork()
		{
			String url = UrlBuilder.buildUrl(new StringBuilder(), "subscriptions/registerpurchase2");

			JSONObject request = new JSONObject();
			JSONObject params = new JSONObject();
			try
			{
				request.put("androidPurchaseInfo", params);
				params.put("sku", purchase.getProducts().get(0));
				params.put("purchaseToken", purchase.getPurchaseToken());
				doJSONRequest(url, "POST", request.toString(), null, this, JSONReturnFormat.JSON);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		public Subscription getSubscription()
		{
			return subscription;
		}

		@Override
		public String getDescription()
		{
			return "RegisterSubscriptionPurchaseRequestHandler";
		}

		@Override
		public void handleJSONResult(JSONObject result, HttpURLConnection urlConnection)
		{
			// If we get a 200 OK this query has returned data that should be parsed.
			try
			{
				if (urlConnection.getResponseCode() == 200 && result != null)
				{
					newSubscription = new Gson().fromJson(result.toString(), NewSubscription.class);
					subscription = newSubscription.getSubscriptionObject();
				}
			} catch (Exception e)
			{
				throw new RuntimeException("Failed to parse Subscription", e);
			}
		}

		@Override
		public void handleBinaryResult(NSData result, HttpURLConnection urlConnection)
		{
		}
	}

	private SubscriptionManager()
	{
		// If the billing status is set to OK right when starting SubscriptionManager set the subscription state, otherwise register for handleBillingStatusChangedNotification.
		if (BillingManager.instance().getBillingStatus() == BillingManager.BillingStatus.BILLING_OK)
		{
			updateState();
		} else
		{
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleBillingStatusChangedNotification", new Class[] { NSNotification.class }), "BillingStatusChangedNotification", null);
		}
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePurchasePendingNotification", new Class[] { NSNotification.class }), "PurchasePendingNotification", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInStatusChangedNotification", new Class[] { NSNotification.class }), "SecurityManagerSignedInStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[] { NSNotification.class }), "objectsStoreUpdatedNotification", null);
	}

	public final void notifyPreviousSubscription(SubscriptionCallback callback, Subscription currentSubscription)
	{
		callback.onSubscriptionLoaded(mPreviousSubscription);
	}

	public final void saveSubscription(final Subscription subscription, final Purchase purchase)
	{
		saveSubscriptionAndNotify(subscription, purchase);
	}

	public final void onSubscriptionSaved(final Purchase purchase, final Subscription subscription, HCEntity entity, boolean success)
	{
		if (entity != null && entity.isPersistent())
		{
			consumePurchase2(purchase);
		} else
		{
			retrySaveSubscription(subscription, purchase);
		}
	}

	public final void onSubscriptionSaveFailed(Subscription subscription, Purchase purchase, HCEntity entity, Error error)
	{
		retrySaveSubscription(subscription, purchase);
	}

	public final void onPurchaseDialogConfirmed(Activity activity, DialogInterface dialog, int id)
	{
		launchPurchaseSubscriptionActivity(activity);
	}

	public final void retrySaveSubscription(final Subscription subscription, final Purchase purchase)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> saveSubscriptionAndNotify(subscription, purchase), 5_000);
	}

	public final void saveSubscriptionAndNotify(final Subscription subscription, final Purchase purchase)
	{
		// Store the subscription on the server right away, with high network priority and allowed to start in the background.
		subscription.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (entity, success) -> onSubscriptionSaved(purchase, subscription, entity, success), (entity, error) -> retrySaveSubscription(subscription, purchase));
	}

	public final void notifySubscriptionCallbacks(Subscription subscription)
	{
		synchronized (mSubscriptionCallbacks)
		{
			while (!mSubscriptionCallbacks.isEmpty())
			{
				SubscriptionCallback callback = mSubscriptionCallbacks.remove(0);
				callback.onSubscriptionLoaded(subscription);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.briririx.connect.datalayer.Entity.IEntityDelegate#deleteFailedWithError(com.briririx.connect.datalayer.Entity, com.briririx.connect.errorhandling.Error)
	 */
	@Override
	public void deleteFailedWithError(Entity entity, Error error)
	{
		entity.setDelegate(null);
	}

	/**
	 * Notification handler for ConsumeFailedNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void doOnConsumeFailed(NSNotification notification)
	{
		NSNotificationCenter.defaultCenter().removeObserver(this, "ConsumeFailedNotification", null); // We are no longer interested in handling this notification for the pending purchase.
		NSNotificationCenter.defaultCenter().removeObserver(this, "ConsumeSuccessfulNotification", null); // Nor in successful consumes of it.

		final Purchase purchase = (Purchase) notification.object();
		if (isRecognizedPurchase(purchase))
		{
			HLog.e(getClass().getName(), "It was not possible to consume purchase for " + getStandardSubscriptionSkuForUser());
			resetPurchasingState();
		}
	}

	/**
	 * Notification handler for ConsumeSuccessfulNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void doOnConsumeSuccessful(NSNotification notification)
	{
		NSNotificationCenter.defaultCenter().removeObserver(this, "ConsumeFailedNotification", null); // We are no longer interested in handling this notification for the consumed purchase.
		NSNotificationCenter.defaultCenter().removeObserver(this, "ConsumeSuccessfulNotification", null); // Nor in any other successful consumes.
		mIsPurchasing = false;
	}

	/**
	 * Notification handler for PurchaseFailedNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void doOnPurchaseFailed(NSNotification notification)
	{
		HLog.e("SubscriptionManager", "ErrorOnPurchase");
		NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseFailedNotification", null); // We are no longer interested in handling this notification for the pending purchase.
		NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseSuccessfulNotification", null); // Nor in successful purchases.
		resetPurchasingState();
	}

	/**
	 * Notification handler for PurchaseSuccessfulNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void doOnPurchaseSuccessful(NSNotification notification)
	{
		final Purchase purchase = (Purchase) notification.object();
		if (isRecognizedPurchase(purchase))
		{
			NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseFailedNotification", null); // We are no longer interested in handling this notification for the pending purchase.
			NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseSuccessfulNotification", null); // Nor in any other successful purchases.
			if (!SecurityManager.defaultSecurityManager().userIsSignedIn())
			{
				// Keep the purchase pending; updateState handles it once the user is signed in.
				mPurchasePending = purchase;
				updateState();
				return;
			} else
			{
				handlePurchase(purchase);
			}
		}
	}

	/**
	 * Notification handler for PurchasesQueriedNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void doOnPurchasesQueried(NSNotification notification)
	{
		NSNotificationCenter.defaultCenter().removeObserver(this, "PurchasesQueriedNotification", null); // We are no longer interested in handling any further notifications for purchases queried.
		if (!mIsPurchasing)
		{
			// If we are not currently purchasing we don't need to be notified of any other purchases triggering this event (PurchaseSuccessful and PurchaseFailed).
			NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseFailedNotification", null);
			NSNotificationCenter.defaultCenter().removeObserver(this, "PurchaseSuccessfulNotification", null);
		}
	}

	/* (non-Javadoc)
	 * @see com.briririx.connect.datalayer.Entity.IEntityDelegate#entityDeleted(com.briririx.connect.datalayer.Entity)
	 */
	@Override
	public void entityDeleted(Entity entity)
	{
		entity.setDelegate(null);
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Subscription, CrudAction.Delete));
	}

	/* (non-Javadoc)
	 * @see com.briririx.connect.datalayer.Entity.IEntityDelegate#entityReloaded(com.briririx.connect.datalayer.Entity)
	 */
	@Override
	public void entityReloaded(Entity entity)
	{
		entity.setDelegate(null);
	}

	@Override
	public void reloadFailedWithError(Entity entity, Error error)
	{
		entity.setDelegate(null);
	}

	/* (non-Javadoc)
	 * @see com.briririx.connect.datalayer.Entity.IEntityDelegate#entitySaved(com.briririx.connect.datalayer.Entity)
	 */
	@Override
	public void entitySaved(Entity entity)
	{
		entity.setDelegate(null);
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Subscription, CrudAction.Update));
		resetPurchasingState();
	}

	public String getCurrentDowngradesToSubscriptionType()
	{
		if (mCurrentSubscription != null)
		{
			return mCurrentSubscription.getDowngradesToSubscriptionType();
		}
		return null;
	}

	public void getCurrentSubscription(SubscriptionCallback callback)
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			if (mSubscriptionObjectsLoaded)
			{
				// Update the subscription in the new system as well
				NewSubscriptionManager.getInstance().getCurrentSubscription(new NewSubscriptionManager.SubscriptionCallback()
				{
					@Override
					public void onSubscriptionLoaded(NewSubscription newSubscription)
					{
						if (mCurrentSubscription != null && newSubscription != null)
						{
							mCurrentSubscription.setNewSubscription(newSubscription);
						}
					}
				});
				callback.onSubscriptionLoaded(mCurrentSubscription);
			} else
			{
				if (!mSubscriptionCallbacks.contains(callback))
				{
					mSubscriptionCallbacks.add(callback);
					loadSubscriptionState();
				}
			}
		}
	}

	public Date getCurrentSubscriptionExpirationDate()
	{
		return mCurrentSubscriptionExpirationDate;
	}

	public String getCurrentSubscriptionType()
	{
		if (mCurrentSubscription != null)
		{
			return mCurrentSubscription.getSubscriptionType();
		}
		return null;
	}

	public void getGpsSubscription(final String metadata, final SubscriptionCallback callback)
	{
		getCurrentSubscription((subscription) -> notifyGpsSubscription(metadata, callback, subscription));
	}

	public String getLongName(Context context)
	{
		if (mCurrentSubscription != null)
		{
			return mCurrentSubscription.longName(context);
		}
		return null;
	}

	public String getPremiumDaySkuForUser()
	{
		return PREMIUM_DAY_SKU;
	}

	public String getPremiumSubscriptionSkuForUser()
	{
		return PREMIUM_SUBSCRIPTION_SKU;
	}

	/**
	 * Deliver the most recent expired subscription, or null if there is none, once the current subscription has been loaded.
	 *
	 * @param callback
	 */
	public void getPreviousSubscription(final SubscriptionCallback callback)
	{
		getCurrentSubscription((subscription) -> notifyPreviousSubscription(callback, subscription));
	}

	public String getStandardDaySkuForUser()
	{
		return STANDARD_DAY_SKU;
	}

	/**
	 * Get the standard subscription price.
	 *
	 * @param callback Callback that is called when price is retrieved (or not).
	 */
	public void getStandardSubscriptionPrice(final SubscriptionPriceCallback callback)
	{
		BillingManager.instance().getSkuDetails(getStandardSubscriptionSkuForUser(), "subs", (sku) -> {
			if (sku != null && sku.getPrice() != null)
			{
				callback.onPriceLoaded(sku.getPrice());
			} else
			{
				callback.onPriceLoaded(STANDARD_PRICE_TEXT);
			}
		}, false);
	}

	public String getStandardSubscriptionSkuForUser()
	{
		return STANDARD_SUBSCRIPTION_SKU;
	}

	public SubscriptionState getSubscriptionState()
	{
		return mSubscriptionState;
	}

	/**
	 * Notification handler for BillingStatusChangedNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void handleBillingStatusChangedNotification(NSNotification notification)
	{
		if (BillingManager.instance().getBillingStatus() == BillingManager.BillingStatus.BILLING_OK)
		{
			NSNotificationCenter.defaultCenter().removeObserver(this, "BillingStatusChangedNotification", null);
			updateState();
		}
	}

	/**
	 * Notification handler for objectsStoreUpdatedNotification
	 * 
	 * @param notification An NSNotification object
	 */
	public void handleObjectsStoreUpdated(NSNotification notification)
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			ObjectsStore.ObjectsStoreNotification not = ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, SecurityManager.defaultSecurityManager().getUser().getEntityId());
			if (not != null && "Subscription".equals(not.getObjectType()))
			{
				updateState();
			}
		}
	}

	/**
	 * Notification handler for PurchasePendingNotification
	 *
	 * @param notification An NSNotification object
	 */
	public void handlePurchasePendingNotification(NSNotification notification)
	{
		// If the notification contains an instance of a Purchase then this notification should be interpreted as actually starting a purchase.
		Object object = notification.object();
		if (object instanceof Purchase)
		{
			mIsPurchasing = true;
		} else
		{
			mIsPurchasing = false;
		}
		NSNotificationCenter.defaultCenter().postNotification(PURCHASING_STATE_CHANGED_NOTIFICATION, mIsPurchasing);
	}

	/**
	 * Notification handler for SecurityManagerSignedInStatusChanged
	 * 
	 * @param notification An NSNotification object
	 */
	public void handleSignedInStatusChangedNotification(NSNotification notification)
	{
		updateState();
	}

	public boolean hasActiveSubscription()
	{
		return (mCurrentSubscription != null || (mSubscriptionState == SubscriptionState.SubscriptionStateOk));
	}

	public boolean hasDeviceTrial()
	{
		return (mCurrentSubscription != null && mCurrentSubscription.hasGPSTrial());
	}

	public boolean hasFeature(SubscriptionFeature feature)
	{
		return (mCurrentSubscription != null && mCurrentSubscription.hasFeature(feature));
	}

	/**
	 * Compares the subscription to the vendor. Returns true if the current subscription has a GPS trial or the real time positions feature for the vendor, false otherwise.
	 *
	 * @param vendor "wehunt", "tracker", "garmin" or "northtracker" for example
	 *
	 * @return true if the current subscription has an active GPS subscription of the correct vendor, else false
	 */
	public boolean hasGpsSubscriptionForVendor(String vendor)
	{
		if (vendor == null)
		{
			vendor = "wehunt";
		}

		if ((mCurrentSubscription != null) && mCurrentSubscription.hasGPSTrial())
		{
			return true;
		}

		switch (vendor)
		{
			case "bbark":
			case "tracker":
			case "ultracom":
				return (mCurrentSubscription != null && mCurrentSubscription.hasFeature(SubscriptionFeature.thirdPartyGPSRealTimePositions));
			case "garmin":
				return (mCurrentSubscription != null && mCurrentSubscription.hasFeature(SubscriptionFeature.garminRealTimePositions));
			case "wehunt":
			case "northtracker":
				return (mCurrentSubscription != null && mCurrentSubscription.hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions));
			default:
				return false;
		}
	}

	public boolean hasGpsSubscriptionForVendorNew(GPSDevice device)
	{
		if (CurrentUserIds.currentUserEntityId() == null)
		{
			return false;
		}
		String vendor = device.getVendor();
		String imei = device.getImei();

		if (vendor == null)
		{
			return false;
		}

		if ((mCurrentSubscription != null) && mCurrentSubscription.hasGPSTrial())
		{
			return true;
		}
		switch (vendor)
		{
			case "northtracker":
			case "wehunt":
				try
				{
					// A premium or GPS subscription covers devices the user administers but did not create; otherwise the device's IMEI must be activated.
					if (mCurrentSubscription != null && mCurrentSubscription.getNewSubscription() != null && mCurrentSubscription.getNewSubscription().activeSubscription != null && (mCurrentSubscription.getNewSubscription().activeSubscription.type.startsWith("premium") || mCurrentSubscription.getNewSubscription().activeSubscription.type.startsWith("gps")) && mCurrentSubscription.hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions) && device.getAdminUserIds().contains(SecurityManager.defaultSecurityManager().getUser().getEntityId()) && !device.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
					{
						return true;
					}

					return mCurrentSubscription != null && mCurrentSubscription.getNewSubscription() != null && mCurrentSubscription.getNewSubscription().gpsSubscriptionState != null && mCurrentSubscription.getNewSubscription().gpsSubscriptionState.activatedIMEIs.contains(imei) && mCurrentSubscription.hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions);
				} catch (JSONException e)
				{
					Timber.e(Log.getStackTraceString(e));
				}
				break;
			case "tracker":
				try
				{
					// A premium or GPS subscription covers devices the user administers but did not create; otherwise the device's IMEI must be activated.
					if (mCurrentSubscription != null && mCurrentSubscription.getNewSubscription() != null && mCurrentSubscription.getNewSubscription().activeSubscription != null && (mCurrentSubscription.getNewSubscription().activeSubscription.type.startsWith("premium") || mCurrentSubscription.getNewSubscription().activeSubscription.type.startsWith("gps")) && mCurrentSubscription.hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions) && device.getAdminUserIds().contains(SecurityManager.defaultSecurityManager().getUser().getEntityId()) && !device.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
					{
						return true;
					}

					return mCurrentSubscription != null && mCurrentSubscription.getNewSubscription() != null && mCurrentSubscription.getNewSubscription().gpsSubscriptionState != null && mCurrentSubscription.getNewSubscription().gpsSubscriptionState.activatedIMEIs.contains(imei) && mCurrentSubscription.hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions);
				} catch (JSONException e)
				{
					Timber.e(Log.getStackTraceString(e));
				}
				break;
			case "garmin":
				return mCurrentSubscription != null && mCurrentSubscription.hasFeature(SubscriptionFeature.garminRealTimePositions);
			default:
				return false;
		}
		return false;
	}

	public boolean hasHadGpsSubscription()
	{
		if (mHasHadGPSSubscription)
		{
			return true;
		}
		// Otherwise fall back to the GPS subscription flags of the user profile.
		else if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			UserProfile profile = SecurityManager.defaultSecurityManager().getUserProfile();

			if (profile != null)
			{
				if ((profile.getGPSSubscription() != null) || (profile.getGPSPlusSubscription() != null))
				{
					return Boolean.TRUE.equals(profile.getGPSSubscription()) || Boolean.TRUE.equals(profile.getGPSPlusSubscription());
				}
			}
		}
		return false;
	}

	public boolean isPurchaseRegistered(String orderId)
	{
		for (Subscription subscription : mSubscriptions)
		{
			// If the subscription has a receipt attached it is possible to compare it to the order id of the Google Play purchase to find out if the subscription has already been saved.
			if (subscription.getSubscriptionReceipt() != null && subscription.getSubscriptionReceipt().equals(orderId))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isPurchasing()
	{
		return mIsPurchasing;
	}

	public void launchPurchaseSubscriptionActivity(Activity context)
	{
		context.startActivity(new Intent(context, SubscriptionActivity.class));
	}

	public final void loadSubscriptionState()
	{
		// Load the subscription from the new system.
		NewSubscriptionManager.getInstance().loadSubscriptions(new NewSubscriptionManager.SubscriptionCallback()
		{
			@Override
			public void onSubscriptionLoaded(NewSubscription newSubscription)
			{
				mNewSubscription = newSubscription;
			}
		});

		// Cache the user's subscription objects on this device.
		mSubscriptionObjectsLoaded = ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), Subscription.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
		mSubscriptions = new ArrayList<Subscription>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), Subscription.class));

		mCurrentSubscription = null;
		mPreviousSubscription = null;
		mHasHadGPSSubscription = false;

		if (mSubscriptionObjectsLoaded)
		{
			boolean foundHigherWeightWaitingInFuture = false;

			Date today = Calendar.getInstance().getTime();
			for (Subscription subscription : mSubscriptions)
			{
				if ((subscription.getSubscriptionExpires() != null) && (subscription.getSubscriptionWeight() != null))
				{
					// IF the subscription has already expired
					if (subscription.getSubscriptionExpires().before(today))
					{
						if ((mPreviousSubscription == null) || (subscription.getSubscriptionExpires().after(mPreviousSubscription.getSubscriptionExpires())) || (subscription.getSubscriptionExpires().equals(mPreviousSubscription.getSubscriptionExpires()) && (subscription.getSubscriptionWeight() > mPreviousSubscription.getSubscriptionWeight())))
						{
							mPreviousSubscription = subscription;
							mHasHadGPSSubscription = subscription.isType(SubscriptionType.GPS);
						}
					}
					// ELSE the subscription is still valid: prefer the highest weight, then the latest expiry.
					else if ((mCurrentSubscription == null) || (mCurrentSubscription.getSubscriptionWeight() < subscription.getSubscriptionWeight()) || ((mCurrentSubscription.getSubscriptionWeight() == subscription.getSubscriptionWeight()) && subscription.getSubscriptionExpires().after(mCurrentSubscription.getSubscriptionExpires())))
					{
						mCurrentSubscription = subscription;
					}
				}
			}

			if (mCurrentSubscription != null)
			{
				// This handles the situation where the subscription auto renews but to another product.
				if (mCurrentSubscription.getSubscriptionAutoRenews() && mCurrentSubscription.getAutoRenewSubscriptionType() != null && mCurrentSubscription.getSubscriptionType() != null && !mCurrentSubscription.getAutoRenewSubscriptionType().equals(mCurrentSubscription.getSubscriptionType()))
				{
					mCurrentSubscription.setDowngradesToSubscriptionType(mCurrentSubscription.getAutoRenewSubscriptionType());
				}
				// Else the first subscription that expires later decides whether the current one downgrades.
				else if (!mCurrentSubscription.getSubscriptionAutoRenews())
				{
					String downgradesToSubscriptionType = null;
					for (Subscription subscription : mSubscriptions)
					{
						// Don't compare the current subscription with itself.
						if (subscription != mCurrentSubscription && subscription.getSubscriptionExpires() != null && subscription.getSubscriptionWeight() != null && subscription.getSubscriptionExpires().after(mCurrentSubscription.getSubscriptionExpires()))
						{
							if (subscription.getSubscriptionWeight() >= mCurrentSubscription.getSubscriptionWeight())
							{
								foundHigherWeightWaitingInFuture = true;
							} else
							{
								downgradesToSubscriptionType = subscription.getSubscriptionType();
							}
							break;
						}
					}
					if (!foundHigherWeightWaitingInFuture)
					{
						mCurrentSubscription.setDowngradesToSubscriptionType(downgradesToSubscriptionType);
					}
				}
			}

			if (mSubscriptions.isEmpty())
			{
				// No subscription objects for this user yet, so fall back to the subscription data on the user object.
				createCurrentSubscription();
				createExpiredProSubscription();
			}

			// Still no current subscription, so try to fetch it from the new system.
			if (this.mCurrentSubscription == null)
			{
				NewSubscriptionManager.getInstance().loadSubscriptions(new NewSubscriptionManager.SubscriptionCallback()
				{
					@Override
					public void onSubscriptionLoaded(NewSubscription newSubscription)
					{
						if (newSubscription != null && mCurrentSubscription == null)
						{
							mCurrentSubscription = newSubscription.getSubscriptionObject();
							if (mCurrentSubscription != null)
							{
								NSNotificationCenter.defaultCenter().postNotification(SUBSCRIPTION_STATE_CHANGED_NOTIFICATION, mSubscriptionState);
							}
						}
					}
				});
			}

			// Update anyone waiting for the current subscription.
			notifySubscriptionCallbacks(mCurrentSubscription);
		}
	}

	public PurchaseResult purchaseSubscription(String productId, String vendor)
	{
		synchronized (this)
		{
			if (mIsPurchasing)
			{
				return PurchaseResult.PurchaseAlreadyStarted;
			}

			// Must be signed in to subscribe
			if (!SecurityManager.defaultSecurityManager().userIsSignedIn())
			{
				return PurchaseResult.NotLoggedIn;
			}

			// Cancel purchase early if billing has not returned BILLING_OK.
			if (BillingManager.instance().getBillingStatus() != BillingManager.BillingStatus.BILLING_OK)
			{
				return PurchaseResult.BillingNotAvailable;
			}

			mIsPurchasing = true;
			NSNotificationCenter.defaultCenter().postNotification(PURCHASING_STATE_CHANGED_NOTIFICATION, mIsPurchasing);
			String currentSubscriptionId = null;
			mPurchasePending = null;

			AppCompatActivity context = WeHuntApplication.getContext().getCurrentVisibleActivity();
			if (context == null)
			{
				mIsPurchasing = false;
				updateState();
				return PurchaseResult.BillingNotAvailable;
			}

			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseSuccessful", new Class[] { NSNotification.class }), "PurchaseSuccessfulNotification", null); // For notifications called from BillingManager.
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseFailed", new Class[] { NSNotification.class }), "PurchaseFailedNotification", null); // -"-

			try
			{
				boolean upgradePurchase = false;
				if (getSubscriptionSKUsForBillingQueries().contains(productId) && mCurrentSubscription != null)
				{
					// This purchase is an upgrade of the existing subscription.
					upgradePurchase = true;
					currentSubscriptionId = mCurrentSubscription.getSubscriptionId();
				}
				BillingManager.instance().doPurchase(context, productId, vendor, currentSubscriptionId, upgradePurchase);
			} catch (Exception e)
			{
				resetPurchasingState();
				return PurchaseResult.BillingNotAvailable;
			}
		}
		updateState();
		return PurchaseResult.Started;
	}

	public final void consumePurchase2(final Purchase purchase)
	{
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnConsumeSuccessful", new Class[] { NSNotification.class }), "ConsumeSuccessfulNotification", null); // For notifications called from BillingManager.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnConsumeFailed", new Class[] { NSNotification.class }), "ConsumeFailedNotification", null); // -"-

		BillingManager.instance().consumePurchase(purchase);
	}

	public void queryPurchases(boolean showProgressOverlay)
	{
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseSuccessful", new Class[] { NSNotification.class }), "PurchaseSuccessfulNotification", null); // For notifications called from BillingManager.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchaseFailed", new Class[] { NSNotification.class }), "PurchaseFailedNotification", null); // -"-
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnPurchasesQueried", new Class[] { NSNotification.class }), "PurchasesQueriedNotification", null); // -"-

		BillingManager.instance().queryPurchases(showProgressOverlay);
	}

	/**
	 * If the user has no subscription at all but a subscription expiration date in the past on the User object, the user had a Pro subscription sometime in the past.
	 */
	public final void createExpiredProSubscription()
	{
		// Create expired subscription from the data present on the user.
		User user = SecurityManager.defaultSecurityManager().getUser();
		if (mPreviousSubscription == null && mCurrentSubscription == null)
		{
			if (user != null && user.getSubscriptionExpirationDate() != null && user.getSubscriptionExpirationDate().before(new Date()))
			{
				mPreviousSubscription = new Subscription();
				mPreviousSubscription.setSubscriptionType(SubscriptionType.PRO.getValue());
				mPreviousSubscription.setSubscriptionWeight(SubscriptionType.PRO.defaultWeight());
				mPreviousSubscription.setSubscriptionMaptiles(20L);
				mPreviousSubscription.setSubscriptionExpires(user.getSubscriptionExpirationDate());
				mPreviousSubscription.setSubscriptionAutoRenews(false);
			}
		}
	}

	/**
	 * If the user has no current subscription but a subscription expiration date in the future on the User object, create a trial or Pro subscription valid until that date.
	 */
	public final void createCurrentSubscription()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		if (mCurrentSubscription == null)
		{
			if (user != null && user.getSubscriptionExpirationDate() != null && user.getSubscriptionExpirationDate().after(new Date()))
			{
				mCurrentSubscription = new Subscription();
				mCurrentSubscription.setSubscriptionType(isTrialUser() ? SubscriptionType.TRIAL.getValue() : SubscriptionType.PRO.getValue());
				mCurrentSubscription.setSubscriptionWeight(isTrialUser() ? SubscriptionType.TRIAL.defaultWeight() : SubscriptionType.PRO.defaultWeight());
				mCurrentSubscription.setSubscriptionMaptiles(isTrialUser() ? 5L : 20L);
				mCurrentSubscription.setSubscriptionExpires(user.getSubscriptionExpirationDate());
				mCurrentSubscription.setSubscriptionAutoRenews(false);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.briririx.connect.datalayer.Entity.IEntityDelegate#saveFailedWithError(com.briririx.connect.datalayer.Entity, com.briririx.connect.errorhandling.Error)
	 */
	@Override
	public void saveFailedWithError(Entity entity, Error error)
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			entity.save();
		}
	}

	/* (non-Javadoc)
	 * @see se.jalbemex.wehunt.utils.Saveable#restoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void restoreInstanceState(Bundle savedInstanceState)
	{
		mSubscriptionState = SubscriptionState.fromState(savedInstanceState.getInt("subscriptionState"));
		long expirationDate = savedInstanceState.getLong("subscriptionExpirationDate");
		mCurrentSubscriptionExpirationDate = new Date(expirationDate);
	}

	/* (non-Javadoc)
	 * @see se.jalbemex.wehunt.utils.Saveable#saveInstanceState(android.os.Bundle)
	 */
	@Override
	public void saveInstanceState(Bundle outBundle)
	{
		outBundle.putInt("subscriptionState", mSubscriptionState != null ? mSubscriptionState.getState() : 0);

		if (mCurrentSubscriptionExpirationDate != null)
		{
			outBundle.putLong("subscriptionExpirationDate", mCurrentSubscriptionExpirationDate.getTime());
		} else
		{
			outBundle.remove("subscriptionExpirationDate");
		}
	}

	/**
	 * Shows an AlertDialog that allows the user to start purchasing a subscription.
	 * 
	 * @param parent The parent Activity triggering this AlertDialog
	 * @param titleId String resource pointing out the title for this AlertDialog (keyed in strings.xml)
	 * @param message String containing the message text
	 */
	public void showPurchaseSubscriptionDialog(final Activity parent, int titleId, final String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);

		builder.setTitle(titleId);
		builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.subscriptionInfoDialogPurchase_DialogButton, (dialog, id) -> onPurchaseDialogConfirmed(parent, dialog, id)).setNegativeButton(R.string.cancel, (dialog, id) -> cancelDialog(dialog, id));
		AlertDialog alert = builder.create();
		try
		{
			alert.show();
		} catch (WindowManager.BadTokenException invalidatedException)
		{

		}
	}

	public final void resetPurchasingState()
	{
		mIsPurchasing = false;
		NSNotificationCenter.defaultCenter().postNotification(PURCHASING_STATE_CHANGED_NOTIFICATION, mIsPurchasing);
	}

	public final void createSubscriptionFromPurchase(final Purchase purchase)
	{
		if (!isPurchaseRegistered(purchase.getOrderId()))
		{
			Entity user = SecurityManager.defaultSecurityManager().getUser();

			long purchaseTime = purchase.getPurchaseTime();
			if (purchaseTime == 0L)
			{
				purchaseTime = System.currentTimeMillis();
			}
			// Purchases older than three days are ignored and consumed.
			Date cutOffDate = new Date(System.currentTimeMillis() - 259200000L);
			Date purchaseDate = new Date(purchaseTime);
			if (purchaseDate.before(cutOffDate))
			{
				FirebaseCrashlytics.getInstance().recordException(new BillingManagerOldPurchaseException("Google Play purchase " + purchase.getOrderId() + " ignored (too old)"));
				consumePurchase2(purchase);
				return;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(purchaseTime);
			if (purchase.getProducts().get(0).contains("_day"))
			{
				cal.add(Calendar.HOUR, 24);
			} else
			{
				cal.add(Calendar.YEAR, 1);
			}
			// End date is 24 hours after the purchase for day products, otherwise one year.
			Date endDate = cal.getTime();

			Subscription subscription = new Subscription();
			subscription.setUserId(user.getEntityId());
			subscription.setSubscriptionExpires(endDate);
			if (purchase.getProducts().get(0).contains("_premium"))
			{
				subscription.setSubscriptionWeight(SubscriptionType.PREMIUM.defaultWeight());
				subscription.setSubscriptionType(SubscriptionType.PREMIUM.getValue());
			} else
			{
				subscription.setSubscriptionWeight(SubscriptionType.STANDARD.defaultWeight());
				subscription.setSubscriptionType(SubscriptionType.STANDARD.getValue());
			}
			subscription.setSubscriptionMaptiles(20L);
			subscription.setSubscriptionAutoRenews(false);
			subscription.setSubscriptionReceipt(purchase.getOrderId()); // Associate the Google Play order id with the subscription.

			saveSubscriptionAndNotify(subscription, purchase);
		} else
		{
			FirebaseCrashlytics.getInstance().recordException(new BillingManagerDuplicatePurchaseException("Google Play purchase " + purchase.getOrderId() + " ignored (duplicate)"));
			consumePurchase2(purchase);
		}
	}

	public void updateState()
	{
		mSubscriptionObjectsLoaded = false;

		// If user is not signed in no state determination can be made, so just set the state to unknown.
		if (!SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			mSubscriptionState = SubscriptionState.SubscriptionStateUnknown;
			mCurrentSubscriptionExpirationDate = null;
			mCurrentSubscription = null;
			mPreviousSubscription = null;
			mHasHadGPSSubscription = false;
			mSubscriptions.clear();
			NSNotificationCenter.defaultCenter().postNotification(SUBSCRIPTION_STATE_CHANGED_NOTIFICATION, mSubscriptionState);
			return;
		}

		User user = SecurityManager.defaultSecurityManager().getUser();

		// If a purchase was pending on logging in, handle it here.
		if (mPurchasePending != null)
		{
			mIsPurchasing = true;
			handlePurchase(mPurchasePending);
			mPurchasePending = null;
			return;
		}

		SubscriptionState previousState = mSubscriptionState;
		Subscription previousSubscription = mCurrentSubscription;

		// Load all subscription related state data for the signed in user.
		loadSubscriptionState();

		mCurrentSubscriptionExpirationDate = mCurrentSubscription != null ? mCurrentSubscription.getSubscriptionExpires() : null;

		// Without an expiration date on the current subscription, use the validity of the active subscription in the new system.
		if (mCurrentSubscriptionExpirationDate == null)
		{
			try
			{
				if (mCurrentSubscription != null && mCurrentSubscription.getNewSubscription() != null && mCurrentSubscription.getNewSubscription().activeSubscription != null)
				{
					mCurrentSubscriptionExpirationDate = mCurrentSubscription.getNewSubscription().activeSubscription.validUntil;
				}
			} catch (Exception e)
			{
				Timber.e(Log.getStackTraceString(e));
			}
		}

		// Compile new state from current relevant information.
		SubscriptionState newState = SubscriptionState.SubscriptionStateUnknown;
		if (user.isSubscriptionOverrideFlag())
		{
			newState = SubscriptionState.SubscriptionStateOk;
		} else if ((mCurrentSubscriptionExpirationDate != null) && mCurrentSubscriptionExpirationDate.after(new Date()))
		{
			newState = SubscriptionState.SubscriptionStateOk;
		} else if (mIsPurchasing)
		{
			newState = SubscriptionState.SubscriptionStateUpdating;
			return;
		}
		// Else state can be set as expired.
		else if (mCurrentSubscriptionExpirationDate != null)
		{
			newState = SubscriptionState.SubscriptionStateExpired;
		}

		mSubscriptionState = newState;

		// Notify if the current subscription or the state has changed.
		if ((mCurrentSubscription != null && !mCurrentSubscription.equals(previousSubscription)) || (mSubscriptionState != previousState))
		{
			NSNotificationCenter.defaultCenter().postNotification(SUBSCRIPTION_STATE_CHANGED_NOTIFICATION, mSubscriptionState);
		}
	}

	public final void handlePurchase(Purchase purchase)
	{
		// Subscription purchases are registered on the server, other purchases are saved as subscription objects.
		if (getSubscriptionSKUsForBillingQueries().contains(purchase.getProducts().get(0)))
		{
			registerPurchase(purchase);
		} else
		{
			createSubscriptionFromPurchase(purchase);
		}
	}

	/**
	 * Start a request handler that registers the Google Play purchase with the server, retrying after a delay on failure.
	 *
	 * @param purchase
	 */
	public final void registerPurchase(final Purchase purchase)
	{
		RegisterSubscriptionPurchaseHandler handler = new RegisterSubscriptionPurchaseHandler(purchase, new NetworkRequestHandler.NetworkRequestHandlerDelegate()
		{
			@Override
			public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error)
			{
				if (error != null)
				{
					// Retry the registration after a delay.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> registerPurchase(purchase), 5_000l);
				} else
				{
					Subscription subscription = ((RegisterSubscriptionPurchaseHandler) requestHandler).getSubscription();
					ObjectsStore.getInstance().addOrUpdateIfCaching(subscription);

					// Update the state since the subscription may have changed.
					updateState();

					resetPurchasingState();
				}
			}

			@Override
			public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... progress)
			{
				// Nothing to show in terms of progress here.
			}
		});
		NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
	}

	/**
	 * Query the user profile to find out whether the user is in a trial period or not.
	 *
	 * @return true if user is in a trial period, otherwise false.
	 */
	public final boolean isTrialUser()
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			UserProfile profile = SecurityManager.defaultSecurityManager().getUserProfile();

			if ((profile != null) && ((getSubscriptionState() == SubscriptionState.SubscriptionStateOk) && (profile.getTrialSubscription() != null)))
			{
				return profile.getTrialSubscription();
			}
		}
		return false;
	}

	public final boolean isRecognizedPurchase(Purchase purchase)
	{
		return purchase != null && (getInAppSKUsForBillingQueries().contains(purchase.getProducts().get(0)) || getSubscriptionSKUsForBillingQueries().contains(purchase.getProducts().get(0)));
	}

	public final void notifyGpsSubscription(String metadata, SubscriptionCallback callback, Subscription currentSubscription)
	{
		Subscription relevantSubscription = null;
		for (Subscription subscription : mSubscriptions)
		{
			if (subscription.isType(SubscriptionType.GPS) && metadata.equals(subscription.getSubscriptionMetadata()))
			{
				// Return the GPS subscription with the furthest expiration date
				if (relevantSubscription == null || relevantSubscription.getSubscriptionExpires().before(subscription.getSubscriptionExpires()))
				{
					relevantSubscription = subscription;
				}
			}
		}
		callback.onSubscriptionLoaded(relevantSubscription);
	}

	public static Subscription getCurrentSubscriptionOf(SubscriptionManager subscriptionManager) {
		return subscriptionManager.mCurrentSubscription;
	}

	public static void setCurrentSubscriptionOf(SubscriptionManager subscriptionManager, Subscription value) {
		subscriptionManager.mCurrentSubscription = value;
	}

	public static void setNewSubscriptionOf(SubscriptionManager subscriptionManager, NewSubscription value) {
		subscriptionManager.mNewSubscription = value;
	}

	public static synchronized SubscriptionManager instance()
	{
		if (sInstance == null)
		{
			sInstance = new SubscriptionManager();
		}
		return sInstance;
	}

	public static void resetPurchasingStateOf(SubscriptionManager subscriptionManager) {
		subscriptionManager.resetPurchasingState();
	}

	public static void registerPurchaseOf(SubscriptionManager subscriptionManager, Purchase purchase) {
		subscriptionManager.registerPurchase(purchase);
	}

	public static void cancelDialog(DialogInterface dialogInterface, int id) {
		dialogInterface.cancel();
	}
}
