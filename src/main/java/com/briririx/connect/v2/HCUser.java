/*
 * Models a user record stored as key/value fields on an entity and fetches lists of users from the
 * users endpoint. GetUsersRequestHandler turns one of five query holder types, or a ready-made
 * URL, into a GET request, then parses the returned "users" array and paging link into its own
 * fields. HCUserQuery drives searches through that handler on the shared request queue. It chains
 * an email search into a name search when the email search finds nobody, and it pages through name
 * results by keeping the next link in its nextHref field. Every outcome is reported through one
 * UserQueryCompletionDelegate callback.
 */
package com.briririx.connect.v2;

import android.content.Context;

import com.briririx.connect.UrlBuilder;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HCUser extends HCEntity {

    public final static String ENTITY_TYPE = "users";
    public final static String USERS_PATH = "users";
    /**
     * Placeholder first name. getFirstName swaps it for a localized string when it is given a
     * Context.
     */
    public static final String DEFAULT_USER_FIRSTNAME = "_user_";

    // Field key constants
    public final static String FIRST_NAME = "firstName";
    public final static String LAST_NAME = "lastName";
    public final static String EMAIL = "email";
    public final static String PHONE_NUMBER = "phoneNumber";

    private final static long serialVersionUID = 1L;

    public HCUser() {
    }

    public String getEmail() {
        return (String)get(EMAIL);
    }

    @Override
    public String getEntityType() {
        return ENTITY_TYPE;
    }

    /**
     * Returns the stored first name unchanged when context is null or the name is not the
     * placeholder. So a user stored as "_user_" gets the app's resource string only when a Context
     * is passed.
     */
    public String getFirstName(Context context) {
        String firstName = (String)get(FIRST_NAME);
        if (context == null || !DEFAULT_USER_FIRSTNAME.equals(firstName)) {
            return firstName;
        }
        return context.getString(R.string.wfb_user_name);
    }

    /**
     * Joins whichever of first and last name are present. For example, "Ann" and null gives "Ann",
     * null and null gives "", and "Ann" and "Lee" gives "Ann Lee".
     */
    public String getFullName(Context context) {
        String firstName = getFirstName(context);
        String lastName = getLastName();

        if (firstName == null && lastName == null) {
            return "";
        } else if (firstName == null) {
            return lastName;
        } else if (lastName == null) {
            return firstName;
        } else {
            return String.format("%s %s", getFirstName(context), getLastName());
        }
    }

    public String getLastName() {
        return (String)get(LAST_NAME);
    }

    public String getPhoneNumber() {
        return (String)get(PHONE_NUMBER);
    }

    public void setEmail(String email) {
        put(EMAIL, email);
    }

    public void setFirstName(String firstName) {
        put(FIRST_NAME, firstName);
    }

    public void setLastName(String lastName) {
        put(LAST_NAME, lastName);
    }

    public void setPhoneNumber(String phoneNumber) {
        put(PHONE_NUMBER, phoneNumber);
    }

    @Override
    public String toString() {
        // With a null context the placeholder first name is shown raw, as "_user_".
        return getFullName(null);
    }

    public HCUser(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Makes one GET request against the users endpoint and exposes the parsed users and next-page
     * link through getters. The handler itself is passed as the JSON result callback.
     */
    public static class GetUsersRequestHandler extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler {

        /**
         * Filter codes for UserSearchQuery.mUserFilter. They map to the "type" parameter in
         * buildUserSearchPath and decide how many results handleJSONResult keeps.
         */
        public final static int FILTER_EMAIL = 0;
        public final static int FILTER_FBID = 1;
        public final static int FILTER_NAME = 2;

        /**
         * Both fields stay null until a non-null JSON body is handled.
         */
        public List<HCUser> users;
        /**
         * Link to the next page of results, or null when the response has none or could not be
         * parsed.
         */
        public String nextHref;
        public Object query;
        public String path;

        public GetUsersRequestHandler(Object query, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.query = query;
        }

        /**
         * A ready-made URL, such as a previous response's next link. A non-null path makes doWork
         * skip all query-based URL building.
         */
        public GetUsersRequestHandler(String path, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.path = path;
        }

        @Override
        public void doWork() {
            // The explicit path wins. Otherwise the users base URL is extended with a suffix
            // chosen by the runtime type of query, and a query of any other type requests the bare
            // base URL.
            String url = path;
            if (url == null) {
                StringBuffer path = new StringBuffer(UrlBuilder.buildUrl(new StringBuilder(), USERS_PATH));
                if (query instanceof UserSearchQuery) {
                    path.append(buildUserSearchPath((UserSearchQuery)query));
                } else if (query instanceof LoadUserQuery) {
                    path.append(buildLoadUserPath((LoadUserQuery) query));
                } else if (query instanceof MembersOfGroupQuery) {
                    path.append(buildMembersOfGroupPath((MembersOfGroupQuery) query));
                } else if (query instanceof InvitedToGroupQuery) {
                    path.append(buildInvitedToGroupPath((InvitedToGroupQuery) query));
                } else if (query instanceof RejectedInviteToGroupQuery) {
                    path.append(buildRejectedInvitePath((RejectedInviteToGroupQuery) query));
                }
                url = path.toString();
            }
            doJSONRequest(url, "GET", null, null, this, NetworkRequestHandler.JSONReturnFormat.JSON);
        }

        public String getNextHref() {
            return nextHref;
        }

        @Override
        public String getDescription() {
            return "GetUsersRequestHandler";
        }

        public Object getQuery() {
            return query;
        }

        public List<HCUser> getUsers() {
            return users;
        }

        @Override
        public void handleJSONResult(JSONObject json, HttpURLConnection urlConnection) {
            // On a null body, users and nextHref keep whatever values they held before, which is
            // null for a fresh handler.
            if (json == null) {
                return;
            }

            // Both results are reset before parsing. If a JSONException occurs, users may hold
            // only the entries added so far and nextHref stays null.
            users = new ArrayList<HCUser>();
            nextHref = null;

            try {
                JSONArray usersArray = json.getJSONArray("users");
                if (usersArray.length() > 0) {
                    // The email-only cut applies only to UserSearchQuery requests. Handlers built
                    // from a path have no query, so they always keep every entry.
                    if (query instanceof UserSearchQuery && ((UserSearchQuery)query).mUserFilter == FILTER_EMAIL) {
                        // For a search based on exact email only the first element is used.
                        JSONObject userJsonObject = (JSONObject) usersArray.get(0);
                        HCUser user = new HCUser(userJsonObject);
                        users.add(user);
                    } else {
                        for (int i = 0; i < usersArray.length(); i++) {
                            JSONObject userJsonObject = usersArray.getJSONObject(i);
                            HCUser user = new HCUser(userJsonObject);
                            users.add(user);
                        }
                    }
                }

                nextHref = JSONUtil.getNextHrefLinkFromJSONQuery(json);

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

        }

        @Override
        public boolean handleResponseStatusCode(int statusCode) {
            // A 404 is answered with false here instead of going through the base class's status
            // handling. Every other code goes to the base class.
            if (statusCode == 404) {
                return false;
            }
            return super.handleResponseStatusCode(statusCode);
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection urlConnection) {
            // No-op
        }

        public final String buildInvitedToGroupPath(InvitedToGroupQuery query) {
            StringBuilder sb = new StringBuilder();
            // For example, group id "g1" gives "?invitedtogroupid=g1".
            sb.append("?invitedtogroupid=");
            sb.append(query.mGroupId);
            return sb.toString();
        }

        public final String buildLoadUserPath(LoadUserQuery query) {
            StringBuilder sb = new StringBuilder();
            // For example, user id "42" gives "/42", so the request targets a single user resource
            // under the users path.
            sb.append("/");
            sb.append(query.mUserId);
            return sb.toString();
        }

        public final String buildMembersOfGroupPath(MembersOfGroupQuery query) {
            StringBuilder sb = new StringBuilder();
            // For example, group id "g1" gives "?groupid=g1".
            sb.append("?groupid=");
            sb.append(query.mGroupId);
            return sb.toString();
        }

        public final String buildRejectedInvitePath(RejectedInviteToGroupQuery query) {
            StringBuilder sb = new StringBuilder();
            sb.append("?rejectedinvitetogroupid=");
            sb.append(query.mGroupId);
            return sb.toString();
        }

        public final String buildUserSearchPath(UserSearchQuery query) {

            String queryStringEncoded;
            try {
                // Encodes the text with form encoding, so "ann lee" becomes "ann+lee". If UTF-8 is
                // unsupported, an empty suffix is returned and the request goes to the bare users
                // URL.
                queryStringEncoded = URLEncoder.encode(query.mSearchString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "";
            }

            StringBuilder sb = new StringBuilder();
            // For example, "ann lee" with FILTER_NAME yields "?query=ann+lee&type=name".
            sb.append("?query=");
            sb.append(queryStringEncoded);
            sb.append("&type=");
            switch (query.mUserFilter) {
                case FILTER_EMAIL: sb.append("email"); break;
                case FILTER_FBID: sb.append("fbid"); break;
                case FILTER_NAME: sb.append("name"); break;
                default: sb.append((String) null); break;
            }

            return sb.toString();
        }

        /**
         * The query holders below are plain mutable data carriers. Callers fill their fields
         * before passing them to the query constructor.
         */
        public static class LoadUserQuery {
            public String mUserId;
        }

        public static class UserSearchQuery {
            public String mSearchString;
            public int mUserFilter;
        }

        public static class MembersOfGroupQuery {
            public String mGroupId;
        }

        public static class InvitedToGroupQuery {
            public String mGroupId;
        }

        public static class RejectedInviteToGroupQuery {
            public String mGroupId;
        }
    }

    /**
     * Receives results or an error. moreResultsAvailable and the LoadMoreResults object are
     * meaningful only on the name-search and paging paths, and both are false or null elsewhere.
     */
    public interface UserQueryCompletionDelegate {
        void userQueryCompleted(HCUserQuery query, List<HCUser> users, boolean moreResultsAvailable, HCQuery.LoadMoreResults delegate, Error error);
    }

    /**
     * A search for one text string. nextHref is the paging cursor: it is set after each
     * name-search page and read by loadMoreResults and moreResultsAvailable.
     */
    public static class HCUserQuery {

        public final String queryText;
        public String nextHref;

        public HCUserQuery(String queryText) {
            this.queryText = queryText;
        }

        /**
         * Acts as the email-search callback for executeSearchByEmailOrName. Its moreResults and
         * delegate arguments are not forwarded.
         */
        public final void completeQuery(final UserQueryCompletionDelegate completion,
                                   final EnumSet<HCEntityOptions> options,
                                   final HCUserQuery query,
                                   final List<HCUser> users,
                                   final boolean moreResults,
                                   HCQuery.LoadMoreResults delegate,
                                   Error error) {
            // Errors stop the chain. The name search is not tried.
            if (error != null) {
                if (completion != null) {
                    completion.userQueryCompleted(query, null, false, null, error);
                }
                return;
            }

            // A null or empty email result starts a name search with the same options and
            // completion. That second search's results, paging included, are what the caller
            // finally receives.
            if (users == null || users.size() == 0) {
                // We don't have result yet, so search by name
                this.executeSearchByName(options, completion);
                return;
            }

            // We were able to find users by email
            if (completion != null) {
                // Email matches are delivered without paging, because the email search keeps at
                // most one user.
                completion.userQueryCompleted(query, users, false, null, null);
            }
        }

        public void executeSearchByEmail(final EnumSet<HCEntityOptions> options,
                                  final UserQueryCompletionDelegate completion) {

            // Captured so the anonymous delegate below can report this query object.
            final HCUserQuery query = this;

            GetUsersRequestHandler.UserSearchQuery searchQuery = new GetUsersRequestHandler.UserSearchQuery();
            searchQuery.mSearchString = queryText;
            searchQuery.mUserFilter = GetUsersRequestHandler.FILTER_EMAIL;

            GetUsersRequestHandler handler = new GetUsersRequestHandler(searchQuery, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                @Override
                public void doOnExecutionFinished(final NetworkRequestHandler networkRequestHandler, Error error) {
                    if (error != null) {
                        if (completion != null) {
                            completion.userQueryCompleted(query, null, false, null, error);
                        }
                        return;
                    }
                    GetUsersRequestHandler getUsersRequestHandler = (GetUsersRequestHandler)networkRequestHandler;
                    if (completion != null) {
                        // Email results never update nextHref, so they always report no more
                        // results.
                        completion.userQueryCompleted(query, getUsersRequestHandler.getUsers(), false, null, null);
                    }
                }

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {
                    // No-op
                }
            });
            // Runs asynchronously. The delegate fires when the queue finishes the handler, at a
            // priority derived from options.
            NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));
        }

        public void executeSearchByEmailOrName(final EnumSet<HCEntityOptions> options,
                                        final UserQueryCompletionDelegate completion) {

            // The lambda routes the email outcome through completeQuery, which either delivers it
            // or falls back to a name search.
            this.executeSearchByEmail(options,
                    (query, users, moreResults, delegate, error) -> completeQuery(completion, options, query, users, moreResults, delegate, error));
        }

        public void executeSearchByName(final EnumSet<HCEntityOptions> options,
                                 final UserQueryCompletionDelegate completion) {

            GetUsersRequestHandler.UserSearchQuery searchQuery = new GetUsersRequestHandler.UserSearchQuery();
            searchQuery.mSearchString = queryText;
            searchQuery.mUserFilter = GetUsersRequestHandler.FILTER_NAME;

            GetUsersRequestHandler handler = new GetUsersRequestHandler(searchQuery, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                @Override
                public void doOnExecutionFinished(final NetworkRequestHandler networkRequestHandler, Error error) {
                    if (error != null) {
                        if (completion != null) {
                            completion.userQueryCompleted(HCUserQuery.this, null, false, null, error);
                        }
                        return;
                    }
                    GetUsersRequestHandler getUsersRequestHandler = (GetUsersRequestHandler)networkRequestHandler;
                    // Successful pages go through handleUserSearchResultData, which stores the
                    // next link and may fetch further pages.
                    handleUserSearchResultData(getUsersRequestHandler.getUsers(), getUsersRequestHandler.getNextHref(), completion, options);

                }

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {
                    // No-op
                }
            });
            NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));    }

        public void handleUserSearchResultData(List<HCUser> users,
                                        final String nextHref,
                                        final UserQueryCompletionDelegate userQueryCompletionDelegate,
                                        final EnumSet<HCEntityOptions> options) {

            // A fresh LoadMoreResults is created per page and handed to the callback. Its
            // loadMore() answer, read after the callback returns, decides whether the next page is
            // fetched automatically.
            HCQuery.LoadMoreResults loadMoreResults = new HCQuery.LoadMoreResults();

            if (userQueryCompletionDelegate != null) {
                // The callback runs before this.nextHref is updated. While it runs,
                // moreResultsAvailable() still reflects the previous page, and the moreResults
                // argument is the current value to use.
                userQueryCompletionDelegate.userQueryCompleted(this, users, nextHref != null, loadMoreResults, null);
            }

            this.nextHref = nextHref;

            // Automatic paging recurses through loadMoreResults. Each page produces one more
            // callback until a page has no next link or loadMore() returns false.
            if (nextHref != null && loadMoreResults.loadMore()) {
                this.loadMoreResults(options, userQueryCompletionDelegate);
            }
        }

        public void loadMoreResults(final EnumSet<HCEntityOptions> options,
                             final UserQueryCompletionDelegate completion) {

            // With no cursor, no request is made. The caller receives an empty list immediately.
            if (nextHref == null) {
                // No more results, just return zero results
                if (completion != null) {
                    completion.userQueryCompleted(this, new ArrayList<HCUser>(), false, null, null);
                }
                return;
            }

            // The String argument selects the path constructor, so the handler requests the stored
            // next link verbatim instead of rebuilding a search URL.
            GetUsersRequestHandler handler = new GetUsersRequestHandler(nextHref, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                @Override
                public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                    if (error != null) {
                        if (completion != null) {
                            completion.userQueryCompleted(HCUserQuery.this, null, false, null, error);
                        }
                        return;
                    }
                    final GetUsersRequestHandler getUsersRequestHandler = (GetUsersRequestHandler)networkRequestHandler;
                    handleUserSearchResultData(getUsersRequestHandler.getUsers(), getUsersRequestHandler.getNextHref(), completion, options);
                }

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {

                }
            } );

            NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));
    }

        /**
         * Reflects the cursor from the last page handled by handleUserSearchResultData. A query
         * that has run only an email search reports false.
         */
        public boolean moreResultsAvailable() {
            return nextHref != null;
        }
    }
}
