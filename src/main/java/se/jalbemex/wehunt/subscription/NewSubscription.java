/*
 * Model of a user's subscription state whose fields NewSubscriptionManager fills from JSON with
 * Gson. getSubscriptionObject converts it to the Subscription type by building the JSON keys
 * passed to that constructor, and attaches itself to the result. An unexpired GPS device trial
 * with no active subscription becomes type "trial". An active subscription passes its type,
 * renewal flag and expiry through. Anything else yields null.
 */
package se.jalbemex.wehunt.subscription;

import android.util.Log;

import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.datahandling.Subscription;

import timber.log.Timber;

public class NewSubscription {

  /**
   * Shared-preferences key under which NewSubscriptionManager stores the raw subscription JSON.
   */
  public static String SUBSCRIPTION_JSON = "SUBSCRIPTION_JSON";
  public static String PLATFORM_ANDROID = "android";
  public static String PLATFORM_IOS = "ios";
  public static String PLATFORM_STRIPE = "stripe";

  public Boolean billingFailed;
  public Date trialEndsAt;
  public String previousSubscriptionType;
  public Date previousSubscriptionExpiredAt;
  public ActiveSubscription activeSubscription;
  public GpsSubscriptionState gpsSubscriptionState;



  public static class ActiveSubscription {
    public String type;
    public Date validUntil;
    public Boolean autoRenews;
    public String downgradesToSubscriptionType;
    public String platform;

   /**
    * True only for "ios" or "stripe"; a null platform, "android" or any other value gives false.
    */
   public boolean isIOSOrWebSubscription() {
     return platform != null &&
       (platform.equals(PLATFORM_IOS) ||
       platform.equals(PLATFORM_STRIPE));
   }

    public boolean isIOSSubscription() {
      return platform != null &&
        platform.equals(PLATFORM_IOS);
    }

    public boolean isStripeSubscription() {
      return platform != null && platform.equals(PLATFORM_STRIPE);
    }
  }

  public static class GpsSubscriptionState {
    public Date deviceTrialExpiresAt;
    public int maxDevicesCount;
    /**
     * NewSubscriptionManager.canShowGPSControls checks a device's IMEI against this list.
     */
    public ArrayList<String> activatedIMEIs;
    public ArrayList<WebSubscription> webSubscriptions;
  }

  public static class WebSubscription {
    public String imei;
    public Boolean autoRenews;
    public Date validUntil;
  }

  public Subscription getSubscriptionObject() {

    //Without an active sub, a device trial that has not yet expired is returned as a trial sub.
    if (activeSubscription == null &&
      gpsSubscriptionState != null &&
      gpsSubscriptionState.deviceTrialExpiresAt != null &&
      gpsSubscriptionState.deviceTrialExpiresAt.after(new Date())) {

      JSONObject subscriptionJSON = new JSONObject();

      try {

          subscriptionJSON.put("billingFailed", billingFailed);
          // A device trial is always reported as not auto-renewing.
          subscriptionJSON.put("subscriptionAutorenews", false);
          subscriptionJSON.put("subscriptionType", "trial");
          subscriptionJSON.put("userId", SecurityManager.defaultSecurityManager().getUser().getEntityId());
          subscriptionJSON.put("subscriptionExpires", gpsSubscriptionState.deviceTrialExpiresAt);

          Subscription sub = new Subscription(subscriptionJSON);
          sub.setNewSubscription(this);
          return sub;

      } catch (JSONException exception) {
        // A JSON failure is logged and null is returned, which is the same result as having no
        // subscription.
        Timber.e(Log.getStackTraceString(exception));
        return null;
      }
    }

    //Check if premium sub is active
    if (activeSubscription != null) {

      JSONObject subscriptionJSON = new JSONObject();

      try {

        subscriptionJSON.put("billingFailed", billingFailed);
        subscriptionJSON.put("subscriptionAutorenews", activeSubscription.autoRenews);
        subscriptionJSON.put("subscriptionType", activeSubscription.type);
        subscriptionJSON.put("userId", SecurityManager.defaultSecurityManager().getUser().getEntityId());
        subscriptionJSON.put("subscriptionExpires", activeSubscription.validUntil);

        Subscription sub = new Subscription(subscriptionJSON);
        sub.setNewSubscription(this);
        return sub;

      } catch (JSONException exception) {
        Timber.e(Log.getStackTraceString(exception));
        return null;
      }
    }

    // Reached with no active subscription and either no device trial or one already expired, for
    // example one that ended yesterday.
    return null;
  }
}
