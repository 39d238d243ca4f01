/*
 * Turns an XML response into a list of AccessToken objects using SAX callbacks. parse sets up a
 * namespace-aware reader with this object as content handler, resets the shared fields and returns
 * the list filled while the document streams. startElement opens a token and a text buffer for
 * each accesstoken element, characters appends text only while that buffer exists, and endElement
 * stores the collected text and adds the token to the list. Any I/O, SAX or configuration failure
 * is rethrown as SearchDataParserException.
 */
package com.briririx.connect.datalayer.protectedresources;

import com.briririx.connect.SearchDataParserException;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AccessTokenParser extends DefaultHandler
{
    /**
     * Filled in document order and replaced by a new list at the start of each parse, so a list
     * already returned is not changed by a later call.
     */
    public ArrayList<AccessToken>  accessTokens;
    public AccessToken       currentToken;

    public StringBuffer mCurrentString = null;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text outside an accesstoken element is dropped because the buffer is null there, and it
        // is appended because SAX may deliver one element's text in several chunks.
        if (mCurrentString != null)
            mCurrentString.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Matching uses the local name without regard to case or namespace, so AccessToken and
        // accesstoken both count.
        if ("accesstoken".equalsIgnoreCase(localName))
        {
            currentToken.setAccessToken(mCurrentString.toString());
            accessTokens.add(currentToken);
            // Clearing both fields stops text after the element from being appended to a finished
            // token.
            currentToken = null;
            mCurrentString = null;
        }
        super.endElement(uri, localName, qName);
    }

    public List<AccessToken> parse(InputStream resultStream) throws SearchDataParserException
    {
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);
            // External entities are never resolved
            xr.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            // The bytes are decoded as UTF-8 by this reader, whatever encoding the XML declaration
            // names.
            InputStreamReader is = new InputStreamReader(resultStream, StandardCharsets.UTF_8);
            InputSource source = new InputSource(is);
            source.setEncoding("UTF-8");
            accessTokens = new ArrayList<>();
            mCurrentString = null;
            currentToken = null;

            xr.parse(source);
            return accessTokens;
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
    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if ("accesstoken".equalsIgnoreCase(localName))
        {
            currentToken = new AccessToken();
            // resourceid is read as an attribute of the element; if it is absent, getValue returns
            // null and the token gets a null resource id.
            currentToken.setResourceId(attributes.getValue("resourceid"));

            mCurrentString = new StringBuffer();
        }
        super.startElement(uri, localName, qName, attributes);
    }
}
