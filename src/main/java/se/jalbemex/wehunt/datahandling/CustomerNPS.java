/*
 * Stores a customer score and comment as a record of type CustomerNPS, and each new instance is
 * stamped with the platform "android" and a version string. getLast queries the records created by
 * the signed-in user and collects every page of results. It then passes the one with the latest
 * creation time to an NPSCallback, or passes the query error instead.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

public class CustomerNPS extends HCObject {
    private static final String NPS_OBJECT_TYPE = "CustomerNPS";
    private static final String NPS_PLATFORM_ID = "platform";
    private static final String NPS_VERSION_ID = "version";
    private static final String NPS_COMMENT_ID = "comment";
    private static final String NPS_SCORE_ID = "score";

    public interface NPSCallback {
        void error(Error error);

        void result(CustomerNPS lastSavedResponse);
    }

    public CustomerNPS() {
        super(NPS_OBJECT_TYPE);
        setProperty(NPS_PLATFORM_ID, "android");
        // Joins the parts into "6.7.2.2401328".
        setProperty(NPS_VERSION_ID, "6.7.2".concat(".").concat(String.valueOf(2401328)));
    }

    public Double getScore() {
        return getPropertyAsDouble(NPS_SCORE_ID);
    }

    public String getComment() {
        return getPropertyAsString(NPS_COMMENT_ID);
    }

    public void setScore(Double score) {
        setProperty(NPS_SCORE_ID, score);
    }

    public void setComment(String comment) {
        setProperty(NPS_COMMENT_ID, comment);
    }

    public static void getLast(NPSCallback npsCallback) {
        // When no user is signed in, no query runs and neither callback method is ever called.
        if (SecurityManager.defaultSecurityManager().userIsSignedIn()) {
            Entity user = SecurityManager.defaultSecurityManager().getUser();
            HCQuery<CustomerNPS> query = new HCQuery<>("objects", NPS_OBJECT_TYPE);
            query.wherePropertyEqualToValue("createdBy", user.getEntityId());
            // The same list is shared across the page callbacks and grows by one page each time.
            List<CustomerNPS> allResponses = new ArrayList<>();
            query.executeWithOptions(CustomerNPS.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (query1, results, loadMore) -> {
                if (results != null && results.size() > 0) {
                    allResponses.addAll(results);
                }

                // More pages are requested until none remain; only after the last page is the
                // newest response chosen.
                if (query1.moreResultsAvailable()) {
                    loadMore.setLoadMore(true);
                } else {
                    CustomerNPS lastResponse = null;
                    for (CustomerNPS response : allResponses) {
                        // The strict before() test keeps the earlier list entry when creation
                        // times are equal. When there are no responses, result receives null.
                        if (lastResponse == null || lastResponse.getCreated().before(response.getCreated())) {
                            lastResponse = response;
                        }
                    }
                    npsCallback.result(lastResponse);

                }
            }, (query1, error) -> {
                // On error, any pages already collected are not delivered.
                npsCallback.error(error);
            });

        }

    }

    public CustomerNPS(JSONObject json) {
        super(json);
    }

}
