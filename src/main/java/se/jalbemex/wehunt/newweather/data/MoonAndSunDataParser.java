/*
 * Parses moon and sun XML into a list with one MoonAndSunData per object element. parse sets up
 * the SAX reader, both date formats and the per-parse state, then the callbacks run in document
 * order. startElement opens a record at each object element and a text buffer at each known child
 * element. characters appends text while a buffer exists. endElement stores the buffered text and,
 * when an object closes, combines the day with the sunrise and sunset clock times before adding
 * the record. Days are read in the caller's time zone and event times in UTC.
 */
package se.jalbemex.wehunt.newweather.data;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.HLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MoonAndSunDataParser extends DefaultHandler {

	public ArrayList<MoonAndSunData> moonAndSunDataList;

	/**
	 * Non-null only between an object element's start and end; endElement ignores child values
	 * that arrive while it is null.
	 */
	public MoonAndSunData currentData;

    public SimpleDateFormat timeFormat;
    public SimpleDateFormat dayFormat;
    /**
     * Holds the text of the last day element; at object end it is joined with the sunrise and
     * sunset texts.
     */
    public String dayText;
    public String sunsetText;
    public String sunriseText;

    /**
     * Null means the parser is not inside a tracked element, and characters then discards any
     * text.
     */
    public StringBuilder textBuffer = null;

	/**
	 * Parses the moon and sun data XML.
	 *
	 * @param istream the istream
	 * @param timeZone the time zone used to parse the day
	 * @return the parsed moon and sun data
	 * @throws SearchDataParserException the search data parser exception
	 */
	public List<MoonAndSunData> parse(InputStream istream, TimeZone timeZone) throws SearchDataParserException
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
			InputSource inputSource = new InputSource(new InputStreamReader(istream, StandardCharsets.UTF_8));
			inputSource.setEncoding("UTF-8");

            // Combined strings look like the day text, a space, then the time; for example, day
            // text D and "06:12" give "D 06:12", which is read as UTC.
            timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Times of events in moon and sun data are reported in UTC (Zulu)
            timeFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
			dayFormat = new SimpleDateFormat("yyyy-MM-dd");
			// A day is parsed as midnight in the caller's time zone, so the Date marks the start
			// of that local day.
			dayFormat.setTimeZone(timeZone);

			// Per-parse state is reset here before each document is read.
			this.moonAndSunDataList = new ArrayList<MoonAndSunData>();
			this.currentData = null;
            this.textBuffer = null;

			xmlreader.parse(inputSource);
			return moonAndSunDataList;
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
	public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (this.textBuffer != null)
        {
            // SAX may split one text node across several characters calls, so the text is
            // appended, not assigned.
            this.textBuffer.append(ch, start, length);
        }
    }

	@Override
	public void startElement(String uri, String localname, String qname, Attributes attributes) throws SAXException
	{
		if ("object".equals(localname))
		{
			currentData = new MoonAndSunData();
			// The previous object's times are cleared, so a record without its own sunrise or
			// sunset never gets stale times.
			sunriseText = null;
			sunsetText = null;
		}
		else if ("day".equals(localname) ||
				"moonPhase".equals(localname) ||
				"sunDoesSet".equals(localname) ||
				"sunDoesRise".equals(localname) ||
				"sunset".equals(localname) ||
				"sunrise".equals(localname))
		{
			// This is where the data is supposed to look, create a new StringBuilder for the coming characters element.
			textBuffer = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localname, String qname)
            throws SAXException
    {
		// Times are combined only when the object closes, because day, sunrise and sunset may
		// appear in any order inside it.
		if ("object".equals(localname))
		{
			if (this.currentData != null)
			{
				// Combine the day with the sunrise and sunset times.
				if(this.dayText != null)
				{
					if(sunriseText != null)
					{
						String sunriseString = this.dayText + " " + sunriseText;
						try
	                    {
							// A bad time only logs a warning; the record is still added, with that
							// time left null.
							this.currentData.setSunrise(timeFormat.parse(sunriseString));
	                    }
	                    catch (ParseException e)
	                    {
							HLog.w(this.getClass().getName(), "Unable to parse string " + sunriseString);
	                    }

					}
	                if(sunsetText != null)
	                {
			            String sunsetString = this.dayText + " " + sunsetText;
			            try
	                    {
			        		this.currentData.setSunset(timeFormat.parse(sunsetString));
			            }
			            catch (ParseException e)
	                    {
			    			HLog.w(this.getClass().getName(), "Unable to parse string " + sunsetString);
			            }
	                }
				}
				// The record is added even when dayText is null, in which case no sunrise or
				// sunset is set.
				moonAndSunDataList.add(this.currentData);
			}
			this.currentData = null;
		}

        // Both have to be non-null: the buffer exists only after a tracked start tag, and the
        // record exists only inside an object.
        if (this.currentData != null && this.textBuffer != null)
        {
            // Check which element we have stopped enter.
            try
    		{
                if ("day".equals(localname))
				{
					this.dayText = textBuffer.toString();
                    // If the day text does not match yyyy-MM-dd, the ParseException goes to the
                    // catch below and the day stays null.
                    this.currentData.setDay(this.dayFormat.parse(this.dayText));
                    this.textBuffer = null;
                }
                else if ("moonPhase".equals(localname))
				{
                    this.currentData.setMoonPhase(this.textBuffer.toString());
                    this.textBuffer = null;
                }
                else if ("sunDoesSet".equals(localname))
				{
                    // parseBoolean gives true only for "true" in any letter case; any other text,
                    // including blank, gives false.
                    this.currentData.setSunDoesSet(Boolean.parseBoolean(this.textBuffer.toString()));
                    this.textBuffer = null;
                }
                else if ("sunDoesRise".equals(localname))
				{
                    this.currentData.setSunDoesRise(Boolean.parseBoolean(this.textBuffer.toString()));
                    this.textBuffer = null;
                }
                else if ("sunset".equals(localname))
				{
					// Raw clock text is stored here and parsed at object end, once the day text is
					// known.
					this.sunsetText = this.textBuffer.toString();
                    this.textBuffer = null;
                }
                else if ("sunrise".equals(localname))
				{
					this.sunriseText = this.textBuffer.toString();
                    this.textBuffer = null;
                }
    		}
    		catch (Exception e)
    		{
                // Potential errors parsing dates
				HLog.w(this.getClass().getName(), "Exception when parsing MoonAndSunData: " + " " +  e.toString());
    		}

        }

    }
}
