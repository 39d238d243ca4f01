/*
 * Fetches the group list from the groups endpoint for the signed-in user, optionally narrowed by a
 * membership filter and by a group descriptor id, and stores the parsed result in groups. The
 * filter and descriptor id are fixed at construction; doWork assembles the query, issues a GET,
 * parses the body with GroupParser and marks every returned entity as persistent. Failures are
 * routed to handleError and do not assign groups.
 */
package com.briririx.connect.groups;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityList;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class GetGroupsRequestHandler extends NetworkRequestHandler {

    public final int filter;
    public final String groupDescriptorId;

    public EntityList groups;

    /**
     * GROUPS_FILTER_ALL, or any value other than the three below, adds no user parameter, so no
     * membership filter is sent.
     */
    public static final int GROUPS_FILTER_ALL = 0;
    public static final int GROUPS_FILTER_MEMBER_OF = 1;
    public static final int GROUPS_FILTER_CREATED_BY = 2;
    public static final int GROUPS_FILTER_INVITED_TO = 3;

    public GetGroupsRequestHandler(int filter, final String groupDescriptorId, NetworkRequestHandlerDelegate delegate) {
        super(delegate);
        this.filter = filter;

        this.groupDescriptorId = groupDescriptorId;
    }

    @Override
    public void doWork() {
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        // With no signed-in user nothing is requested and groups is not assigned.
        if (user != null) {
            StringBuilder builder = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "groups"));

            StringBuilder queryParam = new StringBuilder();

            // Each filter sends the user's entity id under its own key, for example
            // GROUPS_FILTER_CREATED_BY with user id 42 gives createdby=42, which is passed to
            // addParameterToURL to be added to queryParam.
            if (this.filter == GROUPS_FILTER_MEMBER_OF) {
                String url = "member=" + user.getEntityId();
                addParameterToURL(url, queryParam);
            } else if (this.filter == GROUPS_FILTER_CREATED_BY) {
                String url = "createdby=" + user.getEntityId();
                addParameterToURL(url, queryParam);
            } else if (this.filter == GROUPS_FILTER_INVITED_TO) {
                String url = "invited=" + user.getEntityId();
                addParameterToURL(url, queryParam);
            }

            // A descriptor id is added on top of any user filter, so both can narrow the same
            // request.
            if(this.groupDescriptorId != null) {
                String url = "groupdescriptorid=" + this.groupDescriptorId;
                addParameterToURL(url, queryParam);
            }

            if (queryParam.length() > 0) {
                builder.append(queryParam.toString());
            }

            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                connection = getConnection(builder.toString(), false);
                connection.setRequestMethod("GET");
                prepareURLRequest(connection);

                mResultStatus = connection.getResponseCode();

                is = getInputStream(connection);
                // A false result from handleResponseStatusCode leads to parsing; a true result
                // sends the same stream to handleError.
                if (!handleResponseStatusCode(mResultStatus)) {
                    GroupParser parser = new GroupParser();
                    List<Entity> results = parser.parse(is);

                    // The EntityList keeps the parser and the next-link href it read, along with
                    // the GET method.
                    groups = new EntityList(results, parser.getNextLinkHref(), "GET", null, parser);

                    for (Entity e : results) {
                        e.setPersistent(true);
                    }

                } else {
                    handleError(is, mResultStatus);
                    return;
                }
            } catch (IOException e) {
                handleError(connection.getErrorStream(), mResultStatus);
            } catch (SearchDataParserException e) {
                // A body GroupParser cannot read is reported with the HTTP status and no stream.
                handleError(null, mResultStatus);
            } finally {
                // The stream is closed before disconnecting, and a failure to close is ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }

                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    @Override
    public String getDescription() {
        return "GetGroupsRequestHandler";
    }

    /* -- Getters -- */
    public int getFilter() {
        return filter;
    }

    public EntityList getGroups() {
        return groups;
    }

    public String getGroupDescriptorId() {
        return groupDescriptorId;
    }
}
