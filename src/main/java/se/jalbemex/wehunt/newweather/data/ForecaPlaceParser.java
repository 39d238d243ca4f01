/*
 * Parses a place-search XML response into WeatherPlace objects sorted by name. parse builds a
 * namespace-aware SAX reader with this object as its content handler, gives it a new places list
 * and runs the parse. During the parse, startElement adds one WeatherPlace for each loc element.
 * The list is sorted only after the whole document is read. IO, SAX and parser-configuration
 * failures are rethrown as SearchDataParserException.
 */
package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import com.briririx.connect.SearchDataParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ForecaPlaceParser extends DefaultHandler
{
	/**
	 * Replaced by a new list at the start of each parse call and filled by startElement; parse
	 * returns this same list object.
	 */
	public ArrayList<WeatherPlace> places;

	public List<WeatherPlace> parse(InputStream istream) throws SearchDataParserException
	{
		try
		{
			final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			final SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlreader = saxParser.getXMLReader();
			xmlreader.setContentHandler(this);
			// Do not resolve external entities
			xmlreader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// The reader decodes the bytes as UTF-8, so any encoding named in the XML declaration
			// has no effect on the decoding.
			InputSource inputSource = new InputSource(new InputStreamReader(istream, StandardCharsets.UTF_8));
			inputSource.setEncoding("UTF-8");
			this.places = new ArrayList<WeatherPlace>();
			xmlreader.parse(inputSource);
			// Sorting runs after xmlreader.parse returns, so startElement only appends and never
			// has to keep the list in order.
			Collections.sort(places, (p1,p2) -> ForecaPlaceParser.compareByName(p1, p2));
			return places;
		}
		catch (final IOException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (final SAXException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (final ParserConfigurationException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}


	@Override
	public void startElement(String uri, String localname, String qname, Attributes atts) throws SAXException
	{
		// With namespace awareness on, localname is the name without its prefix, so a prefixed loc
		// element matches too.
		if ("loc".equals(localname))
		{
			WeatherPlace place = new WeatherPlace();
			place.setPlaceId(atts.getValue("id"));
			place.setName(atts.getValue("name"));
			place.setTimeZoneId(atts.getValue("timezone"));
			String latitude = atts.getValue("lat");
			String longitude = atts.getValue("lon");
			Location l = new Location("");
			// A missing lat or lon attribute makes parseDouble throw NullPointerException, and
			// malformed text makes it throw NumberFormatException. parse converts neither of
			// these.
			l.setLatitude(Double.parseDouble(latitude));
			l.setLongitude(Double.parseDouble(longitude));
			place.setLocation(l);
			place.setCounty(atts.getValue("admin1"));
			place.setMunicipality(atts.getValue("admin4"));
			places.add(place);
		}
	}

	/**
	 * Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
	 * letters have lower char codes.
	 */
	public static int compareByName(WeatherPlace p1, WeatherPlace p2)
	{
		return p1.getName().compareTo(p2.getName());
	}
}
