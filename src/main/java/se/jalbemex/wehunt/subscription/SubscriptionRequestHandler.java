/*
 * Fetches the subscription status with an authenticated GET to the "subscriptions/status" URL. On
 * success it keeps both the raw JSON string and the parsed NewSubscription, which callers read
 * through the getters after doWork. Error statuses, JSON failures and IO failures are passed to
 * handleError, leaving the fields unset.
 */
package se.jalbemex.wehunt.subscription;

import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

public class SubscriptionRequestHandler extends NetworkRequestHandler
{
    public NewSubscription subscription;
    public String subscriptionString;

    public SubscriptionRequestHandler(NetworkRequestHandlerDelegate delegate)
    {
        super(delegate);
    }

    @Override
    public void doWork()
    {
        String urlString = com.briririx.connect.UrlBuilder.buildUrl(new StringBuilder(), "subscriptions/status");
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try
        {
            URL url = new URL(urlString);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("GET");

            addCredentials(connection);

            mResultStatus = connection.getResponseCode();

            // A true result means the status code is treated as an error, so the body is never
            // read and the fields stay null.
            if (handleResponseStatusCode(mResultStatus))
            {
                handleError(null, mResultStatus);
                return;
            }

            inputStream = getInputStream(connection);

            try
            {
                subscriptionString = JSONUtil.getSubscriptionString(inputStream);
                // Parses from the bytes of the stored string in UTF-8, because the response stream
                // is consumed once while the raw string is also kept for getSubscriptionString.
                subscription = JSONUtil.getSubscription(new ByteArrayInputStream(subscriptionString.getBytes(StandardCharsets.UTF_8)));
            }
            catch (JSONException e)
            {
                handleError(null, mResultStatus);
            }
        }
        catch (IOException e)
        {
            // Passes the connection's error stream so handleError can read any error body the
            // server sent.
            handleError(connection.getErrorStream(), mResultStatus);
        }
        finally
        {
            // Runs on every path, including the early return for error statuses, so the stream is
            // closed and the connection released; a failed close is ignored.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    public NewSubscription getSubscription()
    {
        return subscription;
    }

    public String getSubscriptionString()
    {
        return subscriptionString;
    }
}
