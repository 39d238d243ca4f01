/*
 * Changes a user's password by sending a PUT with the user's XML, with the new password set on it,
 * to the user's resource URL. It signs in with the user's email and current password through the
 * two credentials overrides. doWork builds the body from the pattern that prepareURLRequest
 * returns and sends it. On a success status it updates the User in place: ETag, updatedBy,
 * persistence, dirty flags and both password fields. handleResponseStatusCode turns a 401 or 403
 * into a sign-in-failed error, so a rejected current password is reported rather than passed to
 * the base handling.
 */
package com.briririx.connect.datalayer.users;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class SaveNewPasswordRequestHandler extends NetworkRequestHandler
{
	/**
	 * User whose password is being changed
	 */
	final public User user;
	/**
	 * Current password; in this class it is read only by credentialsOverridePassword, while
	 * newPassword is the value being saved.
	 */
	final public String password;
	final public String newPassword;
	
	/**
     * Designated initializer
     *
	 */
	public SaveNewPasswordRequestHandler(User user, String password, String newPassword,
            NetworkRequestHandler.NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		
		this.user = user;
		this.password = password;
		this.newPassword = newPassword;
	}
	
	@Override
	public String credentialsOverrideEmail()
    {
		return user.getEmail();
	}
	
	@Override
	public String credentialsOverridePassword()
    {
		return password;
	}
	
	/**
	 * Make connection and fire URL request for saving the new password
	 * 
	 */
    @Override
	public void doWork()
    {
        // Set before user.toXml() builds the payload, so the new password is already on the user;
        // only the success path clears it, so after any error it stays set.
        user.setNewPassword(newPassword);

        StringBuffer url = new StringBuffer();
		    url.append(BriririxConnect.instance().serverBaseUrl())
                .append("users/")
                .append(user.getEntityId());
		
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
    	try
        {
           	connection = getConnection(url.toString(), true);
            connection.setRequestMethod("PUT");
            
    		// The string returned by prepareURLRequest is used as the MessageFormat pattern, and
    		// its {0} placeholder receives the user XML.
    		MessageFormat format = new MessageFormat(prepareURLRequest(connection));
    		    		
            String payload = format.format(new Object[] { user.toXml() });
		    byte[] payloadData = payload.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count (a character such as "é"
            // counts as 2), and it must be set before getOutputStream is called.
            connection.setFixedLengthStreamingMode(payloadData.length);

            try
            {
                outputStream = connection.getOutputStream();
                outputStream.write(payloadData);
            }
            finally 
            {
                // Closing the stream here finishes the request body before getResponseCode waits
                // for the reply.
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException outputStreamCloseException)
                    {
                    	// nothing to do, we're already trying to close the stream
                    }
                }
            }
    		
    		mResultStatus = connection.getResponseCode();
    		
    		// True means the status is an error that has been handled; doWork then leaves the user
    		// unchanged.
    		if (handleResponseStatusCode(mResultStatus))
    		{
        		handleError(null, mResultStatus);
        		return;
    		}

            inputStream = getInputStream(connection);

            // Read ETag if available
            user.setETag(connection.getHeaderField("ETag"));
            // Requires a signed-in user in the security manager, whose entity id is recorded as
            // the user's last updater.
            user.setUpdatedBy(SecurityManager.defaultSecurityManager().getUser().getEntityId());
            user.setPersistent(true);
            user.clearDirtyFlags();
            // After a successful save the new password becomes the user's password, and the
            // pending value is cleared.
            user.setPassword(newPassword);
            user.setNewPassword(null);
        }
        catch (IOException e)
        {
           	handleError(connection.getErrorStream(), mResultStatus);
        }
		finally
		{
			if (inputStream != null)
			{
				try
                {
					inputStream.close();
				}
                catch (IOException inputStreamCloseException)
                {
					// nothing to do, we're already trying to close the stream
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
		return "SaveNewPasswordRequestHandler";
	}
	
	@Override
	public boolean handleResponseStatusCode(int statusCode)
	{
		boolean handledError;
		// 401 or 403 means the server rejected the current password supplied by
		// credentialsOverridePassword; returning true makes doWork call handleError and return
		// without updating the user.
		if (statusCode == 401 || statusCode == 403)
		{
			// error out if the old password didn't match the one on the server
			mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_SIGN_IN_FAILED);
			handledError = true;
		}
		else
		{
			handledError = super.handleResponseStatusCode(statusCode);
		}

		return handledError;
	}
}
