/*
 * Asks the server which users sent messages to a group or user, or received messages from a user,
 * and collects their ids. doWork builds a URL from whichever fields are set and calls sendRequest,
 * which POSTs with an empty body. sendRequest hands the XML reply to parseResponse, which reads it
 * with UserIdsXmlHandler and merges new ids into userIds. parseResponse calls sendRequest again
 * for a next-page link, so the ids from all pages end up in one list. Failures at any step go to
 * handleError along with the last HTTP status.
 */
package com.briririx.connect.datalayer.messages;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class CheckForNewMessagesRequestHandler<br>
 * <br>
 * Queries the server for the users that sent new messages to a group or user,
 * or that received new messages from a user.
 * Returns a list of the user ids found.
 * 
 * to check for messages sent to a group after a date:
 * 		CheckForNewMessagesRequestHandler.checkForNewMessagesToGroup(groupId, messageType, newerThan, delegate);
 * 
 * to check for messages sent to a user after a date:
 * 		CheckForNewMessagesRequestHandler request = CheckForNewMessagesRequestHandler.createCheckForNewMessagesToUser(userId, messageType, newerThan, delegate);
 * 		request.asyncExecute();
 *
 */
public class CheckForNewMessagesRequestHandler extends NetworkRequestHandler {
	
	/**
	 * doWork gives senderUserId precedence over the two receiver ids; each factory sets one id and
	 * leaves the others null.
	 */
	public final String receiverGroupId;
	public final String receiverUserId;
	public final String senderUserId;
	public final String messageType;
	public final Date newerThan;
	
	/**
	 * Collects ids over every page of a request; it stays null until a response has been parsed.
	 */
	public List<String> userIds;
	
	public CheckForNewMessagesRequestHandler(String receiverGroupId, String receiverUserId, String senderUserId, String messageType, Date newerThan, NetworkRequestHandlerDelegate delegate) {
		super(delegate);
		this.receiverGroupId = receiverGroupId;
		this.receiverUserId = receiverUserId;
		this.senderUserId = senderUserId;
		this.messageType = messageType;
		this.newerThan = newerThan;
	}
	
