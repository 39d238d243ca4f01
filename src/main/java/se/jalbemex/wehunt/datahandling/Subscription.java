/*
 * Models a stored subscription record as an HCObject of type "Subscription" whose values live
 * under string property keys such as "subscriptionType". The nested SubscriptionType enum turns a
 * stored label like "gps_3" into a constant and gives it a feature set, a default weight and
 * display names, while SubscriptionFeature lists the features those sets hold. Most instance
 * methods read the stored label, resolve it with valueOfLabel and delegate to the constant,
 * falling back to "", null or false when the label is missing or unknown. When a NewSubscription
 * with an active subscription is attached, longName and getSubscriptionAutoRenews read from it
 * instead of the stored properties.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.Context;
import android.util.Log;

import com.briririx.connect.utils.DateUtils;
import com.briririx.connect.v2.HCObject;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.subscription.NewSubscription;

import timber.log.Timber;

public class Subscription extends HCObject
{
	/**
	 * Object type handed to HCObject by the no-argument constructor.
	 */
	public static final String SUBSCRIPTION_OBJECT_TYPE = "Subscription";

	/**
	 * Each constant carries the lowercase label that is stored in the subscriptionType property.
	 */
	public enum SubscriptionType
	{
		TRIAL("trial"),
		STANDARD("standard"),
		PRO("pro"),
		PREMIUM("premium"),
		GPS("gps"),
		GPS_1("gps_1"),
		GPS_2("gps_2"),
		GPS_3("gps_3"),
		GPS_4("gps_4"),
		GPS_5("gps_5"),
		GPS_6("gps_6"),
		GPS_7("gps_7"),
		GPS_8("gps_8"),
		GPS_9("gps_9"),
		GPS_10("gps_10"),
		GPS_11("gps_11"),
		GPS_12("gps_12"),
		GPS_13("gps_13"),
		GPS_14("gps_14"),
		GPS_15("gps_15"),
		GPS_16("gps_16"),
		GPS_17("gps_17"),
		GPS_18("gps_18"),
		GPS_19("gps_19"),
		GPS_20("gps_20");

		private String value;

		SubscriptionType(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * Scans the constants linearly with a case-sensitive equals, so "gps_3" gives GPS_3 while
		 * "GPS_3", null or an unknown label gives null.
		 */
		public static SubscriptionType valueOfLabel(String value)
		{
			for (SubscriptionType s : values())
			{
				if(s.value.equals(value))
				{
					return s;
				}
			}
			return null;
		}

		/**
		 * Returns a new array on every call with all 25 constants in declaration order, the same
		 * content as values(), so a new constant must also be added here by hand.
		 */
		public static SubscriptionType[] allTypes()
		{
			return new SubscriptionType[]
					   {
						   TRIAL, STANDARD, PRO, PREMIUM,
						   GPS,
						   GPS_1,
						   GPS_2, GPS_3, GPS_4, GPS_5, GPS_6, GPS_7, GPS_8, GPS_9, GPS_10,
						   GPS_11, GPS_12, GPS_13, GPS_14, GPS_15, GPS_16, GPS_17, GPS_18, GPS_19, GPS_20
					   };
		}

		/**
		 * Lazily built caches, one per tier, filled by getFeatures on first use and then reused;
		 * all 21 GPS constants share gpsFeatures.
		 */
		public static EnumSet<SubscriptionFeature> trialFeatures;
		public static EnumSet<SubscriptionFeature> standardFeatures;
		public static EnumSet<SubscriptionFeature> proFeatures;
		public static EnumSet<SubscriptionFeature> premiumFeatures;
		public static EnumSet<SubscriptionFeature> gpsFeatures;

		/**
		 * Each tier starts from every feature and removes its exclusions, so a newly added
		 * SubscriptionFeature is granted to every tier unless a case removes it. The method
		 * returns the cached set itself, so a caller that changes it changes that tier for all
		 * later callers.
		 */
		public final synchronized EnumSet<SubscriptionFeature> getFeatures()
		{
			switch (this)
			{
			case TRIAL:
				if (trialFeatures == null)
				{
					// TRIAL drops five features, e.g. hasFeature(lmmMap) is false while
					// hasFeature(gpsControl) stays true.
					trialFeatures = EnumSet.allOf(SubscriptionFeature.class);

					trialFeatures.remove(SubscriptionFeature.lmmMap);
					trialFeatures.remove(SubscriptionFeature.lmFastighetsindelning);
					trialFeatures.remove(SubscriptionFeature.freeInsurance);
					trialFeatures.remove(SubscriptionFeature.recruitCode);
					trialFeatures.remove(SubscriptionFeature.tangerPremiumMaps);
				}
				return trialFeatures;
			case STANDARD:
				if (standardFeatures == null)
				{
					// STANDARD drops nine features, including both Garmin and third-party GPS
					// ones.
					standardFeatures = EnumSet.allOf(SubscriptionFeature.class);

					standardFeatures.remove(SubscriptionFeature.garminRealTimePositions);
					standardFeatures.remove(SubscriptionFeature.thirdPartyGPSRealTimePositions);
					standardFeatures.remove(SubscriptionFeature.useGarminGPS);
					standardFeatures.remove(SubscriptionFeature.useThirdPartyGPS);
					standardFeatures.remove(SubscriptionFeature.lmFastighetsindelning);
					standardFeatures.remove(SubscriptionFeature.aiVoiceOver);
					standardFeatures.remove(SubscriptionFeature.experimental);
					standardFeatures.remove(SubscriptionFeature.gpsControl);
					standardFeatures.remove(SubscriptionFeature.tangerPremiumMaps);
				}
				return standardFeatures;
			case PRO:
				if (proFeatures == null)
				{
					// PRO drops seven, which is STANDARD's list minus garminRealTimePositions and
					// useGarminGPS, so PRO gains only those two over STANDARD.
					proFeatures = EnumSet.allOf(SubscriptionFeature.class);
					proFeatures.remove(SubscriptionFeature.thirdPartyGPSRealTimePositions);
					proFeatures.remove(SubscriptionFeature.useThirdPartyGPS);
					proFeatures.remove(SubscriptionFeature.lmFastighetsindelning);
					proFeatures.remove(SubscriptionFeature.aiVoiceOver);
					proFeatures.remove(SubscriptionFeature.experimental);
					proFeatures.remove(SubscriptionFeature.gpsControl);
					proFeatures.remove(SubscriptionFeature.tangerPremiumMaps);
				}

				return proFeatures;
			case PREMIUM:
				if (premiumFeatures == null)
				{
					// PREMIUM holds every feature except gpsControl.
					premiumFeatures = EnumSet.allOf(SubscriptionFeature.class);
					premiumFeatures.remove(SubscriptionFeature.gpsControl);
				}
				return premiumFeatures;
			case GPS:
			case GPS_1:
			case GPS_2:
			case GPS_3:
			case GPS_4:
			case GPS_5:
			case GPS_6:
			case GPS_7:
			case GPS_8:
			case GPS_9:
			case GPS_10:
			case GPS_11:
			case GPS_12:
			case GPS_13:
			case GPS_14:
			case GPS_15:
			case GPS_16:
			case GPS_17:
			case GPS_18:
			case GPS_19:
			case GPS_20:
				// Every GPS tier gets the full set, including gpsControl.
				if (gpsFeatures == null)
				{
					gpsFeatures = EnumSet.allOf(SubscriptionFeature.class);
				}
				return gpsFeatures;
			// Every constant has a case above, so null comes back only for a constant added
			// without one; hasFeature treats that null as false.
			default:
				return null;
			}
		}

		/**
		 * Ranking weights: TRIAL 1, STANDARD 10, PRO 11, PREMIUM 20, GPS 30, then GPS_n is 30 +
		 * 10n, e.g. GPS_5 gives 80 and GPS_20 gives 230; the result is never null.
		 */
		public Long defaultWeight()
		{
			switch (this)
			{
			case TRIAL:
				return 1L;
			case STANDARD:
				return 10L;
			case PRO:
				return 11L;
			case PREMIUM:
				return 20L;
			case GPS:
				return 30L;
			case GPS_1:
				return 40L;
			case GPS_2:
				return 50L;
			case GPS_3:
				return 60L;
			case GPS_4:
				return 70L;
			case GPS_5:
				return 80L;
			case GPS_6:
				return 90L;
			case GPS_7:
				return 100L;
			case GPS_8:
				return 110L;
			case GPS_9:
				return 120L;
			case GPS_10:
				return 130L;
			case GPS_11:
				return 140L;
			case GPS_12:
				return 150L;
			case GPS_13:
				return 160L;
			case GPS_14:
				return 170L;
			case GPS_15:
				return 180L;
			case GPS_16:
				return 190L;
			case GPS_17:
				return 200L;
			case GPS_18:
				return 210L;
			case GPS_19:
				return 220L;
			case GPS_20:
				return 230L;
			default:
				return 0L;
			}
		}

		public boolean hasFeature(SubscriptionFeature feature)
		{
			EnumSet<SubscriptionFeature> features = this.getFeatures();
			if (features != null)
			{
				return features.contains(feature);
			}
			else
			{
				return false;
			}
		}

		/**
		 * Only TRIAL is looked up from resources; the rest are fixed text, with GPS_n shown as
		 * "GPS Max n".
		 */
		public String shortName(Context context)
		{
			switch (this)
			{
			case TRIAL:
				return context.getString(R.string.trial);
			case STANDARD:
				return "Standard";
			case PRO:
				return "Pro";
			case PREMIUM:
				return "Premium";
			case GPS:
				return "GPS";
			case GPS_1:
				return "GPS Max 1";
			case GPS_2:
				return "GPS Max 2";
			case GPS_3:
				return "GPS Max 3";
			case GPS_4:
				return "GPS Max 4";
			case GPS_5:
				return "GPS Max 5";
			case GPS_6:
				return "GPS Max 6";
			case GPS_7:
				return "GPS Max 7";
			case GPS_8:
				return "GPS Max 8";
			case GPS_9:
				return "GPS Max 9";
			case GPS_10:
				return "GPS Max 10";
			case GPS_11:
				return "GPS Max 11";
			case GPS_12:
				return "GPS Max 12";
			case GPS_13:
				return "GPS Max 13";
			case GPS_14:
				return "GPS Max 14";
			case GPS_15:
				return "GPS Max 15";
			case GPS_16:
				return "GPS Max 16";
			case GPS_17:
				return "GPS Max 17";
			case GPS_18:
				return "GPS Max 18";
			case GPS_19:
				return "GPS Max 19";
			case GPS_20:
				return "GPS Max 20";
			default:
				return null;
			}
		}

		/**
		 * GPS_1 uses its own resource string with no count, while GPS_2 to GPS_20 pass n as the
		 * format argument to the shared multiple-devices string.
		 */
		public String longName(Context context)
		{
			switch (this)
			{
			case TRIAL:
				return context.getString(R.string.trial);
			case STANDARD:
				return "Standard";
			case PRO:
				return "Pro";
			case PREMIUM:
				return "Premium";
			case GPS:
				return "WeHunt GPS";
			case GPS_1:
				return context.getString(R.string.gps_subscription_multiple_devices_bluetooth);
			case GPS_2:
				return context.getString(R.string.gps_subscription_multiple_devices, 2);
			case GPS_3:
				return context.getString(R.string.gps_subscription_multiple_devices, 3);
			case GPS_4:
				return context.getString(R.string.gps_subscription_multiple_devices, 4);
			case GPS_5:
				return context.getString(R.string.gps_subscription_multiple_devices, 5);
			case GPS_6:
				return context.getString(R.string.gps_subscription_multiple_devices, 6);
			case GPS_7:
				return context.getString(R.string.gps_subscription_multiple_devices, 7);
			case GPS_8:
				return context.getString(R.string.gps_subscription_multiple_devices, 8);
			case GPS_9:
				return context.getString(R.string.gps_subscription_multiple_devices, 9);
			case GPS_10:
				return context.getString(R.string.gps_subscription_multiple_devices, 10);
			case GPS_11:
				return context.getString(R.string.gps_subscription_multiple_devices, 11);
			case GPS_12:
				return context.getString(R.string.gps_subscription_multiple_devices, 12);
			case GPS_13:
				return context.getString(R.string.gps_subscription_multiple_devices, 13);
			case GPS_14:
				return context.getString(R.string.gps_subscription_multiple_devices, 14);
			case GPS_15:
				return context.getString(R.string.gps_subscription_multiple_devices, 15);
			case GPS_16:
				return context.getString(R.string.gps_subscription_multiple_devices, 16);
			case GPS_17:
				return context.getString(R.string.gps_subscription_multiple_devices, 17);
			case GPS_18:
				return context.getString(R.string.gps_subscription_multiple_devices, 18);
			case GPS_19:
				return context.getString(R.string.gps_subscription_multiple_devices, 19);
			case GPS_20:
				return context.getString(R.string.gps_subscription_multiple_devices, 20);
			default:
				return null;
			}
		}

	}

	/**
	 * Feature flags checked through SubscriptionType.hasFeature.
	 */
	public enum SubscriptionFeature
	{
		huntersRealTimePositions,
		wehuntGPSRealTimePositions,
		garminRealTimePositions,
		thirdPartyGPSRealTimePositions,
		createHunt,
		addCalendarActivity,
		garminIntegration,
		viltrapportIntegration,
		useWeHuntGPS,
		useGarminGPS,
		useThirdPartyGPS,
		lmmMap,
		terrainMap,
		lmFastighetsindelning,
		mapCompass,
		freeInsurance,
		browseHuntableAnimals,
		scentCone,
		printOuts,
		gpsGeofence,
		gpsStandIndicator,
		callWeHuntGPS,
		userTrail,
		gpsDirectionArrowsInRadar,
		chatVoiceMessages,
		defaultTrailLength,
		recruitCode,
		documents,
		aiVoiceOver,
		experimental,
		devicesMenu,
		dogsMenu,
		gpsControl,
		tangerFreeMaps,
		tangerPremiumMaps;

		/**
		 * Returns a new array with all 35 constants in declaration order, like values(), and must
		 * be extended by hand when a feature is added.
		 */
		public static SubscriptionFeature[] allFeatures()
		{
			return new SubscriptionFeature[]
					   {
						   huntersRealTimePositions,
						   wehuntGPSRealTimePositions,
						   garminRealTimePositions,
						   thirdPartyGPSRealTimePositions,
						   createHunt,
						   addCalendarActivity,
						   garminIntegration,
						   viltrapportIntegration,
						   useWeHuntGPS,
						   useGarminGPS,
						   useThirdPartyGPS,
						   lmmMap,
						   terrainMap,
						   lmFastighetsindelning,
						   mapCompass,
						   freeInsurance,
						   browseHuntableAnimals,
						   scentCone,
						   printOuts,
						   gpsGeofence,
						   gpsStandIndicator,
						   callWeHuntGPS,
						   userTrail,
						   gpsDirectionArrowsInRadar,
						   chatVoiceMessages,
						   defaultTrailLength,
						   recruitCode,
						   documents,
						   aiVoiceOver,
						   experimental,
						   devicesMenu,
						   dogsMenu,
						   gpsControl,
						   tangerFreeMaps,
						   tangerPremiumMaps
					   };
		}
	}

	/**
	 * Kept only in this field; the setter never calls setProperty, so it is not among the object's
	 * stored properties.
	 */
	private String downgradesToSubscriptionType;
	/**
	 * When set with a non-null activeSubscription, longName and getSubscriptionAutoRenews read
	 * from it; hasGPSTrial reads only from it.
	 */
	private NewSubscription newSubscription;

	public Subscription()
	{
		super(SUBSCRIPTION_OBJECT_TYPE);
	}

	public Subscription(JSONObject jsonObject)
	{
		super(jsonObject);
	}

	/**
	 * Resolves the stored subscriptionType label, e.g. "gps_3" gives "GPS Max 3". A missing or
	 * unknown label, or any exception (whose trace is printed), yields "".
	 */
	public String shortName(Context context)
	{
		try
		{
			SubscriptionType type = SubscriptionType.valueOfLabel(getSubscriptionType());
			if(type != null)
			{
				return type.shortName(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Resolves a label given by the caller instead of the stored one and, unlike shortName,
	 * returns null on failure and logs through Timber, so callers must handle null.
	 */
	public String shortNameNew(Context context, String subscriptionTypeValue)
	{
		try
		{
			SubscriptionType type = SubscriptionType.valueOfLabel(subscriptionTypeValue);
			if(type != null)
			{
				return type.shortName(context);
			}
		}
		catch (Exception e)
		{
			Timber.e(Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * When an active new subscription exists, only its type is used: an unknown type there returns
	 * "" without falling back to the stored subscriptionType.
	 */
	public String longName(Context context)
	{
		try
		{
			if(newSubscription != null && newSubscription.activeSubscription != null)
			{
				SubscriptionType type = SubscriptionType.valueOfLabel(newSubscription.activeSubscription.type);
				if(type != null)
				{
					return type.longName(context);
				}
			}
			else
			{
				SubscriptionType type = SubscriptionType.valueOfLabel(getSubscriptionType());
				if(type != null)
				{
					return type.longName(context);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns "" when no downgrade label is set or the label is unknown.
	 */
	public String downgradesToShortName(Context context)
	{
		if(downgradesToSubscriptionType == null) return "";
		try
		{
			SubscriptionType type = SubscriptionType.valueOfLabel(downgradesToSubscriptionType);
			if(type != null)
			{
				return type.shortName(context);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public boolean isType(SubscriptionType type)
	{
		// Compares the stored label with the type's label; false when either is null.
		return getSubscriptionType() != null && type != null && getSubscriptionType().equals(type.getValue());
	}

	public String getUserId()
	{
		return getPropertyAsString("userId");
	}

	public void setUserId(String userId)
	{
		setProperty("userId", userId);
	}

	public Date getSubscriptionExpires()
	{
		// Parses the stored string property through DateUtils.convertStringToDate.
		return DateUtils.convertStringToDate(getPropertyAsString("subscriptionExpires"));
	}

	public void setSubscriptionExpires(Date subscriptionExpires)
	{
		setProperty("subscriptionExpires", subscriptionExpires);
	}

	public String getSubscriptionType()
	{
		return getPropertyAsString("subscriptionType");
	}

	public void setSubscriptionType(String subscriptionType)
	{
		setProperty("subscriptionType", subscriptionType);
	}

	public Long getSubscriptionMaptiles()
	{
		return getPropertyAsLong("subscriptionMaptiles");
	}

	public void setSubscriptionMaptiles(Long subscriptionMaptiles)
	{
		setProperty("subscriptionMaptiles", subscriptionMaptiles);
	}

	/**
	 * Prefers the active new subscription's autoRenews when one exists. A null value from either
	 * source maps to false, so this never returns null.
	 */
	public Boolean getSubscriptionAutoRenews()
	{
		if(newSubscription != null && newSubscription.activeSubscription != null)
		{
			return newSubscription.activeSubscription.autoRenews != null ? newSubscription.activeSubscription.autoRenews : false;
		}
		// The key is spelled "subscriptionAutorenews" with a lowercase r in both getter and
		// setter, and the two must stay matched.
		Boolean autoRenews = getPropertyAsBoolean("subscriptionAutorenews");
		return autoRenews != null ? autoRenews : false;
	}

	public void setSubscriptionAutoRenews(Boolean autoRenews)
	{
		setProperty("subscriptionAutorenews", autoRenews);
	}

	public String getAutoRenewSubscriptionType()
	{
		return getPropertyAsString("autoRenewSubscriptionType");
	}

	public Long getSubscriptionWeight()
	{
		// Stored per object, separately from SubscriptionType.defaultWeight.
		return getPropertyAsLong("subscriptionWeight");
	}

	public void setSubscriptionWeight(Long subscriptionWeight)
	{
		setProperty("subscriptionWeight", subscriptionWeight);
	}

	public String getSubscriptionId()
	{
		return getPropertyAsString("subscriptionId");
	}

	public String getDowngradesToSubscriptionType()
	{
		return downgradesToSubscriptionType;
	}

	public void setDowngradesToSubscriptionType(String downgradesToSubscriptionType)
	{
		this.downgradesToSubscriptionType = downgradesToSubscriptionType;
	}

	public String getSubscriptionMetadata()
	{
		return getPropertyAsString("subscriptionMetadata");
	}

	public String getSubscriptionReceipt()
	{
		return getPropertyAsString("subscriptionReceipt");
	}

	public void setSubscriptionReceipt(String subscriptionReceipt)
	{
		setProperty("subscriptionReceipt", subscriptionReceipt);
	}

	/**
	 * Always reads the stored subscriptionType property and ignores newSubscription. An unknown
	 * label or an exception gives false.
	 */
	public boolean hasFeature(SubscriptionFeature feature)
	{
		try
		{
			SubscriptionType type = SubscriptionType.valueOfLabel(getPropertyAsString("subscriptionType"));
			if(type != null)
			{
				return type.hasFeature(feature);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public Boolean getBillingFailed()
	{
		Boolean b = getPropertyAsBoolean("billingFailed");
		// A missing billingFailed property is reported as false.
		return b != null ? b : false;
	}

	public boolean hasGPSTrial()
	{
		// True only when the whole chain is non-null and deviceTrialExpiresAt is strictly after
		// the current time; an expiry equal to now or earlier, or any null link, gives false.
		if(newSubscription != null && newSubscription.gpsSubscriptionState != null && newSubscription.gpsSubscriptionState.deviceTrialExpiresAt != null)
		{
			Date now = new Date();
			if(newSubscription.gpsSubscriptionState.deviceTrialExpiresAt.after(now))
			{
				return true;
			}
		}
		return false;
	}

	public NewSubscription getNewSubscription()
	{
		return newSubscription;
	}

	/**
	 * Changes the results of longName, getSubscriptionAutoRenews and hasGPSTrial.
	 */
	public void setNewSubscription(NewSubscription newSubscription)
	{
		this.newSubscription = newSubscription;
	}
}
