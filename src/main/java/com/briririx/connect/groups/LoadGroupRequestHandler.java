/*
 * Fetches one group by id with a GET to groups/<id>, parses the response body with GroupParser and
 * keeps the first parsed entity, marked persistent, in the group field for the caller to read
 * after doWork. Error statuses, I/O failures and parse failures all go to handleError, and the
 * stream and connection are released in finally.
 */
package com.briririx.connect.groups;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class LoadGroupRequestHandler extends NetworkRequestHandler
{
	public final String groupId;
	/**
	 * Stays null until doWork parses at least one entity, so it is still null after an empty
	 * result or any error.
	 */
	public Group group;
	
	public LoadGroupRequestHandler(String groupId, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.groupId = groupId;
	}
	
	@Override
	public String getDescription()
	{
		return "LoadGroupRequestHandler";
	}
	
	public Group getGroup()
	{
		return group;
	}
	
	public String getGroupId()
	{
		return groupId;
	}
	
	@Override
	public void doWork()
	{
		StringBuilder builder = new StringBuilder();
		ServerUrlUtils.appendServerUrl(builder, "groups/");
		builder.append(groupId);
		String url = builder.toString();
		
		InputStream is = null;
		HttpURLConnection connection = null;
		try
		{
			connection = getConnection(url, false);
			connection.setRequestMethod("GET");
			prepareURLRequest(connection);
			mResultStatus = connection.getResponseCode();
			is = getInputStream(connection);
			
			// A false result from handleResponseStatusCode is the success path here; true sends
			// the open response stream to handleError instead of parsing it.
			if(!handleResponseStatusCode(mResultStatus))
			{
				GroupParser parser = new GroupParser();
				List<Entity> groups = parser.parse(is);
				
				if(groups != null && groups.size() > 0)
				{
					// The cast assumes GroupParser yields Group instances, and any further
					// entities in the list are ignored.
					group = (Group)groups.get(0);
					group.setPersistent(true);
				}
			}
			else
			{
				// Something went wrong
				handleError(is, mResultStatus);
			}
		}
		catch(IOException e)
		{
			// Something went wrong
			handleError(connection.getErrorStream(), mResultStatus);
		}
		catch(SearchDataParserException e)
		{
			handleError(null, mResultStatus);
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException e)
				{}
			}
			
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
