/*
 * Models a point of interest with a name, coordinates and duplicate-free lists of tag and group
 * ids, and tracks unsaved changes through the inherited mEntityDirtyFlag, which the mutators set.
 * toXml writes the point as a poi element, and PoIsParser turns such XML back into entities for
 * entityFromXML and getEntityFromXml. createSaveRequest hands a dirty point to the nested
 * SavePoIRequestHandler. Its doWork sends the XML to the pois endpoint, POSTing new points and
 * PUTting persistent ones, then records the server's ETag and, after a POST, the id the server
 * assigned.
 */
package com.briririx.connect.datalayer.poi;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.SaveEntityNetworkRequestHandler;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSData;

public class PoI extends Entity
{
	private static final long serialVersionUID = 1L;
	
	private double mLatitude;
	private double mLongitude;
	private String mName;
	/**
	 * Kept free of duplicates by addTag, and toXml writes the tags in insertion order.
	 */
	private final ArrayList<String> mTags = new ArrayList<>();
	private final ArrayList<String> mGroupIds = new ArrayList<>();
	
	/**
	 * Adds the id only if it is absent, so a repeated add neither duplicates it nor marks the
	 * point dirty.
	 */
	public void addGroupId(String pGroupdId)
	{
		if (!mGroupIds.contains(pGroupdId))
		{
			mGroupIds.add(pGroupdId);
			mEntityDirtyFlag = true;
		}
	}
	
	public void addTag(String pTagId)
	{
		if (!mTags.contains(pTagId))
		{
			mTags.add(pTagId);
			mEntityDirtyFlag = true;
		}
	}
	
	/**
	 * Does nothing for an entity that is not a PoI.
	 */
	@Override
	public void copyDataFromEntity(Entity pEntity)
	{
		if (pEntity instanceof PoI)
		{
			super.copyDataFromEntity(pEntity);
			
			PoI poi = (PoI)pEntity;
			mName = poi.getName();
			mLongitude = poi.getLongitude();
			mLatitude = poi.getLatitude();
			// The lists are cleared and then refilled through addTag and addGroupId. Duplicates in
			// the source therefore collapse, and a non-empty source list leaves this point marked
			// dirty.
			mTags.clear();
			for (String s : poi.getTags())
				addTag(s);
			mGroupIds.clear();
			for (String s : poi.getGroupIds())
				addGroupId(s);
		}
	}
	
	/**
	 * Returns null when the dirty flag is unset, so the caller gets no request to run; the handler
	 * is built without a delegate.
	 */
	@Override
	public SaveEntityNetworkRequestHandler createSaveRequest()
	{
		if (mEntityDirtyFlag)
			return new SavePoIRequestHandler(this, null);
		else
			return null;
	}
	
	/**
	 * Only the first poi in the stream is returned, and null when the stream holds none.
	 */
	@Override
	public Entity entityFromXML(InputStream pStream) throws SearchDataParserException
	{
		PoIsParser parser = new PoIsParser();
		List<Entity> entities = parser.parse(pStream);
		if (entities.size() > 0)
			return entities.get(0);
		else
			return null;
	}
	
	@Override
	public List<String> getEntityDataKeyPaths()
	{
		return new ArrayList<String>();
	}
	
