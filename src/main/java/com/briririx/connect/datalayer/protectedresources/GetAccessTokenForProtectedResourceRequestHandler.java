/*
 * Asks the server for an access token for one resource id by sending an empty POST to the
 * protectedresources/accesstoken endpoint, with the id as a query parameter. doWork builds the
 * URL, sends the request and, on a successful status, parses the body with AccessTokenParser,
 * keeping only the first token's string. Error statuses, I/O errors and parse errors go to
 * handleError, and the stream and connection are closed in the finally block. Callers read the
 * result through getAccessToken after doWork; it stays null unless a response held at least one
 * token.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class GetAccessTokenForProtectedResourceRequestHandler extends NetworkRequestHandler
{
    public String  accessToken;
    public final String  resourceId;

    public GetAccessTokenForProtectedResourceRequestHandler(String resourceId, NetworkRequestHandlerDelegate delegate)
    {
        super(delegate);

        this.resourceId = resourceId;
    }

    @Override
    public void doWork()
    {
        StringBuilder url = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), ("protectedresources/accesstoken")));
        StringBuilder parameters = new StringBuilder();
        addParameterToURL("resourceId=" + resourceId, parameters);
        url.append(parameters.toString());

        HttpURLConnection connect = null;
        InputStream resultStream = null;
        try
        {
            connect = getConnection(url.toString(), false);
            connect.setRequestMethod("POST");
            connect.setRequestProperty("Content-Length","0");

            prepareURLRequest(connect);

            // A fixed length of zero declares an empty body, matching the Content-Length header
            // set above.
            connect.setFixedLengthStreamingMode(0);
            // Reading the response code sends the request; the status is kept in mResultStatus so
            // the error handlers below can pass it on.
            mResultStatus = connect.getResponseCode();

            resultStream = getInputStream(connect);

            if (!handleResponseStatusCode(mResultStatus))
            {
                AccessTokenParser parser = new AccessTokenParser();
                List<AccessToken> accessTokens = parser.parse(resultStream);

                // With several tokens only the first is used, and an empty list leaves accessToken
                // unchanged.
                if (accessTokens.size() > 0)
                {
                    this.accessToken = accessTokens.get(0).getAccessToken();
                }
            }
            else
            {
                handleError(resultStream, mResultStatus);
            }
        }
        catch (IOException e)
        {
            handleError(connect.getErrorStream(), mResultStatus);
        }
        catch (SearchDataParserException e)
        {
            // A parse failure passes no stream, only the status that was already read.
            handleError(null, mResultStatus);
        }
        finally
        {
            if (resultStream != null)
            {
                try
                {
                    resultStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (connect != null)
                connect.disconnect();
        }
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    @Override
    public String getDescription()
    {
        return "GetAccessTokenForProtectedResourceRequestHandler";
    }

    public String getResourceId()
    {
        return resourceId;
    }
}
