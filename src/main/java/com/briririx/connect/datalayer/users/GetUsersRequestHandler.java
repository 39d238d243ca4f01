package com.briririx.connect.datalayer.users;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityList;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds a GET URL under "users" whose suffix depends on the runtime type of the query, then
 * parses the XML reply into User entities.
 */
public class GetUsersRequestHandler extends NetworkRequestHandler
{
	/**
	 * Query to perform user search
	 * 
	 */
	public static class UserSearchQuery
	{
		public String mSearchString;
		public int mUserFilter;
	}
	
	/**
	 * Query to retrieve users of a given group
	 * 
	 */
	public static class MembersOfGroupQuery
	{
		public String mGroupId;
	}
	
	/**
	 * Query to retrieve users who have been invided to a group
	 * 
	 */
	public static class InvitedToGroupQuery
	{
		public String mGroupId;
	}
	
	/**
	 * Query to retrieve users who have rejected the invitation to join a group
	 * 
	 */
	public static class RejectedInviteToGroupQuery
	{
		public String mGroupId;
	}
	
	/**
	 * Query used to load a user
	 * 
	 */
	public static class LoadUserQuery
	{
		public String mUserId;
	}
	
	/**
	 * User search filters defines
	 */
	public static final int USER_FILTER_EMAIL = 0;
	public static final int USER_FILTER_FACEBOOK_ID = 1;
	public static final int USER_FILTER_NAME = 2;
	
	/**
	 * The user search query
	 */
	public final Object query;
	
	/**
	 * Users retrieved after the search has completed
	 */
	public EntityList users;
	
	/**
	 * Default initializer
	 * 
	 * @param delegate NetworkRequestHandlerDelegate
	 */
	public GetUsersRequestHandler(Object query, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		
		this.query = query;
	}
	
	@Override
	public void doWork()
	{
		// A query of any other type, or a null query, appends nothing, so the bare "users" URL is
		// requested.
		StringBuffer url = new StringBuffer(UrlBuilder.buildUrl(new StringBuilder(), "users"));
		
		if (query instanceof UserSearchQuery)
		{
			url.append(searchParams((UserSearchQuery)query));
		}
		else if (query instanceof LoadUserQuery)
		{
			url.append(userPath((LoadUserQuery)query));
		}
		else if (query instanceof  MembersOfGroupQuery)
		{
			url.append(membersOfGroupParams((MembersOfGroupQuery)query));
		}
		else if (query instanceof InvitedToGroupQuery)
		{
			url.append(invitedToGroupParams((InvitedToGroupQuery)query));
		}
		else if (query instanceof RejectedInviteToGroupQuery)
		{
			url.append(rejectedInviteParams((RejectedInviteToGroupQuery)query));
		}
		
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			connection = getConnection(url.toString(), false);
			connection.setRequestMethod("GET");
			
			prepareURLRequest(connection);

			mResultStatus = connection.getResponseCode();
			// A true result means the status was an error and has been handled. A 404 returns
			// false in this class, so it goes on to parsing.
			if (handleResponseStatusCode(mResultStatus))
			{
				handleError(null, mResultStatus);
				return;
			}
			
			inputStream = getInputStream(connection);
			
			// parse the response
			UserParser parser = new UserParser();
			List<Entity> items = parser.parse(inputStream);
			users = new EntityList(items, parser.getNextLinkHref(), "GET", null, parser);
            
            // set the public user data for each parsed user
            for (Entity c : items)
            {
            	// The cast holds because UserParser only ever adds User instances to its result.
            	User.setPublicUserDataForUser((User)c);
            }
		}
		catch (SearchDataParserException e)
		{
			// indicate an unknown error happened during processing of the search data
			handleError(null, mResultStatus);
		}
		catch (IOException e)
		{
			// indicate an unknown error happened during processing of the request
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
				catch (IOException ignoreException)
				{
					// nada to do, already trying to close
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
		return "GetUsersRequestHandler";
	}
	
	/**
	 * Retrieve the user search query
	 * 
	 * @return User search query
	 */
	public Object getQuery()
	{
		return query;
	}
	
	/**
	 * Retrieve the user search result
	 * 
	 * @return List of users
	 */
	public EntityList getUsers()
	{
		return this.users;
	}
	
	@Override
	public boolean handleResponseStatusCode(int statusCode)
	{
		boolean handleStatus;
		
		// A 404 is not treated as an error here. The response body is read and parsed like any
		// other reply.
		if (statusCode == 404)
		{
			handleStatus = false;
		}
		else
		{
			handleStatus = super.handleResponseStatusCode(statusCode);
		}
		
		return handleStatus;
	}
	
	/**
	 * Escape and format a user search query into a GET params string
	 * 
	 * @param query User search query
	 * @return Escaped query string
	 */
	public final String searchParams(UserSearchQuery query)
	{
		String queryString;
		
		try
		{
			// URLEncoder turns spaces into '+'. For example, "ann lee" becomes "ann+lee".
			queryString = URLEncoder.encode(query.mSearchString, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// An empty suffix falls back to the plain "users" URL.
			return "";
		}
		
		// A filter value other than the three constants leaves type null, and concatenation then
		// yields "&type=null".
		String type = null;
		if (query.mUserFilter == USER_FILTER_EMAIL)
		{
			type = "email";
		}
		else if (query.mUserFilter == USER_FILTER_FACEBOOK_ID)
		{
			type = "fbid";
		}
		else if (query.mUserFilter == USER_FILTER_NAME)
		{
			type = "name";
		}
		
		return "?query=" + queryString + "&type=" + type;
	}
	  
	/**
	 * Build a string for the path of a user
	 * 
	 * @param query User query (id)
	 * @return Path for the query
	 */
	public final String userPath(LoadUserQuery query)
	{
		// The id is appended as is, so it must already be valid inside a URL path. For example,
		// "42" gives "/42".
		return "/" + query.mUserId;
	}

	/**
	 * Builds a string to retrieve the members of a group
	 * 
	 * @param query Query
	 * @return URL part
	 */
	public final String membersOfGroupParams(MembersOfGroupQuery query)
	{
		// The group id is appended without encoding, so it must already be valid in a query
		// string.
		return "?groupid=" + query.mGroupId;
	}
	
	/**
	 * Builds a string to retrieve the users that have been invited to a group
	 * 
	 * @param query Query
	 * @return URL part
	 */
	public final String invitedToGroupParams(InvitedToGroupQuery query)
    {
		return "?invitedtogroupid=" + query.mGroupId;
	}
	
	/**
	 * Builds a string to retrieve the users that have rejected being invited to a group
	 * 
	 * @param query Query
	 * @return URL part
	 */
	public final String rejectedInviteParams(RejectedInviteToGroupQuery query)
    {
		return "?rejectedinvitetogroupid=" + query.mGroupId;
	}
}
