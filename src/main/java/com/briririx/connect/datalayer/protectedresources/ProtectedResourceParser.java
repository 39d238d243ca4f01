/*
 * SAX handler that turns XML into ProtectedResource entities while passing every event on to its
 * EntityParser base, whose getNextLinkHref callers read after parsing. parse configures a
 * namespace-aware reader with this object as content handler, calls reset, clears the shared
 * fields and returns the list filled during the stream. startElement creates a resource for each
 * protectedresource element and opens a text buffer for resourceid and accessconfiguration;
 * endElement copies the buffered text into the current resource and adds the finished resource to
 * the list. I/O, SAX and configuration errors are rethrown as SearchDataParserException.
 */
package com.briririx.connect.datalayer.protectedresources;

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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ProtectedResourceParser extends EntityParser
{
    private static final long serialVersionUID = 1L;

    /**
     * transient keeps the per-parse list and current resource out of the parser's serialized
     * state.
     */
    public transient ArrayList<Entity> entities;
    public transient ProtectedResource currentResource;

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if ("protectedresource".equalsIgnoreCase(localName))
        {

            // Resources are added in document order, and clearDirtyFlags runs only after all
            // setters for this element have been called.
            entities.add(currentResource);

            currentResource.clearDirtyFlags();

            currentResource = null;
        }
        else if ("resourceid".equalsIgnoreCase(localName))
        {
            // Child text is stored only while a resource is open; a resourceid outside
            // protectedresource is collected and then discarded.
            if (currentResource != null)
                currentResource.setResourceId(mCurrentString.toString());
            mCurrentString = null;
        }
        else if ("accessconfiguration".equalsIgnoreCase(localName))
        {
            if (currentResource != null)
                currentResource.setAccessConfiguration(mCurrentString.toString());
            mCurrentString = null;
        }

        super.endElement(uri, localName, qName);
    }

    @Override
    public Entity getCurrentEntity()
    {
        return currentResource;
    }

    @Override
    public List<Entity> parse(InputStream resultStream) throws SearchDataParserException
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
            InputStreamReader is = new InputStreamReader(resultStream, StandardCharsets.UTF_8);
            InputSource source = new InputSource(is);
            source.setEncoding("UTF-8");
            // The fields below are cleared on each call, so a resource left open by an earlier
            // failed parse does not carry into this one.
            reset();
            entities = new ArrayList<>();
            mCurrentString = null;
            currentResource = null;

            xr.parse(source);
            return entities;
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
        if ("protectedresource".equalsIgnoreCase(localName))
        {
            currentResource = new ProtectedResource();
            // The id attribute becomes the entity id; without it the id is null, which toXml
            // handles by leaving the attribute out.
            currentResource.setEntityId(attributes.getValue("id"));
        }
        else if ("resourceid".equalsIgnoreCase(localName) || "accessconfiguration".equalsIgnoreCase(localName))
        {
            mCurrentString = new StringBuffer();
        }

        super.startElement(uri, localName, qName, attributes);
    }
}
