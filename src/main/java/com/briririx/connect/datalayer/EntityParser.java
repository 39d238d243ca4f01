/*
 * Base SAX handler that subclasses extend to parse entity lists. It fills the shared audit fields
 * on the entity that getCurrentEntity returns: created, createdBy, updated, updatedBy, the etag
 * attribute and links. It also captures the prev and next paging links. Text is collected in
 * mCurrentString only between the start and end of the four audit elements. Dates are tried with
 * joda-time first, then with the two date formats supplied by BriririxConnect.
 */
package com.briririx.connect.datalayer;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.HLog;

import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.List;

import org.joda.time.DateTime;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class EntityParser extends DefaultHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient like the link fields, so serializing a parser drops any buffered text and paging
     * links.
     */
    protected transient StringBuffer mCurrentString = null;
    public transient String prevLinkHref;
    public transient String nextLinkHref;

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // The buffer is non-null only while an audit element is open, so text from every other
        // element is dropped.
        if (mCurrentString != null)
            mCurrentString.append(ch, start, length);
    }

    @Override
    public void endElement(String namespaceUri, String localName, String qName)
            throws SAXException {
        // The date fallback chain is joda-time parsing, then the normal server format, then the
        // server format. If all three fail, only a warning is logged and created keeps its earlier
        // value.
        if ("created".equalsIgnoreCase(localName) && getCurrentEntity() != null) {
            /* Try with joda-time. */
            try {
                getCurrentEntity().setCreated(new DateTime(mCurrentString.toString()).toDate());
            }
            catch (Exception e) {
                try {
                    getCurrentEntity().setCreated(BriririxConnect.instance().getNormalServerDateFormat().parse(mCurrentString.toString()));
                }
                catch (ParseException e2) {
                    /* Use server format as last resort. */
                    try {
                        getCurrentEntity().setCreated(BriririxConnect.instance().getServerDateFormat().parse(mCurrentString.toString()));
                    }
                    catch (ParseException e3) {
                        /* Ignore - leave created unchanged. */
                        HLog.w(getClass().getName(), "Unable to parse createddate: " + e2);
                    }
                }
            }

            // The entity is marked persistent even when every date format failed.
            getCurrentEntity().setPersistent(true);
            // Clearing the buffer stops text after this element from being appended.
            mCurrentString = null;
        } else if ("createdby".equalsIgnoreCase(localName) && getCurrentEntity() != null) {
            getCurrentEntity().setCreatedBy(mCurrentString.toString());
            mCurrentString = null;
        } else if ("updated".equalsIgnoreCase(localName) && getCurrentEntity() != null) {
            /** Try with joda-time. **/
            try {
                getCurrentEntity().setUpdated(new DateTime(mCurrentString.toString()).toDate());
            }
            catch (Exception e) {
                try {
                    getCurrentEntity().setUpdated(BriririxConnect.instance().getNormalServerDateFormat().parse(mCurrentString.toString()));
                }
                catch (ParseException e2) {
                    /* Use server format as last resort. */
                    try {
                        getCurrentEntity().setUpdated(BriririxConnect.instance().getServerDateFormat().parse(mCurrentString.toString()));
                    }
                    catch (ParseException e3) {
                        /* Ignore - leave updated unchanged. */
                        HLog.w(getClass().getName(), "Unable to parse updatedate: " + e2);
                    }
                }
            }

            getCurrentEntity().setPersistent(true);
            mCurrentString = null;
        } else if ("updatedby".equalsIgnoreCase(localName) && getCurrentEntity() != null) {
            getCurrentEntity().setUpdatedBy(mCurrentString.toString());
            mCurrentString = null;
        }
    }

    public abstract Entity getCurrentEntity();

    public String getNextLinkHref() {
        return nextLinkHref;
    }

    public String getPrevLinkHref() {
        return prevLinkHref;
    }

    public abstract List<Entity> parse(InputStream in) throws SearchDataParserException;

    /**
     * Clears only the paging links. A parser used for another page needs this so that an old next
     * link is not reported again.
     */
    public void reset() {
        prevLinkHref = null;
        nextLinkHref = null;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceUri, String name, String qName,
                             Attributes attrs) throws SAXException {
        // An etag attribute on any element, not only the entity element, is copied to the current
        // entity.
        String etag = attrs.getValue("etag");
        if (etag != null && getCurrentEntity() != null) {
            getCurrentEntity().setETag(etag);
        }

        if ("link".equalsIgnoreCase(name)) {
            String rel = attrs.getValue("rel");
            String href = attrs.getValue("href");

            // The element name is matched without regard to case, but the rel value must match
            // exactly. Only the rel values prev and next become paging links; any other rel is
            // added to the current entity.
            if ("prev".equals(rel))
                prevLinkHref = href;
            else if ("next".equals(rel))
                nextLinkHref = href;
            else if (getCurrentEntity() != null)
                getCurrentEntity().addLink(rel, href);
        } else if ("created".equalsIgnoreCase(name) || "createdby".equalsIgnoreCase(name) || "updated".equalsIgnoreCase(name) || "updatedby".equalsIgnoreCase(name)) {
            if (getCurrentEntity() != null) {
                mCurrentString = new StringBuffer();
            }
        }
    }
}
