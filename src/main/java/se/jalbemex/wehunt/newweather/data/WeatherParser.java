/*
 * Reads a weather XML document with SAX and turns each "object" element into either a WeatherItem
 * forecast or observation, or, for type "Place", a WeatherPlace. parse resets all handler state
 * and then the reader calls startElement, characters and endElement in document order.
 * startElement opens textBuffer only for recognized child tags, characters fills it, and
 * endElement converts the text and stores it on whichever of currentItem or place is open.
 * Completed items are collected in items and returned, while the place is read afterwards through
 * getPlace, so it reflects the most recent parse call.
 */
package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.HLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

public class WeatherParser extends DefaultHandler
{
	/**
	 * Item being filled; non-null only between the start and end of a forecast or observation
	 * object, and null while a Place object is open.
	 */
	public WeatherItem currentItem;
	public ArrayList<WeatherItem> items;
	/**
	 * True from the start of a Place object until its closing tag; it routes child values to place
	 * instead of currentItem.
	 */
	public Boolean inPlace;
	public WeatherPlace place;
	/**
	 * Non-null only while a recognized child element is open: characters appends to it and
	 * endElement converts and clears it, so text of unrecognized tags is ignored.
	 */
	public StringBuilder textBuffer;
	/**
	 * Coordinates of the open Place are held here until the Place object closes, because its
	 * Location is built only once both are known.
	 */
	public Double latitude;
	public Double longitude;

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may deliver one element's text in several chunks, so they are accumulated rather
		// than replaced.
		if(textBuffer != null)
		{
			textBuffer.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if("object".equals(localName))
		{
			// A forecast object is appended on close. A Place object gets its Location only if
			// both coordinates have been read, and place collection ends when it closes.
			if(currentItem != null)
			{
				items.add(currentItem);
				currentItem = null;
			}
			else if(this.inPlace)
			{
				if(this.latitude != null && this.longitude != null)
				{
					Location location = new Location("");
					location.setLongitude(this.longitude);
					location.setLatitude(this.latitude);
					this.place.setLocation(location);
				}
				inPlace = false;
			}
		}
		// Values are handled only when startElement opened a buffer for this tag.
		if(textBuffer != null)
		{
			try
			{
				// Inside a Place the buffer is cleared after every closing tag, matched or not, so
				// text never carries over to the next element.
				if(inPlace)
				{
					if("name".equals(localName))
					{
						if(place != null)
						{
							place.setName(textBuffer.toString());
						}
					}
					// For example "<latitude>57.7</latitude>" stores 57.7 here; it becomes part of
					// the place only when the Place object closes.
					if("latitude".equals(localName))
					{
						this.latitude = Double.parseDouble(textBuffer.toString());
					}
					else if("longitude".equals(localName))
					{
						this.longitude = Double.parseDouble(textBuffer.toString());
					}
					else if("county".equals(localName) && textBuffer.length() > 0)
					{
						// Empty county, municipality or timezone text is skipped, so any earlier
						// value for that field is kept.
						if(this.place != null)
						{
							this.place.setCounty(textBuffer.toString());
						}
					}
					else if("municipality".equals(localName) && textBuffer.length() > 0)
					{
						if(this.place != null)
						{
							this.place.setMunicipality(textBuffer.toString());
						}
					}
					else if("timezone".equals(localName) && textBuffer.length() > 0)
					{
						if(this.place != null)
						{
							this.place.setTimeZoneId(textBuffer.toString());
						}
					}
					textBuffer = null;
				}
				else if(currentItem != null)
				{
					// Inside an item the buffer is cleared only when a tag matches; tags are
					// compared with equals, so "temperatureFeels" and "temperature" never match
					// each other.
					if("periodStartTime".equals(localName))
					{
						currentItem.setPeriodStartTime(BriririxConnect.instance().getNormalServerDateFormat().parse(textBuffer.toString()));
						textBuffer = null;
					}
					else if("timeStamp".equals(localName))
					{
						// timeStamp and periodStartTime fill the same start time, so whichever of
						// them closes last wins.
						currentItem.setPeriodStartTime(BriririxConnect.instance().getNormalServerDateFormat().parse(textBuffer.toString()));
						textBuffer = null;
					}
					else if("precipitationSum".equals(localName))
					{
						currentItem.setPrecipitationSum(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("symbolCode".equals(localName))
					{
						currentItem.setSymbolCode(textBuffer.toString());
						textBuffer = null;
					}
					else if("relativeHumidity".equals(localName))
					{
						currentItem.setRelativeHumidity(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("windDirection".equals(localName))
					{
						currentItem.setWindDirection(textBuffer.toString());
						textBuffer = null;
					}
					else if("temperatureFeels".equals(localName))
					{
						currentItem.setTemperatureFeels(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("temperature".equals(localName))
					{
						currentItem.setTemperature(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("atmosphericPressure".equals(localName))
					{
						currentItem.setAtmosphericPressure(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("cloudiness".equals(localName))
					{
						currentItem.setCloudiness(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("windSpeed".equals(localName))
					{
						currentItem.setWindSpeed(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("thunderProbability".equals(localName))
					{
						currentItem.setThunderProbability(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("maxWindSpeed".equals(localName))
					{
						currentItem.setMaxWindSpeed(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("maxWindDirection".equals(localName))
					{
						currentItem.setMaxWindDirection(textBuffer.toString());
						textBuffer = null;
					}
					else if("maxTemp".equals(localName))
					{
						currentItem.setMaxTemperature(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
					else if("minTemp".equals(localName))
					{
						currentItem.setMinTemperature(Double.parseDouble(textBuffer.toString()));
						textBuffer = null;
					}
				}
			}
			catch(Exception e)
			{
				// A malformed number or date drops only that one field; the failure is logged and
				// parsing continues with the next element instead of aborting the document.
				HLog.w(getClass().getName(), "Exception when parsing weather:  " + e.toString());
				textBuffer = null;
			}
		}
	}

	public WeatherPlace getPlace()
	{
		return this.place;
	}

	/**
	 * Returns the collected items in document order and wraps any IO, SAX or parser configuration
	 * error in SearchDataParserException.
	 */
	public List<WeatherItem> parse(InputStream inputStream) throws SearchDataParserException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
	      	// Namespace awareness makes the reader fill localName with the bare tag name, which
	      	// every comparison in this handler relies on.
	      	factory.setNamespaceAware(true);
	      
	      	// Configure the parser
	      	SAXParser saxParser = factory.newSAXParser();
	      	XMLReader xmlReader = saxParser.getXMLReader();
	      
	      	// Specify the event handler
	      	xmlReader.setContentHandler(this);
	      
	      	// Parse
	      	InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
	      	// Because the InputSource is given a character reader, the bytes are decoded as UTF-8
	      	// by the InputStreamReader rather than by any encoding declared in the XML.
	      	InputSource inputsource = new InputSource(reader);
	      	inputsource.setEncoding("UTF-8");

	      	// State is reset before each parse so one instance can be reused; items is a fresh
	      	// list, so a list returned by an earlier call is left unchanged.
	      	this.items = new ArrayList<>();
			this.currentItem = null;
			this.textBuffer = null;
			this.inPlace = false;
			this.place = null;
			this.latitude = null;
			this.longitude = null;
	      	xmlReader.parse(inputsource);
	      
	      	return this.items;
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
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
	{
		// Each object starts a fresh item and its type attribute picks one of four item types; any
		// other type discards the item, and "Place" also starts place collection.
		if("object".equals(localName))
		{
			this.currentItem = new WeatherItem();
			String type = atts.getValue("type");
			if(type.equals("OneHourForecast"))
			{
				this.currentItem.setType(WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_ONE_HOUR);
			}
			else if(type.equals("ThreeHourForecast"))
			{
				this.currentItem.setType(WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_THREE_HOUR);
			}
			else if(type.equals("DailyForecast"))
			{
				this.currentItem.setType(WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_DAILY);
			}
			else if(type.equals("Observation"))
			{
				this.currentItem.setType(WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_OBSERVATION);
			}
			else
			{
				this.currentItem = null;
				if(type.equals("Place"))
				{
					// A later Place object in the same document replaces the earlier place.
					this.place = new WeatherPlace();
					this.inPlace = true;
				}
			}
		}
		else if("periodStartTime".equals(localName) ||
				"timeStamp".equals(localName) ||
				"precipitationSum".equals(localName) ||
				"symbolCode".equals(localName) ||
				"relativeHumidity".equals(localName) ||
				"windDirection".equals(localName) ||
				"temperatureFeels".equals(localName) ||
				"temperature".equals(localName) ||
				"atmosphericPressure".equals(localName) ||
				"cloudiness".equals(localName) ||
				"windSpeed".equals(localName) ||
				"thunderProbability".equals(localName) ||
				"maxWindSpeed".equals(localName) ||
				"maxWindDirection".equals(localName) ||
				"maxTemp".equals(localName) ||
				"minTemp".equals(localName) ||
				(inPlace && "name".equals(localName)) ||
				(inPlace && "timezone".equals(localName)) ||
				(inPlace && "latitude".equals(localName)) ||
				(inPlace && "longitude".equals(localName)) ||
				(inPlace && "county".equals(localName)) ||
				(inPlace && "municipality".equals(localName)))
		{
			// A new buffer discards any text left from an earlier element; place-only tags such as
			// name open a buffer only while inPlace, so a name inside a forecast object is
			// ignored.
			this.textBuffer = new StringBuilder();
		}
	}
}
