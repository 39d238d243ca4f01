package com.briririx.connect.groups;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Used to add the current user to the group.
 */
public class JoinGroupRequestHandler extends NetworkRequestHandler {

    public final Group group;

    /**
     * Instantiates a new join group request handler.
     *
     * @param group    the group
     * @param delegate the delegate
     */
    public JoinGroupRequestHandler(Group group, NetworkRequestHandlerDelegate delegate) {
        super(delegate);

        this.group = group;
    }

    /* (non-Javadoc)
     * @see com.briririx.connect.utils.network.NetworkRequestHandler#doWork()
     */
    @Override
    public void doWork() {
        // build url
        String endPointString = BriririxConnect.instance().serverBaseUrl();
        // Joins the signed-in user to the group through users/<user>/addtogroup?groupid=<id>. Both
        // values are appended as they are.
        endPointString = endPointString + "users/" + com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser() + "/addtogroup?groupid=" + group.getEntityId();
        HttpURLConnection urlConnection = null;

        // launch request
        try {
            urlConnection = getConnection(endPointString, true);
            urlConnection.setRequestMethod("POST");

            prepareURLRequest(urlConnection);
            // Declares an empty POST body. This must be set before getResponseCode sends the
            // request.
            urlConnection.setFixedLengthStreamingMode(0);

            // read response
            mResultStatus = urlConnection.getResponseCode();
            // anything other than 204 is an error
            if (mResultStatus != 204) {
                // Only 204 counts as success, so a 200 response is reported as an error.
                handleError(null, mResultStatus);
            }
        } catch (IOException e) {
            // read error response
            handleError(urlConnection.getErrorStream(), mResultStatus);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.briririx.connect.utils.network.NetworkRequestHandler#getDescription()
     */
    @Override
    public String getDescription() {
        return "JoinGroupRequestHandler:groupId=" + group.getEntityId();
    }
}
