package com.briririx.connect.datalayer.users;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Sends a POST with an empty body to users/pwdreset, passing the email as a query parameter.
 */
public class ResetPasswordRequestHandler extends NetworkRequestHandler
{
	/**
	 * Email for which to reset the password
	 */
	final public String email;
	
	/**
     * Designated initializer
	 *
	 */
	public ResetPasswordRequestHandler(String email, NetworkRequestHandler.NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		
		this.email = email;
	}
	
	/**
	 * Make connection and fire URL request for resetting password
	 * 
	 */
    @Override
	public void doWork()
    {
		// URL-encode the email
		String cleanEmail;
		try
		{
			cleanEmail = URLEncoder.encode(email, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// If encoding fails, the raw email goes into the URL unchanged.
			cleanEmail = email;
		}
		
    	HttpURLConnection connection = null;
    	try
        {
           	connection = getConnection(BriririxConnect.instance().serverBaseUrl() + "users/pwdreset?email=" + cleanEmail, true);
            connection.setRequestMethod("POST");
            
    		prepareURLRequest(connection);
    		
    		// Sets a zero-length body. This must happen before getResponseCode, which sends the
    		// request.
    		connection.setFixedLengthStreamingMode(0);
    		
    		// The current user is signed out only when a success status arrives.
    		mResultStatus = connection.getResponseCode();
    		
    		if (handleResponseStatusCode(mResultStatus))
    		{
    			handleError(connection.getErrorStream(), mResultStatus);
    			return;
    		}
    		
    		// remove the current user from the security manager
    		SecurityManager.defaultSecurityManager().signOutCurrentUser();
        }
        catch (IOException e)
        {
           	handleError(connection.getErrorStream(), mResultStatus);
        }
		finally
		{
	    	if (connection != null)
	    	{
	    		connection.disconnect();
	    	}
		}
    }
    
	@Override
	public String getDescription()
	{
		return "ResetPasswordRequestHandler";
	}
	
	@Override
	public boolean signInWithAppKeyUser()
	{
		return true;
	}
}
