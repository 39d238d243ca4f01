/*
 * Parses an XML error document with SAX into a list of Error objects, using this instance both as
 * the content handler and as the holder of parse state. parse resets the errors list and
 * currentError, then the SAX callbacks build one Error per error element, capturing the text of
 * errorcode and errormessage child elements through the shared buffer. Element names are matched
 * on local name, ignoring case.
 */
package com.briririx.connect.errorhandling;

import com.briririx.connect.SearchDataParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorsParser extends DefaultHandler {
    public StringBuffer buffer = null;
    public ArrayList<Error> errors = null;
    public Error currentError;

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is collected only while an errorcode or errormessage element is open, because only
        // startElement sets buffer and endElement clears it.
        if (buffer != null) {
            buffer.append(ch, start, length);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
        if ("error".equalsIgnoreCase(localName)) {
            // Each error starts as the unknown-error code -1 with message key
            // server_error_code__1; an errorcode child later replaces only the code, so an error
            // with code 4 but no errormessage still keeps that key.
            currentError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
        } else if ("errorcode".equalsIgnoreCase(localName) || "errormessage".equalsIgnoreCase(localName)) {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ("error".equalsIgnoreCase(localName)) {
            if (currentError != null) {
                // errors is non-null here because parse creates it before reading starts.
                errors.add(currentError);
            }
            currentError = null;
        } else if ("errorcode".equalsIgnoreCase(localName)) {
            if (currentError != null) {
                // Empty, padded or non-numeric text fails the parse like any unparseable XML, so
                // briririxServerErrorsFromXMLData returns null.
                try {
                    currentError.setCode(Integer.parseInt(buffer.toString()));
                } catch (NumberFormatException e) {
                    throw new SAXException(e);
                }
            }
            buffer = null;
        } else if ("errormessage".equalsIgnoreCase(localName)) {
            if (currentError != null) {
                HashMap<String, String> userInfo = new HashMap<String, String>();
                // The raw message text becomes the resource name that getLocalizedErrorDescription
                // looks up, replacing the map set in startElement.
                userInfo.put(Error.ERROR_MESSAGE_KEY, buffer.toString());
                currentError.setUserInfo(userInfo);
            }
            buffer = null;
        }
    }


    public List<Error> parse(InputStream is) throws SearchDataParserException {
        SAXParserFactory factory;
        SAXParser parser = null;
        XMLReader reader = null;
        try {
            factory = SAXParserFactory.newInstance();
            // Namespace awareness is needed because the handlers compare localName, which SAX
            // leaves empty when namespace processing is off.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            reader = parser.getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        } catch (SAXException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        }

        reader.setContentHandler(this);
        // Never resolve external entities
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        InputSource iS = new InputSource(isr);
        iS.setEncoding("UTF-8");

        try {
            errors = new ArrayList<Error>();
            currentError = null;

            reader.parse(iS);
        } catch (IOException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        } catch (SAXException e) {
            throw new SearchDataParserException("Error when parsing XML", e);
        }

        return errors;
    }
}
