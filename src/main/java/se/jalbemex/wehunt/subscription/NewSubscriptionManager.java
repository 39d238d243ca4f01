/*
 * Process-wide holder of the current NewSubscription. loadSubscriptions fetches it through
 * SubscriptionRequestHandler, caches the raw JSON in global shared preferences, parses it with
 * Gson into the subscription field and notifies the callback. getCurrentSubscription hands back
 * the cached value without a network call. canShowGPSControls reads that cached value, so it
 * returns false while subscription is still null. Both loading methods return without invoking the
 * callback if no user is signed in.
 */
package se.jalbemex.wehunt.subscription;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

public class NewSubscriptionManager {

  public static NewSubscriptionManager INSTANCE;
  public NewSubscription subscription;

  public NewSubscriptionManager() {
  }

  /**
   * Created lazily on first use; synchronized so two threads cannot create separate instances.
   */
  public static synchronized NewSubscriptionManager getInstance() {

    if (INSTANCE == null) {
      INSTANCE = new NewSubscriptionManager();
    }

    return INSTANCE;

  }

  public void getCurrentSubscription(SubscriptionCallback callback) {

    if (!SecurityManager.defaultSecurityManager().userIsSignedIn()) {
      return;
    }

    // Passes null if no load has finished yet.
    callback.onSubscriptionLoaded(subscription);
  }

  public void loadSubscriptions(final SubscriptionCallback subscriptionCallback) {

    if (!SecurityManager.defaultSecurityManager().userIsSignedIn()) {
      return;
    }

    Gson gson = new Gson();
    SharedPreferences pref = BriririxConnect.instance().getGlobalSharedPreferences();

    SubscriptionRequestHandler networkRequestHandler = new SubscriptionRequestHandler( new NetworkRequestHandler.NetworkRequestHandlerDelegate() {

      @Override
      public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {

        SharedPreferences.Editor editor = pref.edit();

        // The raw text is saved before parsing, so preferences hold the server response even if
        // the Gson parse fails.
        editor.putString(NewSubscription.SUBSCRIPTION_JSON, ((SubscriptionRequestHandler)networkRequestHandler).getSubscriptionString());
        editor.apply();

        // Replaces the cached value used by every later getCurrentSubscription and
        // canShowGPSControls call.
        subscription = gson.fromJson(((SubscriptionRequestHandler)networkRequestHandler).getSubscriptionString(), NewSubscription.class);

        if (subscriptionCallback != null) {
          subscriptionCallback.onSubscriptionLoaded(subscription);
        }

      }

      @Override
      public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {
      }
    });

    // The request runs asynchronously, so the callback fires later from the delegate, not before
    // this method returns.
    NetworkRequestQueue.instance().scheduleRequestHandler(networkRequestHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);

  }

  public interface SubscriptionCallback {
    void onSubscriptionLoaded(NewSubscription subscription);
  }


  public boolean canShowGPSControls(GPSDevice device) {

    if (device == null) {
      return false;
      }

      // An unexpired device trial allows controls for any non-null device, whatever its owner or
      // the plan.
      if (subscription != null && subscription.gpsSubscriptionState != null && subscription.gpsSubscriptionState.deviceTrialExpiresAt != null && subscription.gpsSubscriptionState.deviceTrialExpiresAt.after(new Date())) {
        return true;
      }

      if (subscription != null) {
        try {

        // Matches any plan type starting with "premium" or "gps", provided the signed-in user is
        // among the device's admins.
        if (subscription.activeSubscription != null &&
          (subscription.activeSubscription.type.startsWith("premium") || subscription.activeSubscription.type.startsWith("gps")) &&
          device.getAdminUserIds().contains(SecurityManager.defaultSecurityManager().getUser().getEntityId())) {
          return true;

        } else if (device.getVendor() != null &&
          device.getVendor().equalsIgnoreCase("garmin") &&
          device.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()) &&
          subscription.activeSubscription != null &&
          (subscription.activeSubscription.type.startsWith("premium") || subscription.activeSubscription.type.startsWith("gps"))) {
          return true;

        } else if (subscription.activeSubscription != null &&
          subscription.gpsSubscriptionState != null &&
          subscription.activeSubscription.type.startsWith("gps") &&
          subscription.gpsSubscriptionState.activatedIMEIs != null &&
          subscription.gpsSubscriptionState.activatedIMEIs.contains(device.getImei())) {
          return true;
        }
      } catch (JSONException exception) {
        // A JSONException is logged, and the method then falls through to return false.
        Timber.e(Log.getStackTraceString(exception));
      }
    }
    return false;
  }
}
