/*
 * Wraps a stored object of type UserProfile and exposes its subscription settings as typed getters
 * that read properties by key. loadUserProfile queries for the single profile whose userId matches
 * and reports the result through a two-method delegate.
 */
package com.briririx.connect.datalayer.users;

import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

public class UserProfile extends HCObject {

    /**
     * The object type given to the no-argument and parent constructors and used as the query type
     * in loadUserProfile.
     */
    public static String USERPROFILE_OBJECT_TYPE = "UserProfile";

    public UserProfile()
    {
        super(USERPROFILE_OBJECT_TYPE);
    }

    public UserProfile(JSONObject attributes)
    {
        super(attributes);
    }

    public UserProfile(String objectType)
    {
        super(objectType);
    }

    /**
     * Creates a profile of the UserProfile type under the given parent object.
     */
    public UserProfile(HCObject parent) { super(parent, USERPROFILE_OBJECT_TYPE); }

    public Boolean getGPSSubscription()
    {
        return getPropertyAsBoolean("gpsSubscription");
    }

    public Boolean getGPSPlusSubscription()
    {
        return getPropertyAsBoolean("gpsPlusSubscription");
    }

    public Boolean getGarminGps()
    {
        return getPropertyAsBoolean("garminGps");
    }

    public Boolean getTrialSubscription()
    {
        return getPropertyAsBoolean("trialSubscription");
    }

    /**
     * The SKU is read from the property named subscriptionProductId.
     */
    public String getSubscriptionSku()
    {
        return getPropertyAsString("subscriptionProductId");
    }


    public interface LoadUserProfileDelegate
    {
        void profileLoadedError(com.briririx.connect.errorhandling.Error error);
        void profileLoadedSuccessfully(List<UserProfile> profileList);
    }
    /**
     * Queries objects of type UserProfile where userId equals the given id, with a limit of 1, and
     * asks for background start and high network priority.
     */
    public static void loadUserProfile(String userId, LoadUserProfileDelegate delegate)
    {
        HCQuery<UserProfile> query = new HCQuery<UserProfile>("objects", USERPROFILE_OBJECT_TYPE);
        query.wherePropertyEqualToValue("userId", userId);
        query.limit(1);

        List<UserProfile> profileList = new ArrayList<>();
        query.executeWithOptions(UserProfile.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (query1, resultList, warnings) -> {
                    // The list is filled only when exactly one profile comes back, so no match
                    // gives the delegate an empty list.
                    if (resultList != null && resultList.size() == 1) {
                        profileList.addAll(resultList);
                    }

                    // The delegate must not be null on this path; only the error callback checks
                    // for null.
                    delegate.profileLoadedSuccessfully(profileList);

                },
                (query1, error) -> {
                    if (delegate != null)
                    {
                        delegate.profileLoadedError(error);
                    }
                });
    }
}
