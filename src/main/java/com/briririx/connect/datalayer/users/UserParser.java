/*
 * Parses an XML list of users into User entities with a SAX reader, using the parser instance
 * itself as the content handler. parse resets the per-run state. startElement then creates a User
 * for each user element and opens a fresh text buffer for each recognised field. endElement copies
 * that buffer into the matching User setter, and at the closing user tag it appends the user to
 * the result list. Element names are matched case-insensitively by local name, and every start and
 * end event is also passed on to EntityParser. Any failure during parsing, runtime exceptions
 * included, reaches the caller as SearchDataParserException.
 */
package com.briririx.connect.datalayer.users;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityParser;
import com.briririx.connect.datalayer.forms.fielddatatypes.DateDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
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

public class UserParser extends EntityParser
{
	/**
	 * The serial UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The list of users being parsed
	 */
	public transient ArrayList<Entity> users;
	
	/**
	 * The user currently being parsed
	 */
	public transient User currentUser;
	
	/**
	 * Returns the user whose element is open, or null between user elements.
	 */
	@Override
	public Entity getCurrentEntity()
	{
		return this.currentUser;
	}
	
	/**
	 * The parse method for parsing XML
	 * 
	 * @param responseData XML response to parse
	 * @return List of parsed users
	 */
	@Override
	public List<Entity> parse(InputStream responseData) throws SearchDataParserException
	{
		try
		{
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			// Namespace awareness makes the reader fill in localName, which is the only name the
			// handlers compare.
			parserFactory.setNamespaceAware(true);
			SAXParser saxParser = parserFactory.newSAXParser();
			
			// the instance is a self-parser
			XMLReader parser = saxParser.getXMLReader();
			// Events from this reader go to this instance's startElement and endElement overrides.
			parser.setContentHandler(this);
			
			// never resolve external entities
			parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			
			// The UTF-8 reader does the decoding, so an encoding declared in the XML prolog does
			// not change how the bytes are read.
			InputSource inputSource = new InputSource(new InputStreamReader(responseData, StandardCharsets.UTF_8));
			inputSource.setEncoding("UTF-8");
			
			// reset() runs first, and then this class's own state is cleared, so an instance can
			// be reused for another parse.
			reset();
			
			// initialize the parsing utilities
			this.users = new ArrayList<>();
			mCurrentString = null;
			this.currentUser = null;
			
			// do the actual parse
			parser.parse(inputSource);
			
			// Holds the users in document order; an input with no user elements gives an empty
			// list.
			return this.users;
		}
		catch (IOException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (SAXException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (ParserConfigurationException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (Exception e)
		{
			// Also wraps runtime exceptions thrown by the handlers, for example a closing user tag
			// reached with no current user.
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		// Unused for now
	}
    
	/**
	 * For each field, the text buffered since its start tag is copied to the current user only
	 * when one is open; the same field outside a user element is read and dropped.
	 */
	@Override 
    public void endElement(String uri, String localName, String name)
            throws SAXException
    {
		if ("user".equalsIgnoreCase(localName))
		{
			// Relies on the matching start tag having created currentUser.
			this.users.add(this.currentUser);
			// Dirty flags are cleared only after all fields have been set, so the parsed values
			// are not flagged as changes.
			this.currentUser.clearDirtyFlags();
			this.currentUser = null;
		}
		else if ("email".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setEmail(mCurrentString.toString());
			}
			// Dropping the buffer after each field means text outside a recognised field has
			// nowhere to go.
			mCurrentString = null;
		}
		else if  ("firstname".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setFirstName(mCurrentString.toString());
			}
			mCurrentString = null;
		}
		else if  ("lastname".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setLastName(mCurrentString.toString());
			}
			mCurrentString = null;
		}
		else if  ("phonenumber".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setPhoneNumber(mCurrentString.toString());
			}
			mCurrentString = null;
		}
		else if  ("fbid".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setFacebookId(mCurrentString.toString());
			}
			mCurrentString = null;
		}
        else if  ("devicetoken".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                this.currentUser.setDeviceToken(mCurrentString.toString());
            }
            mCurrentString = null;
        }
        else if  ("androidregistrationid".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                this.currentUser.setAndroidRegistrationId(mCurrentString.toString());
            }
            mCurrentString = null;
        }
        else if  ("iossubscriptionreceipt".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                this.currentUser.setIosSubscriptionReceipt(mCurrentString.toString());
            }
            mCurrentString = null;
        }
        else if  ("iossubscriptionexpirationdate".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                // The text is converted by DateDataType and cast to Date; the first argument to
                // convertData is null here.
                this.currentUser.setSubscriptionExpirationDate((Date) DateDataType.getType().convertData(null, mCurrentString.toString()));
            }
            mCurrentString = null;
        }
        else if  ("subscriptionoverrideflag".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                // Only "true", in any letter case, gives true; any other text, such as "1" or
                // "yes", gives false.
                this.currentUser.setSubscriptionOverrideFlag("true".equalsIgnoreCase(mCurrentString.toString()));
            }
            mCurrentString = null;
        }
        else if  ("androidsubscriptionproductid".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                this.currentUser.setAndroidSubscriptionProductId(mCurrentString.toString());
            }
            mCurrentString = null;
        }
        else if  ("androidsubscriptionorderid".equalsIgnoreCase(localName))
        {
            if (this.currentUser != null)
            {
                this.currentUser.setAndroidSubscriptionOrderId(mCurrentString.toString());
            }
            mCurrentString = null;
        }
		else if  ("subscriptionmaptiles".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setSubscriptionMapTiles(mCurrentString.toString());
			}
			mCurrentString = null;
		}
		else if  ("autoGenerated".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setAutoGenerated("true".equalsIgnoreCase(mCurrentString.toString()));
			}
		}
		else if  ("autoGeneratedPassword".equalsIgnoreCase(localName))
		{
			if (this.currentUser != null)
			{
				this.currentUser.setPassword(mCurrentString.toString());
			}
		}

		// Every end event reaches EntityParser, whether or not it matched a field.
		super.endElement(uri, localName, name);
	}
    
	@Override
    public void startElement(String uri, String localName, String name,
            Attributes attrs) throws SAXException {
        
		// A user element starts a new User whose entity id is the id attribute; SAX returns null
		// for a missing id attribute.
		if ("user".equalsIgnoreCase(localName))
		{
            this.currentUser = new User();
            this.currentUser.setEntityId(attrs.getValue("id"));
		}
		else if ("email".equalsIgnoreCase(localName) ||
				"firstname".equalsIgnoreCase(localName) ||
				"lastname".equalsIgnoreCase(localName) ||
				"phonenumber".equalsIgnoreCase(localName) ||
				"fbid".equalsIgnoreCase(localName) ||
				"devicetoken".equalsIgnoreCase(localName) ||
				"subscriptionmaptiles".equalsIgnoreCase(localName) ||
				"androidregistrationid".equalsIgnoreCase(localName) ||
				"iossubscriptionreceipt".equalsIgnoreCase(localName) ||
				"iossubscriptionexpirationdate".equalsIgnoreCase(localName) ||
                "subscriptionoverrideflag".equalsIgnoreCase(localName) ||
                "androidsubscriptionproductid".equalsIgnoreCase(localName) ||
                "androidsubscriptiondate".equalsIgnoreCase(localName) ||
                "androidsubscriptionorderid".equalsIgnoreCase(localName) ||
				"autoGenerated".equalsIgnoreCase(localName) ||
				"autoGeneratedPassword".equalsIgnoreCase(localName))
		{
			// A new buffer for each field keeps one field's text from carrying into the next.
			mCurrentString = new StringBuffer();
		}
        
		// Every start event reaches EntityParser as well.
		super.startElement(uri, localName, name, attrs);
	}
	
}
