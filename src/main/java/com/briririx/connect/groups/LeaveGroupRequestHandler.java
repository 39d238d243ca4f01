/*
 * Asks the server to remove a user from a group by sending a bodyless POST. doWork builds the URL
 * from both entity ids, sends the request and hands any non-204 status or I/O failure to
 * handleError. The connection is always disconnected in finally.
 */
package com.briririx.connect.groups;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

public class LeaveGroupRequestHandler extends NetworkRequestHandler
{
	public final Group group;
	public final User user;
	
	public LeaveGroupRequestHandler(Group group, User user, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.group = group;
		this.user = user;
	}
	
	@Override
	public String getDescription()
	{
		return "LeaveGroupRequestHandler";
	}
	
	public Group getGroup()
	{
		return group;
	}
	
	public User getUser()
	{
		return user;
	}
	
	@Override
	public void doWork()
	{
		StringBuilder builder = new StringBuilder();
		ServerUrlUtils.appendServerUrl(builder, "users/");
		// The URL takes the form <server>users/<userId>/removefromgroup?groupid=<groupId>, with
		// both ids read through getEntityId on the objects held since construction.
		builder.append(user.getEntityId());
		builder.append("/removefromgroup?groupid=");
		builder.append(group.getEntityId());
		String url = builder.toString();
		
		HttpURLConnection connection = null;
		try
		{
			connection = getConnection(url, true);
			connection.setRequestMethod("POST");
			prepareURLRequest(connection);
			// A fixed length of zero sends the POST with an empty body and a Content-Length of 0
			// instead of chunked streaming.
			connection.setFixedLengthStreamingMode(0);
			
			mResultStatus = connection.getResponseCode();
			
			// Only 204 No Content counts as success; any other code, 200 included, goes to
			// handleError with no body stream.
			if(mResultStatus == HttpURLConnection.HTTP_NO_CONTENT)
			{
				// All OK
			}
			else
			{
				// Something went wrong
				handleError(null, mResultStatus);
			}
		}
		catch(IOException e)
		{
			// Something went wrong
			handleError(connection.getErrorStream(), mResultStatus);
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
