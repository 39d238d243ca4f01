/*
 * Turns the animal service's XML into Animal objects with a SAX handler. parse resets the
 * handler's state and configures a namespace-aware reader, turning off external entities where the
 * parser supports it, then streams the UTF-8 input through the callbacks. startElement opens an
 * Animal and starts a text buffer for each known field. characters fills that buffer, and
 * endElement hands the text to the matching setter and collects each finished Animal. The depth
 * counter restricts field reading to direct children of an Animal element. All state lives in
 * instance fields, so one instance handles one parse at a time.
 */
package se.jalbemex.wehunt.animals;

import com.briririx.connect.SearchDataParserException;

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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import se.jalbemex.wehunt.utils.DateUtils;

public class AnimalDataParser extends DefaultHandler {

    /**
     * Traced through the handlers: the root element raises depth to 1 and an Animal inside it to
     * 2, so a field element starts and ends while depth is 2. Fields nested any deeper are
     * skipped.
     */
    public static final int ANIMAL_DEPTH = 2;

    public ArrayList<Animal> animals;

    public Animal currentAnimal;
    public int depth;

    /**
     * Non-null only while a recognised field element is open, so text elsewhere, such as
     * whitespace between elements, is dropped.
     */
    public StringBuffer textBuffer = null;

    public List<Animal> parse(final InputStream is) throws SearchDataParserException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every handler callback
            // here compares against.
            factory.setNamespaceAware(true);

            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // feature not supported by this parser
            }
            xmlReader.setContentHandler(this);
            // Wrapping the stream in a UTF-8 reader fixes the character decoding whatever encoding
            // the XML declaration names.
            InputStreamReader inputStreamReader = new InputStreamReader(is, StandardCharsets.UTF_8);
            InputSource inputSource = new InputSource(inputStreamReader);
            inputSource.setEncoding("UTF-8");
            // Reset on every call, so reusing the parser starts a new list; getAnimals returns
            // this same list object.
            animals = new ArrayList<Animal>();
            currentAnimal = null;
            depth = 0;
            xmlReader.parse(inputSource);
            return animals;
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

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("Animal".equalsIgnoreCase(localName)) {
            // Each Animal start replaces currentAnimal, so an Animal left unclosed before the next
            // one opens is never added.
            currentAnimal = new Animal();
        }
        else if (depth == ANIMAL_DEPTH && (localName.equals("Id") || localName.equals("Category") || localName.equals("Name") || localName.equals("Image") ||
        localName.equals("Description") || localName.equals("IconSmall") || localName.equals("Start") || localName.equals("Stop")))
        {
            // A fresh buffer per field keeps text from the previous field out of this one.
            textBuffer = new StringBuffer();
        }
        depth++;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (textBuffer != null) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        depth--;
        if ("Animal".equals(localName)) {
            // Added even when no Id child was present, in which case its id stays null.
            animals.add(currentAnimal);
            currentAnimal = null;
        } else if (depth == ANIMAL_DEPTH && "Id".equals(localName)) {
            // The buffer is non-null here, because startElement created it for this same element
            // name at this depth.
            currentAnimal.setAnimalId(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Category".equals(localName)) {
            currentAnimal.setCategory(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Name".equals(localName)) {
            currentAnimal.setName(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Image".equals(localName)) {
            currentAnimal.setImageUrl(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Description".equals(localName)) {
            currentAnimal.setDescription(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "IconSmall".equals(localName)) {
            currentAnimal.setIconUrl(textBuffer.toString());
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Start".equals(localName) && textBuffer != null) {
            try {
                // Text the no-time format cannot parse leaves the date null, and the buffer is
                // cleared in either case.
                currentAnimal.setStartDate(DateUtils.getNoTimeDateFormat().parse(textBuffer.toString()));
            }
            catch (ParseException e)
            {
                // ignored
            }
            textBuffer = null;
        } else if (depth == ANIMAL_DEPTH && "Stop".equals(localName) && textBuffer != null) {
            try {
                currentAnimal.setStopDate(DateUtils.getNoTimeDateFormat().parse(textBuffer.toString()));
            }
            catch (ParseException e)
            {
                // ignored
            }
            textBuffer = null;
        }
    }

    public List<Animal> getAnimals() {
        return animals;
    }
}
