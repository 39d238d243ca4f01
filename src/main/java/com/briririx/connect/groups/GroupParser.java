/*
 * Turns server XML into Group entities with a SAX parser. parse resets the parser's state,
 * registers it as its own content handler, and returns the groups list that the callbacks fill.
 * startElement opens a new Group per group element and begins collecting text for groupname and
 * groupdescriptorid. characters is left to the superclass, and endElement copies the collected
 * text into the current group and stores each finished group. Every callback does its own work
 * first and then passes the event on to EntityParser.
 */
package com.briririx.connect.groups;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class GroupParser extends EntityParser {

	private static final long serialVersionUID = 1L;

	/** 
	 * List of Group
	 */
	public transient ArrayList<Entity> groups;
	public transient Group currentGroup;
	
	public GroupParser(){
		super();
	}

	/**
	 * Reads the whole stream as UTF-8 text in 1024-character chunks and closes the stream. A null
	 * stream gives an empty string instead of an exception.
	 */
	public String convertStreamToString(InputStream is) throws IOException 
	{
		if (is != null) 
		{
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try 
			{
				try (Reader reader = new BufferedReader(
						new InputStreamReader(is, StandardCharsets.UTF_8))) 
				{
					int n;
					while ((n = reader.read(buffer)) != -1) 
					{
						writer.write(buffer, 0, n);
					}
				}
			} finally 
			{
				is.close();
			}
			return writer.toString();
		}
		else return "";
	}
	
	/**
	 * Overridden method
	 * This happens when a tag ends in the XML. At this point, we handle the end
	 * of a given open tag.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Tag names match case-insensitively here, so "Group" and "GROUP" are handled too.
		if ("group".equalsIgnoreCase(localName)){
			groups.add(currentGroup);
			// setName and setGroupDescriptorId both set the dirty flag, and createSaveRequest only
			// builds a request for a dirty group, so flags are cleared once parsing of this group
			// is done.
			currentGroup.clearDirtyFlags();
			currentGroup = null;
		} else if ("groupname".equalsIgnoreCase(localName)){
			// Expects groupname to sit inside a group element; otherwise currentGroup is null
			// here.
			currentGroup.setName(mCurrentString.toString());
			mCurrentString = null;
		} else if ("groupdescriptorid".equalsIgnoreCase(localName)){
			currentGroup.setGroupDescriptorId(mCurrentString.toString());
			mCurrentString = null;
		}
		super.endElement(uri, localName, qName);	
	}

	@Override
	public Entity getCurrentEntity() {
		return currentGroup;
	}

	@Override
	public List<Entity> parse(InputStream stream) throws SearchDataParserException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// External entities are switched off when the parser supports it; parsers that
				// reject these features still parse.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
				// The parser does not offer these features
			}
			xr.setContentHandler(this);
			InputStreamReader isr = null;
			isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
			InputSource is = new InputSource(isr);
			is.setEncoding("UTF-8");
			// State is cleared before each parse so a reused parser returns only this document's
			// groups.
			reset();
			groups = new ArrayList<Entity>();
			mCurrentString = null;
			xr.parse(is);
			return groups;
		} catch (IOException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (SAXException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (ParserConfigurationException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		
	}

	/**
	 * Overridden method
	 * This happens when a tag opens in the XML. 
	 * Parsing takes place here.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		if ("group".equalsIgnoreCase(localName)){
			currentGroup = new Group();
			// The id comes from the element's id attribute and is null when it is missing.
			currentGroup.setEntityId(attrs.getValue("id"));
		} else if ("groupname".equalsIgnoreCase(localName) ||
				"groupdescriptorid".equalsIgnoreCase(localName)){
			mCurrentString = new StringBuffer();
		}
		super.startElement(uri, localName, qName, attrs);
	}

}
