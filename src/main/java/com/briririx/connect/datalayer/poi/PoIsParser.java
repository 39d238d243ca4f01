/*
 * SAX content handler that reads poi elements into PoI entities. parse resets its state and sets
 * up a namespace-aware parser, turning off external entities where the parser supports it. It then
 * feeds that parser the stream decoded as UTF-8. startElement opens a PoI for each poi element and
 * an empty text buffer for each field element. endElement stores that text into the current PoI
 * and, at the closing poi tag, appends the PoI to entities and clears its dirty flags. entities
 * and currentPoI are fields of this instance, and each parse call replaces them.
 */
package com.briririx.connect.datalayer.poi;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityParser;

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

public class PoIsParser extends EntityParser
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A new list is created in parse and returned as its result.
	 */
	public transient ArrayList<Entity> entities;
	public transient PoI currentPoI;
	
	@Override
	public void endElement(String pUri, String pLocalName, String pName) throws SAXException
	{
		// The values were stored through setters that mark the point dirty, so clearing the flags
		// here makes a freshly parsed point count as unchanged.
		if ("poi".equalsIgnoreCase(pLocalName))
		{
			entities.add(currentPoI);
			currentPoI.clearDirtyFlags();
			currentPoI = null;
		}
		else if ("poiname".equalsIgnoreCase(pLocalName))
		{
			// A field element outside any poi is read and then discarded.
			if (currentPoI != null)
				currentPoI.setName(mCurrentString.toString());
			mCurrentString = null;
		}
		else if ("longitude".equalsIgnoreCase(pLocalName))
		{
			if (currentPoI != null)
				currentPoI.setLongitude(Double.parseDouble(mCurrentString.toString()));
			mCurrentString = null;
		}
		else if ("latitude".equalsIgnoreCase(pLocalName))
		{
			if (currentPoI != null)
				currentPoI.setLatitude(Double.parseDouble(mCurrentString.toString()));
			mCurrentString = null;
		}
		else if ("tag".equalsIgnoreCase(pLocalName))
		{
			if (currentPoI != null)
				currentPoI.addTag(mCurrentString.toString());
			mCurrentString = null;
		}
		else if ("group".equalsIgnoreCase(pLocalName))
		{
			if (currentPoI != null)
				currentPoI.addGroupId(mCurrentString.toString());
			mCurrentString = null;
		}
		
		super.endElement(pUri, pLocalName, pName);
	}
	
	@Override
	public Entity getCurrentEntity()
	{
		return currentPoI;
	}
	
	@Override
	public List<Entity> parse(InputStream pStream) throws SearchDataParserException
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is what fills pLocalName, the name every handler branch
			// compares.
			spf.setNamespaceAware(true);
			// Refuse external entities where the parser supports it
			try
			{
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException | ParserConfigurationException ignored) { }
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(this);
			
			// Decoding through a Reader fixes the charset to UTF-8, whatever the XML declaration
			// says.
			InputStreamReader reader = new InputStreamReader(pStream, StandardCharsets.UTF_8);
			InputSource source = new InputSource(reader);
			source.setEncoding("UTF-8");
			
			// Clears any state from an earlier run, so one parser instance can parse again.
			reset();
			
			entities = new ArrayList<>();
			mCurrentString = null;
			currentPoI = null;
			
			xr.parse(source);
			
			return entities;
		}
		catch (IOException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (org.xml.sax.SAXException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
		catch (ParserConfigurationException e)
		{
			throw new SearchDataParserException("Error when parsing XML", e);
		}
	}
	
	/**
	 * Left empty; parse resets all per-run state before parsing starts.
	 */
	@Override
	public void startDocument() throws SAXException
	{}
	
	@Override
	public void startElement(String pUri, String pLocalName, String pName, Attributes pAtts) throws SAXException
	{
		if ("poi".equalsIgnoreCase(pLocalName))
		{
			currentPoI = new PoI();
			// A poi without an id attribute gives a PoI with a null id, and toXml then writes it
			// without an id.
			currentPoI.setEntityId(pAtts.getValue("id"));
		}
		else if ("poiname".equalsIgnoreCase(pLocalName))
		{
			// Each field element starts an empty buffer, which endElement reads when that element
			// closes.
			mCurrentString = new StringBuffer();
		}
		else if ("longitude".equalsIgnoreCase(pLocalName))
		{
			mCurrentString = new StringBuffer();
		}
		else if ("latitude".equalsIgnoreCase(pLocalName))
		{
			mCurrentString = new StringBuffer();
		}
		else if ("tag".equalsIgnoreCase(pLocalName))
		{
			mCurrentString = new StringBuffer();
		}
		else if ("group".equalsIgnoreCase(pLocalName))
		{
			mCurrentString = new StringBuffer();
		}
		super.startElement(pUri, pLocalName, pName, pAtts);
	}
}