	/**
	 * Same as entityFromXML but reads the NSData bytes; a parse failure is printed and yields null
	 * instead of throwing.
	 */
	public Entity getEntityFromXml(NSData pData)
	{
		PoIsParser parser = new PoIsParser();
		try
		{
			List<Entity> entities = parser.parse(new ByteArrayInputStream(pData.bytes()));
			if (entities.size() > 0)
				return entities.get(0);
		}
		catch (SearchDataParserException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String getEntityType()
	{
		return "pois";
	}
	
	public ArrayList<String> getGroupIds()
	{
		return mGroupIds;
	}
	
	public double getLatitude()
	{
		return mLatitude;
	}
	
	public double getLongitude()
	{
		return mLongitude;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public ArrayList<String> getTags()
	{
		return mTags;
	}
	
	/**
	 * Marks the point dirty even when the id was not in the list.
	 */
	public void removeGroupId(String pGroupId)
	{
		mGroupIds.remove(pGroupId);
		mEntityDirtyFlag = true;
	}
	
	public void removeTag(String pTagId)
	{
		mTags.remove(pTagId);
		mEntityDirtyFlag = true;
	}
	
	public void setLatitude(double pLatitude)
	{
		mLatitude = pLatitude;
		mEntityDirtyFlag = true;
	}
	
	public void setLongitude(double pLongitude)
	{
		mLongitude = pLongitude;
		mEntityDirtyFlag = true;
	}
	
	public void setName(String pName)
	{
		mName = pName;
		mEntityDirtyFlag = true;
	}
	
	/**
	 * For id 7, name Cafe, longitude 2.5 and latitude 48.1 this yields <poi
	 * id="7"><poiname><![CDATA[Cafe]]></poiname><longitude>2.5</longitude><latitude>48.1</latitude></poi>,
	 * followed by one tag and one group element per list entry. The id attribute is left out when
	 * the entity has no id.
	 */
	@Override
	public String toXml()
	{
		StringBuffer buf = new StringBuffer("<poi ");
		
		if (getEntityId() != null)
		{
			buf.append("id=\"");
			buf.append(getEntityId());
			buf.append("\"");
		}
		
		buf.append("><poiname><![CDATA[");
		buf.append(getName());
		buf.append("]]></poiname><longitude>");
		buf.append(getLongitude());
		buf.append("</longitude><latitude>");
		buf.append(getLatitude());
		buf.append("</latitude>");
		
		for (String tag : mTags)
		{
			buf.append("<tag><![CDATA[");
			buf.append(tag);
			buf.append("]]></tag>");
		}
		
		for (String group : mGroupIds)
		{
			buf.append("<group><![CDATA[");
			buf.append(group);
			buf.append("]]></group>");
		}
		
		buf.append("</poi>");
		
		return buf.toString();
	}
	
	/**
	 * Saves one PoI; mETag holds the ETag from the response and is exposed through getNewETag.
	 */
	public static class SavePoIRequestHandler extends SaveEntityNetworkRequestHandler
	{
		private String mETag;
		private final PoI mPoI;
		
		public SavePoIRequestHandler(PoI pPoI, NetworkRequestHandler.NetworkRequestHandlerDelegate pDelegate)
		{
			super(pPoI, pDelegate);
			
			mPoI = pPoI;
		}
		
		@Override
		public void doWork()
		{
			// Persistent points go to pois/<id> with PUT, new ones to pois with POST.
			StringBuffer buffer = new StringBuffer(UrlBuilder.buildUrl(new StringBuilder(), "pois"));
			HttpURLConnection conn = null;
			String method;
			
			if (mPoI.isPersistent())
			{
				buffer.append("/");
				buffer.append(mPoI.getEntityId());
				method = "PUT";
			}
			else
			{
				method = "POST";
			}
			
			InputStream input = null;
			try
			{
				conn = getConnection(buffer.toString(), true);
				
				conn.setRequestMethod(method);
				
				String bodyPostString = prepareURLRequest(conn);
				
				// prepareURLRequest supplies a MessageFormat pattern whose {0} receives the
				// point's XML. The length is counted in UTF-8 bytes, as fixed-length streaming
				// needs, and it is set before the output stream is opened.
				byte[] bytes = MessageFormat.format(bodyPostString,
						new Object[] { mPoI.toXml() }).getBytes(StandardCharsets.UTF_8);
				conn.setFixedLengthStreamingMode(bytes.length);
				
				// Unless overwrites are allowed, the update is made conditional on the stored
				// ETag, sent in quotes as an HTTP entity tag.
				if (method.equals("PUT") && !mPoI.isAllowsOverwrite())
					conn.setRequestProperty("If-Match", "\"" +  mPoI.getETag() + "\"");
				
				OutputStream out = null;
				try
				{
					out = conn.getOutputStream();
					out.write(bytes);
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException ignored) { }
					}
				}
				
				input = getInputStream(conn);
				
				PoI serverEntity = null;
				// Only a POST response is parsed, to learn the new id; after a PUT serverEntity
				// stays null.
				if (method.equals("POST"))
				{
					PoIsParser parser = new PoIsParser();
					
					List<Entity> entities = parser.parse(input);
					
					if ((entities != null) && (entities.size() > 0))
					{
						serverEntity = (PoI)entities.get(0);
						
						mETag = conn.getHeaderField("ETag");
					}
					
					// The unknown error is set only when no id exists from either the response or earlier.
					// entitySavedWithServerEntity is still called afterwards.
					if (serverEntity != null)
						mPoI.setEntityId(serverEntity.getEntityId());
					else if (mPoI.getEntityId() == null)
						mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
				}
				else
				{
					mETag = conn.getHeaderField("ETag");
				}
				// Runs for both methods; it receives null after a PUT or when the POST response
				// held no poi.
				entitySavedWithServerEntity(serverEntity);
			}
			catch (IOException e)
			{
				// Transport or HTTP failures pass the server's error body, when a connection
				// exists, to handleError.
				handleError(conn != null ? conn.getErrorStream() : null, mResultStatus);
			}
			catch (SearchDataParserException e)
			{
				handleError(null, mResultStatus);
			}
			finally
			{
				// The response stream is closed and the connection dropped on every path,
				// including failures.
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (IOException ignored) { }
				}
				if (conn != null)
					conn.disconnect();
			}
		}
		
		@Override
		public String getDescription()
		{
			return "SavePoIRequestHandler";
		}
		
		@Override
		public String getNewETag()
		{
			return mETag;
		}
		
		public PoI getPoI()
		{
			return mPoI;
		}
	}
}
