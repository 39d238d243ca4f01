/*
 * Reads an XML list of form descriptors with SAX and builds FormDescriptor objects with their
 * field descriptors. Parsing state lives in fields: startElement opens the current form or field
 * descriptor, or a text buffer for a leaf element; characters fills that buffer; and endElement
 * copies the text into the current descriptor and attaches finished descriptors to their parent.
 * Link elements with rel prev or next record paging hrefs, which the getters expose after parse
 * returns. Because the state is held in fields, one instance handles one parse at a time.
 */
package com.briririx.connect.datalayer.forms;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.forms.fielddatatypes.StringDataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FormDescriptorsParser extends DefaultHandler {

	/**
	 * Filled during parse and returned by it; a new list is created on each call.
	 */
	public ArrayList<FormDescriptor> formDescriptors;
	public FormDescriptor currentFormDescriptor;
	public FieldDescriptor currentFieldDescriptor;
	public String prevLinkHref;
	public String nextLinkHref;

	/**
	 * Buffer used to accumulate the text content of the XML element currently being read.
	 */
	public StringBuffer textBuffer = null;

	public String getNextLinkHref()
	{
		return nextLinkHref;
	}


	public String getPrevLinkHref()
	{
		return prevLinkHref;
	}



	/**
	 * Resets state, then parses synchronously; any I/O, SAX or parser setup error is wrapped in a
	 * SearchDataParserException, so no partial list is returned.
	 */
	public List<FormDescriptor> parse(InputStream in) throws SearchDataParserException {
		XMLReader xr;

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			xr = spf.newSAXParser().getXMLReader();
			try {
				// Turns off loading of external entities when the parser supports it; a parser
				// that rejects these features still parses.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser does not support these features
			}
			xr.setContentHandler(this);

		    // The bytes are decoded as UTF-8 by this reader.
		    InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);

		    // Parse the xml
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");

			// Reset for each call, the prev/next links too, so a reused parser keeps no links from
			// an earlier document that the new one lacks.
			formDescriptors = new ArrayList<FormDescriptor>();
			currentFormDescriptor = null;
			prevLinkHref = null;
			nextLinkHref = null;
			xr.parse(is);

			return formDescriptors;
		} catch (IOException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (SAXException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		} catch (ParserConfigurationException e) {
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is kept only while a leaf element's buffer is open; text elsewhere, such as
		// whitespace between elements, is dropped.
		if (textBuffer != null) {
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("formdescriptor".equalsIgnoreCase(localName)) {
			// Added when the element closes, so a descriptor reaches the list only after all its
			// children are read.
			formDescriptors.add(currentFormDescriptor);
			currentFormDescriptor = null;
		}
		else if("fielddescriptor".equalsIgnoreCase(localName)) {
			// A field descriptor outside any form descriptor is dropped.
			if (currentFormDescriptor != null && currentFieldDescriptor != null) {
				currentFormDescriptor.addField(currentFieldDescriptor); 
			}
			currentFieldDescriptor = null;
		}
		else if("formdescriptorname".equalsIgnoreCase(localName)) {
			currentFormDescriptor.setName(textBuffer.toString());
			textBuffer = null;
		}
		else if("multiplicity".equalsIgnoreCase(localName)) {
			currentFormDescriptor.setMultiplicity(textBuffer.toString());
			textBuffer = null;
		}
		else if("usermultiplicity".equalsIgnoreCase(localName)) {
			currentFormDescriptor.setUserMultiplicity(textBuffer.toString());
			textBuffer = null;
		}
		else if("fielddescriptorname".equalsIgnoreCase(localName)) {
			currentFieldDescriptor.setName(textBuffer.toString());
			textBuffer = null;
		}
		else if("fielddescriptortype".equalsIgnoreCase(localName)) {
			// Unknown type names fall back to the string type, so a field whose type element was
			// present always gets a type.
			FormFieldType type = FormFieldType.getType(textBuffer.toString());
			if (type == null) {
				type = StringDataType.getType();
			}
			currentFieldDescriptor.setType(type);
			textBuffer = null;
		}
		else if("fielddescriptorlazy".equalsIgnoreCase(localName)) {
			// Only the text true, in any case, sets lazy; values such as 1 or yes give false.
			boolean b = "true".equalsIgnoreCase(textBuffer.toString());
			currentFieldDescriptor.setLazy(b);
			textBuffer = null;
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Link elements are read wherever they appear; rel must be exactly prev or next, and a
		// later link with the same rel overwrites the earlier href.
		if ("link".equalsIgnoreCase(localName))
		{
			String title = attributes.getValue("rel");
			String value = attributes.getValue("href");

			if ("prev".equals(title))
			{
				prevLinkHref = value; 
			}
			else if ("next".equals(title))
			{
				nextLinkHref = value; 
			}
		}
		else if ("formdescriptor".equalsIgnoreCase(localName)) {
			currentFormDescriptor = new FormDescriptor();
			// The id attribute may be absent, giving a descriptor with a null id.
			currentFormDescriptor.setFormDescriptorId(attributes.getValue("id"));
		}
		else if("fielddescriptor".equalsIgnoreCase(localName)) {
			currentFieldDescriptor = new FieldDescriptor();
		}
		else if("formdescriptorname".equalsIgnoreCase(localName) || "multiplicity".equalsIgnoreCase(localName) || "usermultiplicity".equalsIgnoreCase(localName) ||
				"fielddescriptorname".equalsIgnoreCase(localName) || "fielddescriptortype".equalsIgnoreCase(localName) || "fielddescriptorlazy".equalsIgnoreCase(localName)) {
			// A fresh buffer for each leaf element, so text from the previous element never
			// carries over.
			textBuffer = new StringBuffer();
		}
	}
}