	@Override
	public void doWork() {
		
		StringBuilder url;
		StringBuilder query = new StringBuilder();
		
		// A sender id selects the receivers endpoint and ignores the receiver ids. Otherwise both
		// receiver ids may be sent together. For example, createCheckForNewMessagesToUser("u1",
		// "chat", null, d) queries messages/senders with touserid=u1 and messagetype=chat and
		// sends no afterdate.
		if (senderUserId != null) {
			// receivers of messages from senderUserId
			url = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "messages/receivers"));
			addParameterToURL("fromuserid="+senderUserId, query);
		} else {
			// senders of messages to receiverUserId or receiverGroupId
			url = new StringBuilder(UrlBuilder.buildUrl(new StringBuilder(), "messages/senders"));
			if (receiverGroupId != null) {
				addParameterToURL("togroupid="+receiverGroupId, query);
			}
			if (receiverUserId != null) {
				addParameterToURL("touserid="+receiverUserId, query);
			}
		}

		if (messageType != null) {
			addParameterToURL("messagetype="+messageType, query);
		}

		if (newerThan != null) {
			// The date is formatted with the app-wide server date format taken from
			// BriririxConnect.
			addParameterToURL("afterdate="+BriririxConnect.instance().getNormalServerDateFormat().format(newerThan), query);
		}
		
		if (query.length() > 0) {
			url.append(query.toString());
		}
		
		try {
			sendRequest(url.toString());
		}
		catch (IOException e) {
			// mResultStatus holds the last status that was read, which may come from a later page,
			// or whatever it held before if the failure came before any response.
			handleError(null, mResultStatus);
		}
		catch (SearchDataParserException e) {
			handleError(null, mResultStatus);
		}
	}
	
	public final void sendRequest(String url) throws IOException, SearchDataParserException {
		
		InputStream stream = null;
		HttpURLConnection urlConnection = null;
		
		try {
			
			urlConnection = getConnection(url, true);
			
			urlConnection.setRequestMethod("POST");
			prepareURLRequest(urlConnection);
			
			// A fixed length of zero sends the POST with an empty body; every parameter travels in
			// the URL.
			urlConnection.setFixedLengthStreamingMode(0);
			
			mResultStatus = urlConnection.getResponseCode();
			
			// handleResponseStatusCode returns true for an error status, and in that case the body
			// is not parsed.
			boolean errorFound = handleResponseStatusCode(mResultStatus);
			
			if (!errorFound) {
				
				stream = getInputStream(urlConnection);
				// Parsing, and any next-page request it triggers, runs inside this try. This
				// connection therefore stays open until all later pages are done, and is closed in
				// the finally after them.
				parseResponse(stream);
			}
			else {
				handleError(null, mResultStatus);
			}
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
	
	/**
	 * Merges one page's ids into userIds without duplicates; for example, [a, b] followed by a
	 * next page of [b, c] gives [a, b, c]. Because contains is a linear scan, the cost grows with
	 * the square of the id count.
	 */
	public final void parseResponse(InputStream stream) throws IOException, SearchDataParserException {
		UserIdsXmlHandler parser = new UserIdsXmlHandler();
		
		List<String> resultArray = parser.parseUserIds(stream);
		
		// Created only when null, so ids from earlier pages are kept.
		if (userIds == null) {
			userIds = new ArrayList<String>();
		}
		
		for (String id: resultArray) {
			if (!userIds.contains(id)) {
				userIds.add(id);
			}
		}
		
		// follow the next page link, if any
		String nextLinkHref = parser.nextLink;
		// Each page gets a fresh parser, so nextLink is null unless this page carries its own next
		// link; the chain stops at the first page that has none.
		if (nextLinkHref != null) {
			sendRequest(nextLinkHref);
		}
	}
	
	/**
	 * Returns the user ids collected by the request
	 * @return list of user ids or <b>null</b> if no response has been parsed
	 */
	public List<String> getUserIds() {
		return userIds;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// super.equals decides first, then the five request fields must match by value; the
		// collected userIds are not compared.
		if (!super.equals(o)) return false;
		if (getClass() != o.getClass()) return false;
		CheckForNewMessagesRequestHandler other = (CheckForNewMessagesRequestHandler) o;
		if (messageType == null) {
			if (other.messageType != null) return false;
		} else if (!messageType.equals(other.messageType)) return false;
		if (newerThan == null) {
			if (other.newerThan != null) return false;
		} else if (!newerThan.equals(other.newerThan)) return false;
		if (receiverGroupId == null) {
			if (other.receiverGroupId != null) return false;
		} else if (!receiverGroupId.equals(other.receiverGroupId)) return false;
		if (receiverUserId == null) {
			if (other.receiverUserId != null) return false;
		} else if (!receiverUserId.equals(other.receiverUserId)) return false;
		if (senderUserId == null) {
			if (other.senderUserId != null) return false;
		} else if (!senderUserId.equals(other.senderUserId)) return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the same five fields that equals compares, so handlers that are equal also hash
		// alike.
		int result = super.hashCode();
		result = prime * result + ((messageType == null) ? 0 : messageType.hashCode());
		result = prime * result + ((newerThan == null) ? 0 : newerThan.hashCode());
		result = prime * result + ((receiverGroupId == null) ? 0 : receiverGroupId.hashCode());
		result = prime * result + ((receiverUserId == null) ? 0 : receiverUserId.hashCode());
		result = prime * result + ((senderUserId == null) ? 0 : senderUserId.hashCode());
		return result;
	}
	
	
	public String getMessageType() {
		return messageType;
	}
	
	public Date getNewerThan() {
		return newerThan;
	}
	
	public String getReceiverGroupId() {
		return receiverGroupId;
	}
	
	public String getReceiverUserId() {
		return receiverUserId;
	}
	
	public String getSenderUserId() {
		return senderUserId;
	}
	
	@Override
	public String getDescription() {
		return "CheckForNewMessagesRequestHandler";
	}
	
	/**
	 * Unlike the other factories, this one starts the request itself and returns nothing, so the
	 * ids are reached only through the handler that is passed to the delegate.
	 */
	public static void checkForNewMessagesToGroup(String groupId, String messageType, Date newerThan, NetworkRequestHandlerDelegate delegate) {
		CheckForNewMessagesRequestHandler checkRequest = new CheckForNewMessagesRequestHandler(groupId, null, null, messageType, newerThan, delegate);
		checkRequest.asyncExecute();
	}
	
	public static CheckForNewMessagesRequestHandler createCheckForNewMessagesToUser(String receiverUserId, String messageType, Date newerThan, NetworkRequestHandlerDelegate delegate) {
		return new CheckForNewMessagesRequestHandler(null, receiverUserId, null, messageType, newerThan, delegate);
	}
	
	public static CheckForNewMessagesRequestHandler createCheckForNewMessagesFromUser(String senderUserId, String messageType, Date newerThan, NetworkRequestHandlerDelegate delegate) {
		return new CheckForNewMessagesRequestHandler(null, null, senderUserId, messageType, newerThan, delegate);
	}
	
	/**
	 * SAX handler that takes the text of each userid element and the href of a link element whose
	 * rel is next. It matches element names by local name, ignoring case.
	 */
	public static class UserIdsXmlHandler extends DefaultHandler {
		
		public String nextLink;
		public List<String> userIds;
		
		/**
		 * Non-null only between a userid start tag and its end tag, so text outside those elements
		 * is dropped.
		 */
		public StringBuffer textBuffer = null;
		
		public UserIdsXmlHandler() {
		}
		
		public String getNextLink() {
			return nextLink;
		}
		
		/**
		 * Resets the id list and the text buffer before each parse, but not nextLink. Wraps IO,
		 * SAX and configuration failures in SearchDataParserException.
		 */
		public List<String> parseUserIds(InputStream in) throws SearchDataParserException {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser parser = factory.newSAXParser();
				
				XMLReader xmlreader = parser.getXMLReader();
				try {
					// Turns off loading of external general and parameter entities.
					xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e) {
					// parser does not support these features; keep its defaults
				}
				xmlreader.setContentHandler(this);
				// Because the source is a character stream, the bytes are decoded as UTF-8
				// whatever encoding the document declares.
				InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				InputSource is = new InputSource(reader);
				is.setEncoding("UTF-8");
				userIds = new ArrayList<String>();
				textBuffer = null;
				xmlreader.parse(is);
			}
			catch (IOException e) {
				throw new SearchDataParserException("Error when parsing XML", e);
			}
			catch (SAXException e) {
				throw new SearchDataParserException("Error when parsing XML", e);
			}
			catch (ParserConfigurationException e) {
				throw new SearchDataParserException("Error when parsing XML", e);
			}
			
			return userIds;
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (textBuffer != null) {
				textBuffer.append(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if ("userid".equalsIgnoreCase(localName)) {
				// The text collected since the matching start tag becomes one id, untrimmed.
				userIds.add(textBuffer.toString());
				textBuffer = null;
			}
		}
		
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			if ("link".equalsIgnoreCase(localName)) {
				String rel = atts.getValue("rel");
				String href = atts.getValue("href");
				// The rel value must be exactly next, case-sensitive; a later next link in the
				// same document overwrites an earlier one.
				if ("next".equals(rel)) {
					nextLink = href;
				}
			}
			else if ("userid".equalsIgnoreCase(localName)) {
				textBuffer = new StringBuffer();
			}
		}
		
	}
}
