/*
 * Sends a POST with an empty body that adds one user to one group, built as
 * users/<userId>/addtogroup?groupid=<group id> on the server URL. Only a 204 No Content response
 * counts as success; any other status or an IOException goes to handleError, and the connection is
 * disconnected in every case.
 */
package com.briririx.connect.groups;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Use this class when you want to add a user to a group.
 */
public class AddUserToGroupRequestHandler extends NetworkRequestHandler {

    final public Group group;
    final public String userId;

    public AddUserToGroupRequestHandler(Group group, String userId, NetworkRequestHandlerDelegate delegate) {
        super(delegate);
        this.group = group;
        this.userId = userId;
    }


    @Override
    public void doWork() {
        StringBuilder urlBuilder = new StringBuilder();
        ServerUrlUtils.appendServerUrl(urlBuilder, "users/");
        urlBuilder.append(userId);
        urlBuilder.append("/addtogroup?groupid=");
        urlBuilder.append(group.getEntityId());
        String urlString = urlBuilder.toString();

        HttpURLConnection connection = null;
        try {
            connection = getConnection(urlString, true);
            connection.setRequestMethod("POST");
            prepareURLRequest(connection);

            // Declares a zero-length request body; HttpURLConnection only accepts this before
            // getResponseCode connects.
            connection.setFixedLengthStreamingMode(0);

            mResultStatus = connection.getResponseCode();

            // No success payload is read; the outcome is carried by mResultStatus alone.
            if (mResultStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                handleError(null, mResultStatus);
                return;
            }
        } catch (IOException e) {
            handleError(connection.getErrorStream(), mResultStatus);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public String getDescription() {
        // Identifies the request by user id and group entity id.
        return "AddUserToGroupRequestHandler:userId=" + userId + ":groupId=" + group.getEntityId();
    }

}
