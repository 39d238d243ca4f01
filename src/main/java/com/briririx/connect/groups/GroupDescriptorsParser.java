package com.briririx.connect.groups;

import com.briririx.connect.SearchDataParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects groupdescriptor elements, plus the prev and next link hrefs used for
 * paging. All state lives in public fields, so one instance serves one parse at a time.
 */
public class GroupDescriptorsParser extends DefaultHandler{

	public ArrayList<GroupDescriptor> groupDescriptors;
	public GroupDescriptor currentGroupDescriptor;
	public StringBuffer currentString = null;
	public String prevLinkHref, nextLinkHref;

	public GroupDescriptorsParser(){
		super();
	}

	/**
	 * Overridden method
	 * This happens when a tag ends in the XML. At this point, we handle the end
	 * of a given open tag.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Element names here are matched case-sensitively; only link is matched ignoring case.
		if ("groupdescriptor".equals(localName)){
			groupDescriptors.add(currentGroupDescriptor);
			currentGroupDescriptor = null;
		} else if ("groupdescriptorname".equals(localName)){
			currentGroupDescriptor.setName(currentString.toString());
			currentString = null;
		} else if ("requiresinvite".equals(localName)){
			// Any text other than "true" in any case, including empty text, gives false.
			currentGroupDescriptor.setRequiresInvite("true".equalsIgnoreCase(currentString.toString()));
			currentString = null;
		}
	}

	/**
	 * Getters.
	 */
	public List<GroupDescriptor> getGroupDescriptors() {
		return groupDescriptors;
	}

	public String getNextLinkHref() {
		return nextLinkHref;
	}

	public String getPrevLinkHref() {
		return prevLinkHref;
	}

	/**
	 * Parses a list of group descriptors retrieved from the server.
	 * Returns the completed list of group descriptors, and catches infrastructural errors.
	 */	
	public List<GroupDescriptor> parse(InputStream stream) throws SearchDataParserException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// Turns off external entity resolution where the parser allows it; a parser
				// lacking these features continues with its defaults.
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
			// The list, prevLinkHref and nextLinkHref are reset on every parse, so a reused
			// parser keeps no links from an earlier document that the new one lacks.
			groupDescriptors = new ArrayList<GroupDescriptor>();
			currentGroupDescriptor = null;
			prevLinkHref = null;
			nextLinkHref = null;
			xr.parse(is);
			return groupDescriptors;
		} catch (IOException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (SAXException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (ParserConfigurationException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}
	
	/**
	 * Overridden method
	 * This happens when the XML begins to start parsing. 
	 */
	public void startDocument() throws SAXException {
	}

	/**
	 * Overridden method
	 * This happens when a tag opens in the XML. 
	 * Parsing takes place here.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		// A rel value other than prev or next is ignored.
		if ("link".equalsIgnoreCase(localName)){
			String rel = attrs.getValue("rel");
			String href = attrs.getValue("href");
			if ("prev".equals(rel)){
				prevLinkHref = href;
			} else if ("next".equals(rel)){
				nextLinkHref = href;
			}
		}else if ("groupdescriptor".equals(localName)){
			currentGroupDescriptor = new GroupDescriptor();
			currentGroupDescriptor.setGroupDescriptorId(attrs.getValue("id"));
		} else if ("groupdescriptorname".equals(localName) ||
				"requiresinvite".equals(localName)) {
			currentString = new StringBuffer();
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text may arrive in several chunks, so it is appended until the end tag. Text outside
		// name and requiresinvite elements is dropped because currentString is null there.
		if (currentString != null) {
			currentString.append(ch, start, length);
		}
	}
}
