/*
 * Sends a GET request that sets a device's report frequency, with the device identifier and the
 * frequency placed in the URL. doWork opens the connection, adds credentials through the base
 * class, stores the status code in mResultStatus, and routes failures to handleError. On success
 * the response stream is opened but its body is never read, and the stream and connection are
 * released in finally. The four overrides supply a fixed account, ask for credentials to be added
 * to every request and decline app-key sign-in.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateGPSReportFrequencyRequestHandler extends NetworkRequestHandler
{
	public static final String USERNAME = "YOUR_USERNAME";
	public static final String PASSWORD = "YOUR_PASSWORD";
	/**
	 * String.format fills the first placeholder with the imei and the second with the frequency,
	 * in that order.
	 */
	public static final String URL_FORMAT = "https://gps.example/%s?ReportFrequency=%s";

	public final String reportFrequency;
	public final String imei;

	public UpdateGPSReportFrequencyRequestHandler(String imei, String reportFrequency, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);

		this.imei = imei;
		this.reportFrequency = reportFrequency;
	}

	@Override
	public String getDescription() {
		return "UpdateGPSReportFrequencyRequestHandler";
	}

	@Override
	public void doWork()
	{
		InputStream is = null;
		HttpURLConnection con = null;

		String url = String.format(URL_FORMAT, imei, reportFrequency);

		try
		{
	        URL urlObject = new URL(url);

	        con = (HttpURLConnection) urlObject.openConnection();
        	con.setRequestMethod("GET");

	    	addCredentials(con);

	    	mResultStatus = con.getResponseCode();

	    	// A true result from the base class check is treated as a failure, and this path
	    	// passes no error stream.
	    	if (handleResponseStatusCode(mResultStatus))
	    	{
	    		handleError(null, mResultStatus);
	    	}
	    	else
	    	{
	    		is = getInputStream(con);

	    		HLog.d("UpdateGPSReportFrequency", "Update done for WeHunt IMEI: " + imei + ", new frequency: " + reportFrequency);
	    	}
		}
		catch (IOException e)
		{
			handleError(con.getErrorStream(), mResultStatus);
		}
		finally
		{
			if (is != null)
			{
				try
                {
	                is.close();
                }
                catch (IOException e)
                {
                	// Empty on purpose
                }
			}

			if (con != null)
			{
				con.disconnect();
			}
		}
	}

	@Override
    public String credentialsOverrideEmail()
    {
	    return USERNAME;
    }

	@Override
    public String credentialsOverridePassword()
    {
	    return PASSWORD;
    }

	@Override
    public boolean forceAddCredentialsToRequest()
    {
	    return true;
    }

	@Override
    public boolean signInWithAppKeyUser()
    {
	    return false;
    }

	public String getReportFrequency()
	{
		return reportFrequency;
	}
}
