/*
 * Parses a forms XML feed with SAX into Form objects for one FormDescriptor. parse resets the
 * handler state and runs the reader, which calls startElement, characters and endElement in
 * document order. startElement creates a Form for each form element and opens a text buffer for
 * the elements whose text matters, characters fills that buffer, and endElement hands the text to
 * the current form or field and then drops the buffer. Fields are built only for names the
 * descriptor knows, forms whose descriptor id differs are dropped, and the feed's prev and next
 * link hrefs are kept for paging. All of this state lives in one handler instance, so two parses
 * must not run on it at the same time.
 */
package com.briririx.connect.datalayer.forms;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.HLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.joda.time.DateTime;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FormsParser extends DefaultHandler
{
    /**
     * Set by parse. It supplies the field types and the id that every form's formdescriptorid must
     * match.
     */
    public FormDescriptor formDescriptor;
    /**
     * Replaced with a new list on each parse. A form is appended only when its closing form tag is
     * reached.
     */
    public ArrayList<Form> forms;

    /**
     * The form being built between a form start tag and its end tag. It is null outside a form, or
     * after the form's descriptor id failed to match, and every child handler then skips its
     * element.
     */
    public Form currentForm;
    /**
     * Created at fieldname and added to currentForm at the closing field tag.
     */
    public FormField currentField;
    /**
     * Holds a fieldvalue that arrives before its fieldname. For example, in
     * <field><fieldvalue>5</fieldvalue><fieldname>qty</fieldname></field> the value 5 waits here
     * until qty creates the field.
     */
    public String pendingFieldValue;
    /**
     * Non-null only between the start and end of an element whose text is collected. characters
     * appends to it and each end handler resets it.
     */
    public StringBuffer textBuffer = null;
    /**
     * Hrefs from the last link elements with rel prev and rel next. Each is null when the feed has
     * no such link.
     */
    public String nextLinkHref, prevLinkHref;

    @Override
    public void startDocument() throws SAXException
    {
    }

    public String getNextLinkHref()
    {
        return nextLinkHref;
    }

    public String getPrevLinkHref()
    {
        return prevLinkHref;
    }

    /**
     * SAX may split one element's text over several calls, so the chunks are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] buf, int offset, int len)throws SAXException
    {
        // Collect element text only while a text element is open
        if(this.textBuffer != null)
        {
                this.textBuffer.append(buf, offset, len);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localname, String qName)throws SAXException
    {
        // Take the collected text of the element and reset the text accumulator to null

        if("form".equalsIgnoreCase(localname))
        {
            // A form whose descriptor id did not match was nulled at formdescriptorid, so it is
            // not added here.
            if(this.currentForm != null)
            {
                this.forms.add(this.currentForm);
                // Marks the parsed form clean, so that only later edits make it dirty.
                this.currentForm.setDirty(false);

                //If the form does not have an ID set then it's a brand new form that has not yet been persisted.
                this.currentForm.setPersistent(this.currentForm.getFormId() != null);                
            }

            // Clearing the form here keeps elements after it from attaching to it.
            this.currentForm = null;
        }
        else if("field".equalsIgnoreCase(localname))
        {
            // A field outside a form, or inside a dropped form, is discarded.
            if(this.currentField != null && this.currentForm != null)
            {
                this.currentForm.addField(this.currentField);
            }

            this.currentField = null;
            // Clears a value whose fieldname never matched a field, so it cannot carry over into
            // the next field.
            this.pendingFieldValue = null;
        }
        else if("formdescriptorid".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)
            {
                // The element text must match the descriptor's id exactly and case-sensitively, so
                // surrounding whitespace makes the comparison fail.
                if(this.formDescriptor.getFormDescriptorId().equals(this.textBuffer.toString()))
                {
                    this.currentForm.setFormDescriptor(this.formDescriptor);
                }
                else
                {
                    // With currentForm null, the remaining children of this form and its closing
                    // tag all skip it, so the form never reaches the result.
                    this.forms.remove(this.currentForm);
                    this.currentForm = null;
                }
            }

            this.textBuffer = null;
        }
        else if("parentid".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)                
            {
                this.currentForm.setParentId(this.textBuffer.toString());
            }

            this.textBuffer = null;
        }
        else if("fieldname".equalsIgnoreCase(localname))
        {
            // Only the first fieldname in a field creates the field; a repeated fieldname is
            // ignored.
            if(this.currentField == null)
            {
                // A name absent from the descriptor gives null. The field then stays null and its
                // value is dropped at the closing field tag.
                FieldDescriptor fieldDescriptor = this.formDescriptor.getFieldWithName(this.textBuffer.toString());
                if(fieldDescriptor != null)
                {
                    // The descriptor's FormFieldType builds the concrete field; the base type
                    // returns a DefaultFormField.
                    this.currentField = fieldDescriptor.getType().createField(fieldDescriptor);
                    // Applies a value that came before the name, or null when the name came first.
                    // Either way, setData marks the field loaded and dirty.
                    this.currentField.setData(pendingFieldValue);
                }
                else if(this.currentField != null)
                {
                    currentForm.removeField(this.currentField);
                    this.currentField = null;
                }
            }

            this.textBuffer = null;
        }
        else if("fieldvalue".equalsIgnoreCase(localname))
        {
            if(this.currentField != null)                
            {
                // The name was already seen, so the value goes straight into the field.
                this.currentField.setData(this.textBuffer.toString());
            }
            else
            {
                // The name has not been seen yet, so the value is kept until fieldname creates the
                // field.
                this.pendingFieldValue = this.textBuffer.toString();
            }

            this.textBuffer = null;
        }
        else if("created".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)                
            {
                try
                {
                    // First tries ISO 8601 through Joda's DateTime(String). The broad catch takes
                    // the IllegalArgumentException that DateTime throws for other text.
                    this.currentForm.setCreated(
                            new DateTime(this.textBuffer.toString()).toDate());
                }
                catch(Exception e)
                {
                    try
                    {
                        //Try another format we commonly seen on the server.
                        this.currentForm.setCreated(
                                BriririxConnect.instance().getNormalServerDateFormat().parse(this.textBuffer
                                                                                                   .toString()));
                    }
                catch(ParseException pe)
                {
                    try
                    {
                        //Try one final format if the others all failed.
                        this.currentForm.setCreated(BriririxConnect.instance().getServerDateFormat().parse(
                                this.textBuffer.toString()));
                    }
                    catch(ParseException pe2)
                    {
                        // This is reached only when all three formats fail. The failure is logged
                        // and created is left unset, because each attempt throws before setCreated
                        // runs.
                        HLog.w(getClass().getName(), "Unable to parse createddate: " + pe);
                    }
                }
                }
            }

            this.textBuffer = null;
        }
        else if("createdby".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)
            {
                this.currentForm.setCreatedBy(this.textBuffer.toString());
            }

            this.textBuffer = null;
        }
        else if("updated".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)
            {
                try
                {
                    // Uses the same order as created: ISO 8601 first, then the two server formats.
                    this.currentForm.setUpdated(
                            new DateTime(this.textBuffer.toString()).toDate());
                }
                catch(Exception e)
                {
                    try
                    {
                        this.currentForm.setUpdated(
                                BriririxConnect.instance().getNormalServerDateFormat().parse(this.textBuffer
                                                                                                   .toString()));
                    }
                    catch(ParseException pe)
                    {
                        try
                        {
                            this.currentForm.setUpdated(BriririxConnect.instance().getServerDateFormat().parse(
                                    this.textBuffer.toString()));
                        }
                        catch(ParseException pe2)
                        {
                            // When all three formats fail, the failure is logged and updated is
                            // not set.
                            HLog.w(getClass().getName(), "Unable to parse updatedate: " + pe);
                        }
                    }
                }
            }

            this.textBuffer = null;
        }
        else if("updatedby".equalsIgnoreCase(localname))
        {
            if(this.currentForm != null)
            {
                this.currentForm.setUpdatedBy(this.textBuffer.toString());
            }

            this.textBuffer = null;
        }
    }

    @Override
    public void startElement(String namespaceURI, String localname, String qName, Attributes atts)throws SAXException
    {
        // Start a new text buffer for elements whose text content is collected

        if("link".equalsIgnoreCase(localname))
        {
            // Attributes.getValue returns null for a missing attribute, so a link without href
            // stores null.
            String rel = atts.getValue("rel");
            String href = atts.getValue("href");

            // rel is compared case-sensitively, unlike element names. Other rel values are
            // ignored, and a later link with the same rel overwrites the earlier href.
            if("prev".equals(rel))
            {
                this.prevLinkHref = href;
            }
            else if("next".equals(rel))
            {
                this.nextLinkHref = href;
            }
        }
        else if("form".equalsIgnoreCase(localname))
        {
            // Each form element starts a new Form tied to this parse's descriptor. The id and etag
            // attributes are null when absent, and a null id later marks the form as not
            // persistent.
            this.currentForm = new Form(formDescriptor);
            this.currentForm.setFormId(atts.getValue("id"));
            this.currentForm.setETag(atts.getValue("etag"));
        }
        else if("formdescriptorid".equalsIgnoreCase(localname)
                || "parentid".equalsIgnoreCase(localname)
                || "fieldname".equalsIgnoreCase(localname)
                || "fieldvalue".equalsIgnoreCase(localname)
                || "created".equalsIgnoreCase(localname)
                || "createdby".equalsIgnoreCase(localname)
                || "updated".equalsIgnoreCase(localname)
                || "updatedby".equalsIgnoreCase(localname))
        {
            // A new buffer discards any text left from an earlier element, so only this element's
            // text is collected.
            this.textBuffer = new StringBuffer();
        }
    }

    // Parse an XML document
    public List<Form> parse(InputStream input, FormDescriptor descriptor)  throws SearchDataParserException
    {
        // Set before parsing because startElement and endElement read it for every form and field.
        this.formDescriptor = descriptor;

        try
        {
            // Obtain a SAX parser
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localname, which every handler compares.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            // Get the encapsulated SAX XML reader
            XMLReader reader = parser.getXMLReader();

            // Do not resolve external entities where the parser allows turning them off
            try
            {
                // setFeature throws when the parser lacks the feature. The catch lets parsing go
                // on, but a failure on the first call skips the second.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(SAXNotRecognizedException | SAXNotSupportedException e)
            {
            }

            // Set the ContentHandler of the XMLReader
            reader.setContentHandler(this);

            // Tell the XMLReader to parse the XML document
            InputStreamReader in = new InputStreamReader(input, StandardCharsets.UTF_8);
            // Because the parser receives characters rather than bytes, the text is decoded as
            // UTF-8 by the InputStreamReader.
            InputSource source = new InputSource(in);
            source.setEncoding("UTF-8");

            // These fields are reset on every call so that a reused handler does not carry forms,
            // fields or links over from a previous document.
            this.forms = new ArrayList<Form>();
            this.currentForm = null;
            this.currentField = null;
            this.pendingFieldValue = null;
            this.prevLinkHref = null;
            this.nextLinkHref = null;

            // Blocks until the whole document is read, with the handler callbacks filling forms
            // along the way.
            reader.parse(source);

            // The caller gets the handler's own list. The next parse builds a new list, so this
            // one is not changed by later calls.
            return this.forms;
        }
        catch (IOException e)
        {
            // All three failure kinds are wrapped in the same SearchDataParserException, and the
            // original exception is kept as its cause.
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
}
