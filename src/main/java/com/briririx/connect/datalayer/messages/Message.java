/*
 * Models a chat message addressed to groups and/or users, turns it into XML, and saves it to the
 * server's "messages" endpoint through the nested request handler, which POSTs a new message and
 * PUTs one that is already persistent. The add methods and every setter except setImageObjectId
 * mark the entity dirty, and createSaveRequest reads that flag to decide whether a save is needed.
 * An optional image is fetched lazily into a ChatImage by loadImage or loadImageData, whose
 * callbacks report through the caller's delegate; a failed loadImage is retried once.
 * MessageParser turns the server's XML back into Message objects, both for the save response and
 * for entityFromXML.
 */
package com.briririx.connect.datalayer.messages;

import android.content.Context;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.SaveEntityNetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;

public class Message extends Entity
{
	private static final long serialVersionUID = 1L;

	/**
	 * Recipient lists are written as one group or user element per entry by toXml; setGroupIds and
	 * setUserIds replace the list reference rather than copying the entries.
	 */
	private ArrayList<String> mGroupIds = new ArrayList<String>();
	private ArrayList<String> mUserIds = new ArrayList<String>();
	private String mMessageText;
	private String mMessagePUSHText;
	private String mPayload;
	private String mMessageType;
	private String mImageObjectId;
	
	private ChatImage mChatImage = null;
	/**
	 * Marks that the current loadImage chain has already used its one retry; it is reset on
	 * success and after the second failure, so each new loadImage gets one retry, and being
	 * transient it starts false again after deserialization.
	 */
	private transient boolean mImageLoadRetried = false;
	
	/**
	 * Sends one Message to the server and keeps the ETag from a response that
	 * handleResponseStatusCode does not reject, so getNewETag can hand it to the save machinery.
	 */
	public static class SaveMessageRequestHandler extends SaveEntityNetworkRequestHandler
	{
		private final Message mMessage;
		/**
		 * Stays null unless a response passed the status check; for a POST it is read only when
		 * the body parsed to at least one message.
		 */
		private String mETag;
		
		public SaveMessageRequestHandler(Message Message, NetworkRequestHandlerDelegate delegate)
		{
			super(Message, delegate);
			mMessage = Message;
			
		}
		
