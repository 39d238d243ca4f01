/*
 * Turns a verify-resources XML reply into a map from resource id to an existence flag using SAX
 * callbacks. startElement opens a text buffer for resourceid and exists elements, characters fills
 * it, and endElement stores the text in currentResourceId or exists. When a resource element
 * closes, endElement records the pair in results. parse resets this state, turns off external
 * entities where the reader supports it, runs the reader and returns the map.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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

public class VerifyProtectedResourcesResultParser extends DefaultHandler
{
    /**
     * Non-null only inside a resourceid or exists element, so text anywhere else is dropped.
     */
    public StringBuffer       textBuffer = null;
    public String currentResourceId;
    /**
     * Not cleared after each resource, so a resource with no exists element of its own reuses the
     * previous flag.
     */
    public Boolean exists;
    public HashMap<String, Boolean> results;

    @Override
    public void characters(final char[] chars, final int i, final int i2) throws SAXException {
        if (textBuffer != null) {
            textBuffer.append(chars, i, i2);
        }
    }
    @Override
    public void endElement(final String nameSpaceURI, final String localName, final String qualifiedName) throws SAXException {
        // With namespace awareness on, localName has no prefix, and the name match ignores case.
        if ("resourceid".equalsIgnoreCase(localName)) {
            if (textBuffer != null) {
                currentResourceId = textBuffer.toString();
                textBuffer = null;
            }
        } else if ("exists".equalsIgnoreCase(localName)) {
            if (textBuffer != null) {
                // parseBoolean gives true only for "true" in any case, so "yes", "1" or empty text
                // all give false.
                exists = Boolean.parseBoolean(textBuffer.toString());
                textBuffer = null;
            }
        } else if ("resource".equalsIgnoreCase(localName)) {
            // A pair is recorded only when both parts are present, and a repeated id overwrites
            // the earlier value.
            if (currentResourceId != null && exists != null) {
                results.put(currentResourceId, exists);
                currentResourceId = null;
            }
        }

        super.endElement(nameSpaceURI, localName, qualifiedName);
    }

    public Map<String, Boolean> parse(InputStream inputStream) throws SearchDataParserException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            try {
                // Turns off resolution of external entities, and a reader that lacks these
                // features still parses.
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException ignored) {
                // the parser does not offer these features
            }
            xmlReader.setContentHandler(this);
            // The reader decodes the bytes as UTF-8 before the parser sees any characters.
            InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            InputSource source = new InputSource(isr);
            source.setEncoding("UTF-8");

            // State is reset before every parse so one instance can be reused and results is never
            // null during callbacks.
            results = new HashMap<>();
            textBuffer = null;
            currentResourceId = null;
            exists = null;


            xmlReader.parse(source);


        } catch (IOException e) {
            // I/O, SAX and configuration failures are all wrapped in the same checked exception
            // type for the caller.
            throw new SearchDataParserException("Error when parsing XML", e);
        }  catch (SAXException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        }  catch (ParserConfigurationException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        }
        return results;
    }

    @Override
    public void startDocument () throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement (final String nameSpaceURI, final String localName,
                              final String qualifiedName, final Attributes attrs) throws SAXException {

        // A new buffer throws away any text collected before this element began.
        if ("resourceid".equalsIgnoreCase(localName) || "exists".equalsIgnoreCase(localName)) {
            textBuffer = new StringBuffer();
        }
        super.startElement(nameSpaceURI, localName, qualifiedName, attrs);
    }
}
