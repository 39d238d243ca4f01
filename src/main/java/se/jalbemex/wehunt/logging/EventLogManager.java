/*
 * Turns app events into Firebase Analytics events and keeps the analytics user id and user
 * properties in step with the signed-in user, their subscription, hunt groups and devices. One
 * lazily created instance registers in its constructor for preference-change and
 * member-group-added notifications, and both handlers lead to updateUserProperties. Most log
 * methods build a Bundle of parameters and send one named event, and several refresh user
 * properties first so the event goes out with current values. Each log and handler method catches
 * its own exceptions, so analytics failures are printed or recorded with Crashlytics and never
 * reach the caller.
 */
package se.jalbemex.wehunt.logging;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;

public class EventLogManager {
    /**
     * Holds the instance returned by instance(); it stays null until the first call.
     */
    public static EventLogManager sharedInstance;

	/**
	 * Synchronized so that concurrent first calls through this method create one instance, and
	 * with it one set of notification observers.
	 */
	public static synchronized EventLogManager instance() {
		if (sharedInstance == null)
			sharedInstance = new EventLogManager();
		return sharedInstance;
	}

    /**
     * The handlers are bound through NSSelector by method name and parameter types, so renaming
     * either handler or changing its single NSNotification parameter stops it being called without
     * any compile error.
     */
    public EventLogManager() {
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handlePreferencesChangedNotification", new Class[] { NSNotification.class }),
                "HuntMapPreferencesPreferenceChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleMemberGroupAddedNotification", new Class[] { NSNotification.class }),
                "HCEventsManagerMemberGroupAdded", null);

    }

    /**
     * Returns the MD5 digest of the string as lowercase hex; the 16 digest bytes always give 32
     * characters, two per byte.
     */
    public final String md5Hex(String str) {
        // MD5 digest
        byte[] md5Bytes = DigestUtils.md5(str);

        // MD5 hex string
        return new String(Hex.encodeHex(md5Bytes));
    }

    public void handleMemberGroupAddedNotification(NSNotification notification) {
        try {
            // The cast throws if the notification carries anything other than an HCGroup, and the
            // outer catch swallows that; a null object is skipped below.
            HCGroup group = (HCGroup) notification.object();
            if (group != null) {
                try {
                    // Properties are set before the join event is logged, so the event is sent
                    // with the values just computed.
                    updateUserProperties();

                    // Groups whose descriptor id equals this constant are reported as "hunt" and
                    // all others as "huntarea"; a null descriptor id throws, the inner catch takes
                    // it, and no event is sent.
                    String groupType = group.getGroupDescriptorId().equals("9003_LLGroupDescriptor") ? "hunt" : "huntarea";
                    Bundle b = new Bundle();
                    b.putString(FirebaseAnalytics.Param.GROUP_ID, group.getEntityId());
                    b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, groupType);
                    FirebaseAnalytics.getInstance(WeHuntApplication.getContext()).logEvent(FirebaseAnalytics.Event.JOIN_GROUP, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any preference change recomputes every user property; the notification object itself is not
     * read.
     */
    public void handlePreferencesChangedNotification(NSNotification notification) {
        try {
            updateUserProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logCheckout(Activity activity, SkuProductWrapper product, String origin) {
        try {
            if (product != null && product.getPrice() != null) {
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT, product.getSku());
                b.putString("origin", origin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Properties are refreshed first so that, once sign-up succeeds, the event follows the new
     * user id; the sign-up method is always reported as "email".
     */
    public void logCompleteRegistration(Activity activity, boolean success) {
        try {
            updateUserProperties();

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.METHOD, "email");
            b.putBoolean(FirebaseAnalytics.Param.SUCCESS, success);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SIGN_UP, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logCreateJoinCode(Activity activity, String groupId) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.GROUP_ID, groupId);
            FirebaseAnalytics.getInstance(activity).logEvent("wh_joincode_create", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logInvite(Activity activity, String groupId, String foreignUserId, String foreignEmail, String foreignPhoneNumber) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, groupId);
            b.putString(FirebaseAnalytics.Param.CONTENT, foreignUserId);
            b.putString("wh_invite_user_id", foreignEmail);
            // The phone number is trimmed and lower-cased before hashing, so " 070 ABC " and "070
            // abc" give the same 32-character hex value; a null number stores null.
            b.putString("wh_invite_user_hash", foreignPhoneNumber != null ? md5Hex(foreignPhoneNumber.trim().toLowerCase()) : null);

            FirebaseAnalytics.getInstance(activity).logEvent("wh_invite", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes properties before the login event for the same reason as sign-up: after a
     * successful login the user id can be set.
     */
    public void logLogin(Activity activity, boolean success) {
        try {
            updateUserProperties();

            Bundle b = new Bundle();
            b.putBoolean(FirebaseAnalytics.Param.SUCCESS, success);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.LOGIN, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Differs from logObjectCreate only in the event name; both record the object's type, id and
     * outcome.
     */
    public void logObjectAccess(Activity activity, String objectType, String objectId, boolean success) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, objectType);
            b.putString(FirebaseAnalytics.Param.CONTENT, objectId);
            b.putBoolean(FirebaseAnalytics.Param.SUCCESS, success);
            FirebaseAnalytics.getInstance(activity).logEvent("wh_object_access", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logObjectCreate(Activity activity, String objectType, String objectId, boolean success) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, objectType);
            b.putString(FirebaseAnalytics.Param.CONTENT, objectId);
            b.putBoolean(FirebaseAnalytics.Param.SUCCESS, success);
            FirebaseAnalytics.getInstance(activity).logEvent("wh_object_create", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared item's id goes under ITEM_ID, whereas the view and object events put their ids
     * under CONTENT.
     */
    public void logShare(Activity activity, String contentType, String contentId, String method) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            b.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
            b.putString(FirebaseAnalytics.Param.METHOD, method);
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SHARE, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity argument is not used; the event is logged against the application context.
     */
    public void logTutorialBegin(Activity activity) {
        try {
            Bundle b = new Bundle();
            FirebaseAnalytics.getInstance(WeHuntApplication.getContext()).logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The completion method is sent under the custom key "action"; as with tutorial begin, the
     * application context is used instead of the activity.
     */
    public void logTutorialCompletion(Activity activity, String method) {
        try {
            Bundle b = new Bundle();
            b.putString("action", method);
            FirebaseAnalytics.getInstance(WeHuntApplication.getContext()).logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors logCreateJoinCode with the event name "wh_joincode_use", so creating and using a
     * join code can be counted against the same group id.
     */
    public void logUseJoinCode(Activity activity, String groupId) {
        try {
            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.GROUP_ID, groupId);
            FirebaseAnalytics.getInstance(activity).logEvent("wh_joincode_use", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logView(Activity activity, String contentType, String contentId) {
        try {
            // Views of type "screen" send no event here; any other type becomes a VIEW_ITEM event
            // with the id as content.
            if (!"screen".equals(contentType)) {
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.CONTENT, contentId);
                b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one Firebase user property; a failure goes to Crashlytics instead of the log, and it
     * does not stop the caller's remaining properties.
     */
    public void setUserProperty(String name, String value) {
        try {
            FirebaseAnalytics.getInstance(WeHuntApplication.getContext()).setUserProperty(name, value);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Rebuilds the user properties from the current user, subscription state, hunt data and
     * devices; with no signed-in user it does nothing. Every value is sent as a string, so
     * booleans become "true" or "false" and counts become decimal text, for example three devices
     * become "3".
     */
    public void updateUserProperties() {
        try {
            User user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
            if (user != null) {
                FirebaseAnalytics.getInstance(WeHuntApplication.getContext()).setUserId(user.getEntityId());
                setUserProperty("isAutoGenerated", String.valueOf(user.isAutoGenerated()));
                setUserProperty("isSubscriber", String.valueOf(SubscriptionManager.instance().hasActiveSubscription()));
                // Type and expiry are written only for an active subscription with a known
                // expiration date; otherwise this call does not set them.
                if (SubscriptionManager.instance().hasActiveSubscription() && SubscriptionManager.instance().getCurrentSubscriptionExpirationDate() != null) {
                    setUserProperty("subscriptionType", SubscriptionManager.instance().getCurrentSubscriptionType());
                    setUserProperty("subscriptionExpires", SubscriptionManager.instance().getCurrentSubscriptionExpirationDate().toString());
                }

                Boolean adminOfHuntArea = false;
                // The user counts as a hunt area admin only where they are both a member and its
                // creator; the first such area ends the loop.
                for (HuntAreaGroup group : HuntDataManager.sharedInstance().getHuntAreaGroups()) {
                    if (group.isMember() && group.isCreator()) {
                        adminOfHuntArea = true;
                        break;
                    }
                }
                setUserProperty("isHuntAreaAdmin", String.valueOf(adminOfHuntArea));

                Boolean adminOfHunt = false;
                Boolean leaderOfHunt = false;
                Boolean postHuntGuideOfHunt = false;
                // One pass checks all three roles for each hunt group; a flag stays true once set,
                // and the loop stops early only when all three are true.
                for (HuntGroup huntGroup : HuntDataManager.sharedInstance().getMyHuntGroups()) {
                    if (user.getEntityId().equals(huntGroup.getCreatedBy())) adminOfHunt = true;
                    if (user.getEntityId().equals(huntGroup.getHuntLeaderUserId())) leaderOfHunt = true;
                    if (user.getEntityId().equals(huntGroup.getAfterSearchUserId())) postHuntGuideOfHunt = true;
                    if (adminOfHunt && leaderOfHunt && postHuntGuideOfHunt) break;
                }
                setUserProperty("isHuntLeader", String.valueOf(leaderOfHunt));
                setUserProperty("isHuntAdmin", String.valueOf(adminOfHunt));
                setUserProperty("isAfterSearch", String.valueOf(postHuntGuideOfHunt));

                setUserProperty("gpsTotalCount", String.valueOf(DevicesManager.instance().getDevices().size()));
                setUserProperty("gpsLocalCount", String.valueOf(DevicesManager.instance().getLocalDevices().size()));

                // Each count is the size of the list the data manager returns at this moment; an
                // empty list gives "0".
                setUserProperty("huntareasCount", String.valueOf(HuntDataManager.sharedInstance().getHuntAreaGroups().size()));
                setUserProperty("huntsCount", String.valueOf(HuntDataManager.sharedInstance().getMyHuntGroups().size()));
                setUserProperty("huntsStartedCount", String.valueOf(HuntDataManager.sharedInstance().getMyStartedHuntGroups().size()));
                setUserProperty("huntsPlannedCount", String.valueOf(HuntDataManager.sharedInstance().getMyPlannedHuntGroups().size()));
                setUserProperty("huntsInvitedCount", String.valueOf(HuntDataManager.sharedInstance().getHuntGroupInvites().size()));

                // With no active group, none of the activeGroup properties are written by this
                // call.
                HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
                if (activeGroup != null) {
                    setUserProperty("activeGroupId", activeGroup.getEntityId());
                    // Any active group that is not a HuntGroup is reported as "huntarea".
                    setUserProperty("activeGroupType", activeGroup instanceof HuntGroup ? "hunt" : "huntarea");

                    setUserProperty("activeGroupCreatedBy", activeGroup.getCreatedBy());
                    // Admin here means the group was created by the current user; a null creator
                    // throws at this equals call, which ends the method in the catch below with
                    // the hunt state properties unset.
                    setUserProperty("activeGroupIsAdmin", String.valueOf(activeGroup.getCreatedBy().equals(user.getEntityId())));

                    if (activeGroup instanceof HuntGroup) {
                        HuntGroup group = (HuntGroup) activeGroup;

                        // Started, paused and finished are reported as three separate flags, each
                        // read straight from the group.
                        setUserProperty("activeGroupHuntStarted", String.valueOf(group.isStarted()));
                        setUserProperty("activeGroupHuntPaused", String.valueOf(group.isPaused()));
                        setUserProperty("activeGroupHuntFinished", String.valueOf(group.isFinished()));
                    }

                }
            }

        } catch (Exception e) {
            // A failure is recorded with Crashlytics; properties set before it stay in place and
            // the rest wait for the next call.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Refreshes properties, then passes the content type "screen", which the three-argument
     * logView skips, so this call sends no view event; the id it passes is the activity's simple
     * class name.
     */
    public void logView(Activity activity) {
        try {
            updateUserProperties();
            logView(activity, "screen", activity.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