		@Override
		public void doWork()
		{
			final boolean entityIsPersistent = mMessage.isPersistent();
			
			// A persistent entity already has a server id, so the request becomes a PUT to
			// "messages/<id>"; otherwise it is a POST to "messages".
			boolean isUpdate = entityIsPersistent;
			
			String urlString = UrlBuilder.buildUrl(new StringBuilder(), "messages");
			StringBuffer strBuf = new StringBuffer(urlString);
			
			String action = "POST";
			if (isUpdate)
			{
				strBuf.append("/");
				strBuf.append(mMessage.getEntityId());
				action = "PUT";
			}
			urlString = strBuf.toString();
			
			HttpURLConnection urlConnection = null;
			InputStream inputstream = null;
			
			try
			{
				urlConnection = getConnection(urlString, true);
				
				urlConnection.setRequestMethod(action);
				
				// prepareURLRequest returns a MessageFormat pattern, and the message XML is
				// substituted at its {0} placeholder to form the request body.
				String postString = prepareURLRequest(urlConnection);
				
				String xml = mMessage.toXml();
				
				String body = MessageFormat.format(postString, new Object[]
				{ xml });
				
				// The body is encoded as UTF-8 bytes, and the stream is closed in the finally
				// block below, where a failure to close is ignored.
				byte bodyBytes[] = body.getBytes(StandardCharsets.UTF_8);

				{
					OutputStream os = null;
					try
					{
						os = urlConnection.getOutputStream();
						os.write(bodyBytes);
					}
					finally
					{
						if (os != null)
						{
							try
							{
								os.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
				
				// Reading the response code here, after the body is written, completes the
				// request.
				mResultStatus = urlConnection.getResponseCode();
				
				if (!handleResponseStatusCode(mResultStatus))
				{
					inputstream = getInputStream(urlConnection);
					
					MessageParser parser = null;
					
					Message parsedMessage = null;
					// Only a POST response body is parsed, so a new message can pick up its
					// server-assigned data; for a PUT, parsedMessage stays null when it reaches
					// entitySavedWithServerEntity.
					if (action.equals("POST"))
					{
						parser = new MessageParser();
						List<Entity> list = parser.parse(inputstream);
						if (list != null && list.size() > 0)
						{
							parsedMessage = (Message) list.get(0);
							
							mETag = urlConnection.getHeaderField("ETag");
						}
					}
					else
					{
						mETag = urlConnection.getHeaderField("ETag");
					}
					
					entitySavedWithServerEntity(parsedMessage);
				}
				else
				{
					// A rejected status ends the save through handleError without reading the
					// response body.
					handleError(null, mResultStatus);
				}
				
			}
			catch (IOException e)
			{
				// Read error stream
				handleError(urlConnection.getErrorStream() , mResultStatus);
			}
			catch (SearchDataParserException e)
			{
				// A body that cannot be parsed is reported with whatever status code the request
				// returned.
				handleError(null, mResultStatus);
			}
			finally
			{
				if (inputstream != null)
				{
					try
					{
						inputstream.close();
					}
					catch (IOException e)
					{
					}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			
		}
		
		@Override
		public String getNewETag()
		{
			return mETag;
		}
		
		@Override
		public String getDescription()
		{
			return "SaveMessageRequestHandler";
		}
		
	};
	
	/**
	 * Appends without checking for duplicates, so adding the same id twice writes two group
	 * elements.
	 */
	public void addGroupId(String groupId)
	{
		mGroupIds.add(groupId);
		mEntityDirtyFlag = true;
	}
	
	public void addUserId(String userId)
	{
		mUserIds.add(userId);
		mEntityDirtyFlag = true;
	}
	
	
	/**
	 * Sources that are not a Message are ignored, and the id lists end up as the same objects as
	 * the source's lists, so later edits to either affect both.
	 */
	@Override
	public void copyDataFromEntity(Entity srcEntity)
	{
		if (srcEntity instanceof Message)
		{
			super.copyDataFromEntity(srcEntity);
			
			Message srcMessage = (Message) srcEntity;

			mGroupIds.clear();
			setGroupIds(srcMessage.getGroupIds());
			
			mUserIds.clear();
			setUserIds(srcMessage.getUserIds());

			setMessageText(srcMessage.getMessageText());

			setMessagePUSHText(srcMessage.getMessagePUSHText());

			setPayload(srcMessage.getPayload());

			setMessageType(srcMessage.getMessageType());
		}
	}
	
	@Override
	public SaveEntityNetworkRequestHandler createSaveRequest()
	{
		// A message with no id always gets a handler, because it has never been saved; a clean
		// message with an id returns null, meaning there is nothing to send.
		if (!mEntityDirtyFlag && getEntityId() != null)
		{
			return null;
		}
		else
		{
			return new SaveMessageRequestHandler(this, null);
		}
	}
	
	@Override
	public Entity entityFromXML(InputStream xmlStream) throws SearchDataParserException
	{
		MessageParser messageParser = new MessageParser();
		List<Entity> messages = messageParser.parse(xmlStream);
		// Returns the first parsed message and ignores any others; an empty document gives null.
		if (messages.size() > 0)
		{
			return messages.get(0);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public List<String> getEntityDataKeyPaths()
	{
		ArrayList<String> keyPathList = new ArrayList<String>();
		keyPathList.add("groupIds");
		keyPathList.add("userIds");
		keyPathList.add("message");
		keyPathList.add("payload");
		return keyPathList;
	}
	
	@Override
	public String getEntityType()
	{
		return "messages";
	}
	
	@Override
	public String toXml()
	{
		// With an id 42 and one group "g1" this builds <message
		// id="42"><group>g1</group>...</message>; with no id the opening tag is just "<message >".
		StringBuffer buf = new StringBuffer("<message ");
		
		if (getEntityId() != null)
		{
			buf.append("id=\"");
			buf.append(getEntityId());
			buf.append("\"");
		}
		buf.append(">");
		
		for (String groupId : mGroupIds)
		{
			buf.append("<group>");
			buf.append(groupId);
			buf.append("</group>");
		}
		
		for (String userId : mUserIds)
		{
			buf.append("<user>");
			buf.append(userId);
			buf.append("</user>");
		}
		
		// A "]]>" inside the text is split across two CDATA sections so it cannot end the section early
		if (mMessageText != null)
		{
			buf.append("<messagetext><![CDATA[");
			// For example "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML reader joins back to
			// "a]]>b".
			buf.append(mMessageText.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]></messagetext>");
		}
		
		if (mMessagePUSHText != null)
		{
			buf.append("<pushtext><![CDATA[");
			buf.append(mMessagePUSHText.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]></pushtext>");
		}
		
		if (mPayload != null)
		{
			buf.append("<payload><![CDATA[");
			buf.append(mPayload.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]></payload>");
		}
		
		if (mMessageType != null)
		{
			buf.append("<messagetype><![CDATA[");
			buf.append(mMessageType.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]></messagetype>");
		}

		if (mImageObjectId != null)
		{
			buf.append("<imageobjectid><![CDATA[");
			buf.append(mImageObjectId.replace("]]>", "]]]]><![CDATA[>"));
			buf.append("]]></imageobjectid>");
		}

		buf.append("</message>");
		
		return buf.toString();
	}
	
	public ArrayList<String> getGroupIds()
	{
		return mGroupIds;
	}
	
	public void setGroupIds(ArrayList<String> groupIds)
	{
		this.mGroupIds = groupIds;
		mEntityDirtyFlag = true;
	}
	
	public ArrayList<String> getUserIds()
	{
		return mUserIds;
	}
	
	public void setUserIds(ArrayList<String> userIds)
	{
		this.mUserIds = userIds;
		mEntityDirtyFlag = true;
	}

	public void setMessageText(String messageText)
	{
		this.mMessageText = messageText;
		mEntityDirtyFlag = true;
	}

	public void setMessagePUSHText(String pushText)
	{
		this.mMessagePUSHText = pushText;
		mEntityDirtyFlag = true;
	}
	
	public String getMessageText()
	{
		return mMessageText;
	}	

	public String getMessagePUSHText()
	{
		return mMessagePUSHText;
	}	
	
	public String getPayload()
	{
		return mPayload;
	}

	public void setPayload(String payload)
	{
		this.mPayload = payload;
		mEntityDirtyFlag = true;
	}

	public String getMessageType()
	{
		return mMessageType;
	}

	public void setMessageType(String messageType)
	{
		this.mMessageType = messageType;
		mEntityDirtyFlag = true;
	}

	public String getImageObjectId()
	{
		return mImageObjectId;
	}

	/**
	 * Leaves the dirty flag as it is, so changing only the image id on a saved, clean message does
	 * not make createSaveRequest return a handler.
	 */
	public void setImageObjectId(String imageObjectId)
	{
		this.mImageObjectId = imageObjectId;
	}

	/**
	 * Each call replaces mChatImage with a new ChatImage and loads it by id; success goes to
	 * handleLoadedImage and failure to retryLoadImage, and nothing happens at all when there is no
	 * image id.
	 */
	public void loadImage(final Context context, final NetworkRequestHandlerDelegate delegate)
	{
		if (mImageObjectId != null)
		{
			mChatImage = new ChatImage();
			EnumSet<HCEntityOptions> options = EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY);
			mChatImage.loadById(context, mImageObjectId,options, (entity, wasStartedFromAnonymousCall) ->
			  {
					handleLoadedImage(delegate, entity, wasStartedFromAnonymousCall);
			  }, (imageId, error) -> retryLoadImage(context, delegate, imageId, error));
		}
	}

	private void handleLoadedImage(final NetworkRequestHandlerDelegate delegate, HCEntity entity, boolean wasStartedFromAnonymousCall)
	{
		// A success ends the retry chain, so the next loadImage starts with a fresh retry.
		mImageLoadRetried = false;
		if ( entity != null) {
			mChatImage.copyDataFrom(entity);
		}
		// The delegate is told of completion with no error whether or not an entity was returned.
		delegate.doOnExecutionFinished(null, null);
	}

	/**
	 * Reuses an existing ChatImage and asks it directly for its data; otherwise it first loads the
	 * ChatImage by id and then continues in handleLoadedImageData, or in reloadImageData on
	 * failure.
	 */
	public void loadImageData(Context context, NetworkRequestHandlerDelegate delegate)
	{
		if (mImageObjectId != null)
		{
			if (mChatImage == null)
			{
				mChatImage = new ChatImage();
				EnumSet<HCEntityOptions> options = EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY);
				mChatImage.loadById(context, mImageObjectId, options, (entity, wasStartedFromAnonymousCall) ->
					{
						handleLoadedImageData(context, delegate, entity, wasStartedFromAnonymousCall);
					}, ( imageId,  error) -> reloadImageData(context, delegate, imageId, error));
			}
			else
			{
				mChatImage.loadImageData(context, delegate);
			}
		}
	}

	/**
	 * The failed load's id and error are not used; it asks the ChatImage for its data once anyway,
	 * with no retry counter.
	 */
	private void reloadImageData(Context context, final NetworkRequestHandlerDelegate delegate, String id, com.briririx.connect.errorhandling.Error error) {
	  // Retry
		mChatImage.loadImageData(context, delegate);
	}

	/**
	 * The first failure calls loadImage again, which starts over with a fresh ChatImage. A second
	 * failure in a row passes its error to the delegate.
	 */
	private void retryLoadImage(Context context, final NetworkRequestHandlerDelegate delegate, String id, com.briririx.connect.errorhandling.Error error) {
		if (!mImageLoadRetried)
		{
			mImageLoadRetried = true;
			// Retry
			loadImage(context, delegate);
		}
		else
		{
			mImageLoadRetried = false;
			delegate.doOnExecutionFinished(null, error);
		}
	}
	
	private void handleLoadedImageData(Context context, final NetworkRequestHandlerDelegate delegate, HCEntity entity, boolean wasStartedFromAnonymousCall)
	{
		// It goes on only when mChatImage already reports an image; otherwise nothing further runs
		// here and the delegate gets no call from this path.
		if ( mChatImage != null && mChatImage.getImage() != null) {
			if ( entity != null)
			{
				mChatImage.copyDataFrom(entity);
			}

	    mChatImage.loadImageData(context, delegate);
		}
		
	}

	/**
	 * Returns null until loadImage or loadImageData has created the ChatImage.
	 */
	public HCFile getImage()
	{
		if ( mChatImage != null ) {
			return mChatImage.getImage();
		}
		return null;
	}

	public File getImageFile()
	{
		if ( mChatImage != null ) {
			return mChatImage.getImageFile();
		}
		return null;
	}

	/**
	 * The new message has no id, so save sends it as a POST to the single target group.
	 */
	public static void sendMessageToGroup(String targetGroupObjectId,String messageText,String messagePUSHText, String payload, String messageType, String imageObjectId)
	{
		Message message = new Message();
		message.addGroupId(targetGroupObjectId);
		message.setMessageText(messageText);
		message.setMessagePUSHText(messagePUSHText);
		message.setPayload(payload);
		message.setMessageType(messageType);
		message.setImageObjectId(imageObjectId);
		
		message.save();
	}

	public static void sendMessageToUser(String targetUserObjectId,String messageText,String messagePUSHText, String payload, String messageType, String imageObjectId)
	{
		Message message = new Message();
		message.addUserId(targetUserObjectId);
		message.setMessageText(messageText);
		message.setMessagePUSHText(messagePUSHText);
		message.setPayload(payload);
		message.setMessageType(messageType);
		message.setImageObjectId(imageObjectId);
		
		message.save();

		
		// Log event
		EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.Message, CrudAction.Create));
	}

}
