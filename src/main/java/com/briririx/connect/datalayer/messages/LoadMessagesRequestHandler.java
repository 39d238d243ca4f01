/*
 * Loads messages with a GET request, filtered by group, user, sender, message type and a date
 * window, and stores them as an EntityList. doWork adds each non-null filter as a query parameter
 * and reads the reply through MessageParser. It builds the list from the parsed entities, the
 * parser's next-page href, the GET method and the parser itself. Failures go to handleError, and a
 * 404 status is not treated as an error.
 */
package com.briririx.connect.datalayer.messages;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityList;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;

public class LoadMessagesRequestHandler extends NetworkRequestHandler {
	public final String groupId;
	public final String userId;
	public final String fromUserId;
	public final Date newerThan;
	public final Date olderThan;
	public final String messageType;
	
	/**
	 * Stays null when the request fails; it is set only after the reply has been parsed.
	 */
	public EntityList messages;
	
	public LoadMessagesRequestHandler(String groupId, String userId, String fromUserId, String messageType, Date newerThan, Date olderThan, NetworkRequestHandlerDelegate delegate) {
		super(delegate);
		this.groupId = groupId;
		this.userId = userId;
		this.fromUserId = fromUserId;
		this.messageType = messageType;
		this.newerThan = newerThan;
		this.olderThan = olderThan;
	}
	
	/**
	 * Returns the messages loaded by the request as Message entities
	 * in an {@link EntityList} object
	 * @return list of Message entities or <b>null</b> if something went wrong
	 */
	public EntityList getMessages() {
		return messages;
	}
	
	@Override
	public void doWork() {
		StringBuilder url;
		StringBuilder query = new StringBuilder();
		
		url = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "messages"));
		
		if (this.groupId != null) {
			addParameterToURL("groupid="+groupId, query);
		}
		
		if (this.userId != null) {
			addParameterToURL("userid="+userId, query);
		}
		
		if (this.fromUserId != null) {
			addParameterToURL("fromuserid="+fromUserId, query);
		}
		
		if (this.messageType != null) {
			addParameterToURL("messagetype="+messageType, query);
		}
		
		// olderthan and newerthan together bound a time window, and both are formatted with the
		// app-wide server date format.
		if (olderThan != null) {
			addParameterToURL("olderthan="+BriririxConnect.instance().getNormalServerDateFormat().format(olderThan), query);
		}
		
		if (newerThan != null) {
			addParameterToURL("newerthan="+BriririxConnect.instance().getNormalServerDateFormat().format(newerThan), query);
		}
		
		if (query.length() > 0) {
			url.append(query.toString());
		}
		
		InputStream stream = null;
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = getConnection(url.toString(), false);
			urlConnection.setRequestMethod("GET");
			
			// prepare request
			prepareURLRequest(urlConnection);
			
			// send request to server
			mResultStatus = urlConnection.getResponseCode();
			boolean errorFound = handleResponseStatusCode(mResultStatus);
			if (!errorFound) {
				stream = getInputStream(urlConnection);
				
				// try to parse response stream
				MessageParser parser = new MessageParser();
				List<Entity> result = parser.parse(stream);
				
				// The same parser and the next-page href go into the EntityList along with the GET
				// method and a null argument.
				this.messages = new EntityList(result, parser.getNextLinkHref(), "GET", null, parser);
			}
			else {
				handleError(null, mResultStatus);
			}
		}
		catch (IOException e) {
			// An IO failure passes the connection's error stream, when a connection exists, to
			// handleError. A parse failure passes null instead.
			handleError(urlConnection != null ? urlConnection.getErrorStream() : null, mResultStatus);
		}
		catch (SearchDataParserException e) {
			handleError(null, mResultStatus);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException e) { }
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	@Override
	public String getDescription() {
		return "LoadMessagesRequestHandler";
	}
	
	@Override
	public boolean handleResponseStatusCode(int httpResultCode) {
		if (httpResultCode == HttpURLConnection.HTTP_NOT_FOUND) {
			return false;
		}
		else {
			return super.handleResponseStatusCode(httpResultCode);
		}
	}
}
