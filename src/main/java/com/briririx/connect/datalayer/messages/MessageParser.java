/*
 * SAX content handler that rebuilds Message objects from server XML: parse resets its state, runs
 * the reader with this object as handler, and returns the collected list. startElement opens a
 * Message on each message element, or a fresh text buffer on each known field element; endElement
 * writes the buffer into the open Message and, at the closing message tag, adds it to the list and
 * clears its dirty flags. Handler state lives in fields, so one instance must not run two parses
 * at once.
 */
package com.briririx.connect.datalayer.messages;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MessageParser extends EntityParser
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The message currently being built; null outside a message element, so field elements found
	 * there are dropped.
	 */
	public transient Message currentMessage; 
	/**
	 * Created anew by each parse call, so a returned list is not changed by later parses of the
	 * same instance.
	 */
	public transient ArrayList<Entity> entities;
	
	@Override
	public Entity getCurrentEntity()
	{
		return currentMessage;
	}
		
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Tag names are compared on the local name, ignoring case; a missing id attribute leaves
		// the entity id null.
		if ("message".equalsIgnoreCase(localName))
		{
			currentMessage  = new Message();			
			currentMessage.setEntityId(atts.getValue("id"));
		}
		else if ("group".equalsIgnoreCase(localName) || 
				 "user".equalsIgnoreCase(localName) || 
				 "messagetext".equalsIgnoreCase(localName) || 
				 "pushtext".equalsIgnoreCase(localName) ||
				 "payload".equalsIgnoreCase(localName)  ||
				 "messagetype".equalsIgnoreCase(localName) || 
				 "imageobjectid".equalsIgnoreCase(localName)
				)
		{
			// Each known field element starts an empty buffer in mCurrentString, which the
			// matching endElement branch reads and then sets back to null.
			mCurrentString = new StringBuffer();
		}
		

		// Every element is also passed to the base parser.
		super.startElement(namespaceURI, localName, qName, atts);
	}
	
	@Override 
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		if ("message".equalsIgnoreCase(localName))
		{
			entities.add(currentMessage);
			// The setters called while parsing marked the message dirty, so the flags are cleared
			// to make a freshly parsed message count as unchanged.
			currentMessage.clearDirtyFlags();
			currentMessage = null;		
		}
		else if ("group".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				// Each group element appends one id, so repeated group elements build up the list
				// in document order.
				currentMessage.addGroupId(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("user".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.addUserId(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("messagetext".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.setMessageText(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("pushtext".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.setMessagePUSHText(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("payload".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.setPayload(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("messagetype".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.setMessageType(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}
		else if ("imageobjectid".equalsIgnoreCase(localName))
		{
			if (currentMessage != null)
			{
				currentMessage.setImageObjectId(mCurrentString.toString());
			}
			
			mCurrentString = null;
		}

		super.endElement(namespaceURI, localName, qName);
		
	}
	
	@Override
	public List<Entity> parse(InputStream xmlStream) throws SearchDataParserException
	{
		try
		{
			// A new SAX parser is built on every call, with namespace awareness on so localName
			// holds the name without any prefix.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(this);
			// External entities resolve to empty content and are never fetched
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	        // The stream is decoded as UTF-8 by this reader, whatever encoding the document
	        // declares.
	        InputStreamReader reader = new InputStreamReader(xmlStream, StandardCharsets.UTF_8);
			InputSource source = new InputSource(reader);
			source.setEncoding("UTF-8");
			
			// All handler state is cleared before parsing so a reused instance starts empty.
			reset();
			entities = new ArrayList<Entity>();
			
			currentMessage = null;
			mCurrentString = null;
			xr.parse(source);
			
			// The list is never null; a document with no message element gives an empty list.
			return entities;
		}
		catch (IOException ioe)
		{
			throw new SearchDataParserException("Error when parsing XML", ioe);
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
			// Any failure, including unchecked ones from the handler, is wrapped in
			// SearchDataParserException, so callers handle a single exception type.
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}
}
