/*
 * Posts the current user's answer to a group invite to users/answerinvite with the group id and
 * accept=true or false, and on acceptance records the membership locally. Success is a 204 No
 * Content status; other statuses and IOExceptions are passed to handleError without changing the
 * user.
 */
package com.briririx.connect.groups;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A class that handles answering a group invite.
 */
public class AnswerGroupInviteRequestHandler extends NetworkRequestHandler {
    final public Group group;
    final public boolean accepted;

    public AnswerGroupInviteRequestHandler(Group group, boolean accept, NetworkRequestHandlerDelegate delegate) {
        super(delegate);

        this.group = group;
        this.accepted = accept;

    }

    /**
     * Returns the stored answer rather than performing one.
     */
    public boolean accept() {
        return accepted;
    }


    public Group getGroup() {
        return group;
    }



    @Override
    public void doWork() {
        StringBuilder urlBuilder = new StringBuilder();
        ServerUrlUtils.appendServerUrl(urlBuilder, "users/answerinvite?groupid=");
        urlBuilder.append(group.getEntityId());
        urlBuilder.append("&accept=");
        urlBuilder.append(accepted ? "true" : "false");

        String urlString = urlBuilder.toString();

        HttpURLConnection connection = null;
        try {
            connection = getConnection(urlString, true);
            connection.setRequestMethod("POST");
            prepareURLRequest(connection);

            // Zero-length body for the POST; this must be set before getResponseCode connects.
            connection.setFixedLengthStreamingMode(0);

            mResultStatus = connection.getResponseCode();

            if (mResultStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                handleError(null, mResultStatus);
                return;
            }

            // Reached only after a 204, so the local user gains the group only when the server
            // took the answer; a declined invite changes nothing locally.
            User currentUser = SecurityManager.defaultSecurityManager().getUser();
            if(accepted) {
                currentUser.addGroupMembership(group);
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
        // Only the group id is described; the accepted flag is not part of it.
        return "AnswerGroupInviteRequestHandler:groupId=" + this.group.getEntityId();
    }
}
