/*
 * Invites a user to a group with a bodyless POST to
 * users/<userId>/invitetogroup?groupid=<groupId>. Only 204 No Content counts as success, and other
 * statuses and I/O failures go to handleError. Unlike the leave and load handlers, group and
 * userId can be replaced through setters before doWork reads them.
 */
package com.briririx.connect.groups;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

public class SendGroupInviteRequestHandler extends NetworkRequestHandler
{
	public Group group;
	public String userId;
	
	public SendGroupInviteRequestHandler(Group group, String userId, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.group = group;
		this.userId = userId;
	}
	
	@Override
	public String getDescription()
	{
		return "SendGroupInviteRequestHandler";
	}
	
	public Group getGroup()
	{
		return group;
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public void setGroup(Group group)
	{
		this.group = group;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	
	@Override
	public void doWork()
	{
		StringBuilder builder = new StringBuilder();
		ServerUrlUtils.appendServerUrl(builder, "users/");
		builder.append(userId);
		builder.append("/invitetogroup?groupid=");
		builder.append(group.getEntityId());
		String url = builder.toString();
		
		HttpURLConnection connection = null;
		try
		{
			connection = getConnection(url, true);
			connection.setRequestMethod("POST");
			prepareURLRequest(connection);
			// Declares an empty body, so the POST goes out with a Content-Length of 0.
			connection.setFixedLengthStreamingMode(0);
			
			mResultStatus = connection.getResponseCode();
			
			// Any other status, 200 included, goes to handleError with no body stream.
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
