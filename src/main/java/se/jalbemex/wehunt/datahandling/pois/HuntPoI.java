/*
 * Represents a hunt point of interest whose animal fields are stored as string properties, with
 * the boolean flags kept as "1" or "0". Its image is fetched lazily: loadAnimalImageIfNeeded
 * queues a LoadImageDataRequestHandler with this object as its delegate, and doOnExecutionFinished
 * stores the bytes and notifies each waiting AnimalImageLoadedDelegate. Saving goes the other way.
 * setNewImage marks a locally chosen JPEG, then saveWithImageAndOptions runs
 * ImageUploadRequestHandler, which asks for an upload link, posts the bytes as multipart form data
 * and parses the returned object identifier. That identifier is stored as the image property
 * before the entity save, and the new-image flag is cleared when the save completes.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.graphics.Bitmap;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.datalayer.forms.fielddatatypes.ImageDataType;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.connect.utils.SerializedNSData;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.wotonomy.foundation.NSData;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import se.jalbemex.wehunt.datahandling.HuntDataManager;

// HuntPointOfInterest
public class HuntPoI extends PoI implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

	private static final long serialVersionUID = 1L;

	// Property keys
	public static final String ANIMAL_NOTE_PROPERTY           = "animalNote";
	public static final String ANIMAL_HEADING_PROPERTY        = "animalHeading";
	public static final String ANIMAL_ANIMAL_ID_PROPERTY      = "animalAnimalId";
	public static final String ANIMAL_FORM_ID_PROPERTY        = "animalFormId";
	public static final String ANIMAL_IMAGE_PROPERTY          = "animalImage";
	public static final String ANIMAL_IS_AFTER_SEARCH_PROPERTY = "animalIsAfterSearch";
	public static final String ANIMAL_IS_OBSERVATION_PROPERTY  = "animalIsObservation";
	public static final String ANIMAL_IS_TRACKS_PROPERTY       = "animalIsTracks";
	public static final String ANIMAL_IS_POO_PROPERTY          = "animalIsPoo";

	/**
	 * True while an image request is in flight: loadAnimalImageIfNeeded uses it to avoid
	 * scheduling a second request, and doOnExecutionFinished clears it. Being transient, it is
	 * false again after deserialization.
	 */
	public transient boolean imageLoading = false;


	/**
	 * Receives the outcome of loadAnimalImageIfNeeded: either the decoded bitmap or the error from
	 * the image request.
	 */
	public static interface AnimalImageLoadedDelegate {
		public void animalImageLoaded(Bitmap bitmap);
		public void animalImageLoadFailed(com.briririx.connect.errorhandling.Error error);
	}
	/**
	 * Callers waiting for the in-flight image request. Duplicates are not added, and the list is
	 * emptied before notifying, so each waiter is called once per request. It is created lazily
	 * and is transient, so it may be null.
	 */
	public transient ArrayList<AnimalImageLoadedDelegate> imageLoadedDelegates;

	/**
	 * The type is stored through setPoIType; HuntPoIType.createPoI passes itself here.
	 */
	public HuntPoI(HuntPoIType type) {
		super();
		setPoIType(type);
	}

	public String getAnimalFormId() {
		return getPropertyAsString(ANIMAL_FORM_ID_PROPERTY);
	}

	public String getAnimalHeading() {
		return getPropertyAsString(ANIMAL_HEADING_PROPERTY);
	}

	public String getAnimalId() {
		return getPropertyAsString(ANIMAL_ANIMAL_ID_PROPERTY);
	}

	public String getAnimalImage() {
		return getPropertyAsString(ANIMAL_IMAGE_PROPERTY);
	}

	public String getAnimalNote() {
		return getPropertyAsString(ANIMAL_NOTE_PROPERTY);
	}

	/**
	 * Exposes the animal note as the generic note of this point of interest.
	 */
	@Override
	public String getNote() {
		return getAnimalNote();
	}

	/**
	 * True only when the stored flag is exactly "1", as written by setIsAfterSearch; a missing
	 * property or "0" gives false. The three checks below follow the same rule.
	 */
	public boolean isAfterSearch() {
		String result = getPropertyAsString(ANIMAL_IS_AFTER_SEARCH_PROPERTY);
		return (result != null && result.equals("1"));
	}

	public boolean isObservation() {
		String result = getPropertyAsString(ANIMAL_IS_OBSERVATION_PROPERTY);
		return (result != null && result.equals("1"));
	}

	public boolean isPoo() {
		String result = getPropertyAsString(ANIMAL_IS_POO_PROPERTY);
		return (result != null && result.equals("1"));
	}

	public boolean isTracks() {
		String result = getPropertyAsString(ANIMAL_IS_TRACKS_PROPERTY);
		return (result != null && result.equals("1"));
	}


	/*
	 * Image data
	 *
	 */
	public static class LoadImageDataRequestHandler
			extends NetworkRequestHandler {
		public final String formId;
		/**
		 * Raw bytes of the downloaded image, filled only when the response status needs no error
		 * handling.
		 */
		public NSData imageData;

		public LoadImageDataRequestHandler(String formId,
		                                   NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.formId = formId;
		}

		/**
		 * Sends a GET to forms/<formId>/image on the server URL and reads the body into imageData.
		 * On an error status or an IOException it passes the status and any error stream to
		 * handleError instead. In every case the finally block closes the stream and disconnects.
		 */
		@Override
		public void doWork() {
			StringBuilder urlBuilder = new StringBuilder();
			ServerUrlUtils.appendServerUrl(urlBuilder, "forms/");
			urlBuilder.append(formId);
			urlBuilder.append("/image");
			String urlString = urlBuilder.toString();

			InputStream inputStream = null;
			HttpURLConnection connection = null;
			try {
				connection = getConnection(urlString, false);
				connection.setRequestMethod("GET");
				prepareURLRequest(connection);
				// Not "application/json"
				connection.setRequestProperty(
						"Accept", "image/jpeg");

				// A false result from handleResponseStatusCode is the only branch that reads the
				// body; a true result goes to handleError.
				mResultStatus = connection.getResponseCode();
				if (!handleResponseStatusCode(mResultStatus)) {
					// Read the image data.
					inputStream = connection.getInputStream();
					this.imageData = new NSData(inputStream, 1024);

				} else {
					handleError(null, mResultStatus);
				}
			} catch (IOException e) {
				handleError(connection.getErrorStream(), mResultStatus);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {

					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public NSData getImageData() {
			return this.imageData;
		}

		@Override
		public String getDescription() {
			return "LoadImageDataRequestHandler";
		}
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler,
	                               Float... values) {
		// Not used.
	}

	/**
	 * Called when the image request ends, and it clears imageLoading first so that a later
	 * loadAnimalImageIfNeeded can start a new request. On error, each waiting delegate gets
	 * animalImageLoadFailed. On success, the bytes become image and are decoded once into a Bitmap
	 * through ImageDataType, and that same bitmap goes to every waiting delegate.
	 */
	@Override
	public void doOnExecutionFinished(
			NetworkRequestHandler networkRequestHandler,
			final com.briririx.connect.errorhandling.Error error) {
		// We're done loading image
		imageLoading = false;
		if (error != null){
			HLog.e("LoadImageDataRequestHandler->doOnExecutionFinished", "Error loading image");
			if(imageLoadedDelegates != null){
				// The delegates are copied and the shared list cleared before calling out. A
				// delegate that calls loadAnimalImageIfNeeded again then registers for a new
				// request instead of changing the list being iterated.
				ArrayList<AnimalImageLoadedDelegate> copyOfDelegates
						= new ArrayList<>(imageLoadedDelegates);
				imageLoadedDelegates.clear();
				for (AnimalImageLoadedDelegate delegate : copyOfDelegates) {
					delegate.animalImageLoadFailed(error);
				}
				return;
			}
		}
		LoadImageDataRequestHandler requestHandler =
				(LoadImageDataRequestHandler) networkRequestHandler;
		// Caching the bytes in image makes later loadAnimalImageIfNeeded calls answer at once,
		// without a request.
		this.image = new SerializedNSData(requestHandler.getImageData());

		if (imageLoadedDelegates != null && imageLoadedDelegates.size() > 0) {
			Bitmap bitmap = ((SerializedBitmap) ImageDataType.getType().convertData(null, image)).getBitmap();
			ArrayList<AnimalImageLoadedDelegate> copyOfDelegates
					= new ArrayList<>(this.imageLoadedDelegates);
			imageLoadedDelegates.clear();

			// Call all delegates
			for (AnimalImageLoadedDelegate delegate : copyOfDelegates) {
				delegate.animalImageLoaded(bitmap);
			}
		}
	}

	/*
	 * An animal can be created locally or have been retrieved from the server.
	 * If the animal is created locally and saved to the server,
	 * its image is also sent. If the animal is refreshed from the server,
	 * we need to get its image also, through this method.
	 *
	 * If a delegate is not passed, its only to request the image be loaded
	 *
	 */
	public synchronized void loadAnimalImageIfNeeded(AnimalImageLoadedDelegate delegate) {
		// A request path is taken when no image is cached or a request is already running, and in
		// both cases the delegate is queued; a null delegate only triggers loading. Example: calls
		// with delegates A and then B schedule one request. The first call sets imageLoading, the
		// second only adds B and returns, and both are notified from doOnExecutionFinished.
		if (imageLoading || image == null) {
			if (imageLoadedDelegates == null) {
				imageLoadedDelegates = new ArrayList<>();
			}

			if(delegate!=null && !imageLoadedDelegates.contains(delegate)) {
				imageLoadedDelegates.add(delegate);
			}
			if (imageLoading) {
				// There is already a network request running
				return;
			}

			// Send off a request to load image from server and provide
			// a callback at doOnExecutionFinished handler method
			imageLoading = true;
			// The URL is built from getAnimalFormId(), so the form id should be set before
			// loading.
			LoadImageDataRequestHandler requestHandler =
					new LoadImageDataRequestHandler(
							getAnimalFormId(),
							this);
			// Scheduled at high priority; the result arrives in this object's
			// doOnExecutionFinished.
			NetworkRequestQueue.instance().scheduleRequestHandler(
					requestHandler,
					NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);

		} else {
			// Image is immediately available
			if(delegate != null) {
				// Decodes the cached bytes on every call, because no Bitmap is kept.
				Bitmap bitmap = ((SerializedBitmap) ImageDataType.getType().convertData(null, image)).getBitmap();
				delegate.animalImageLoaded(bitmap);
			}
		}
	}

	public void setAnimalNote(String note) {
		setProperty(ANIMAL_NOTE_PROPERTY, note);
	}

	public void setAnimalHeading(String heading) {
		setProperty(ANIMAL_HEADING_PROPERTY, heading);
	}

	public void setAnimalId(String animalId) {
		setProperty(ANIMAL_ANIMAL_ID_PROPERTY, animalId);
	}

	public void setAnimalFormId(String formId) {
		setProperty(ANIMAL_FORM_ID_PROPERTY, formId);
	}

	public void setAnimalImage(String imageName) {
		setProperty(ANIMAL_IMAGE_PROPERTY, imageName);
	}

	public void setIsAfterSearch(boolean isAfterSearch) {
		setProperty(ANIMAL_IS_AFTER_SEARCH_PROPERTY, isAfterSearch ? "1" : "0");
	}

	public void setIsObservation(boolean isObservation) {
		setProperty(ANIMAL_IS_OBSERVATION_PROPERTY, isObservation ? "1" : "0");
	}

	public void setIsPoo(boolean isPoo) {
		setProperty(ANIMAL_IS_POO_PROPERTY, isPoo ? "1" : "0");
	}

	public void setIsTracks(boolean isTracks) {
		setProperty(ANIMAL_IS_TRACKS_PROPERTY, isTracks ? "1" : "0");
	}

	/**
	 * Recompresses the chosen bitmap as JPEG at quality 85 into image, or clears image when it is
	 * null. Either way it marks the image as new, so saveWithImageAndOptions will upload the image
	 * or blank the image property.
	 */
	public void setNewImage(SerializedBitmap bitmap) {

		if (bitmap != null) {
			ByteArrayOutputStream outputStream
					= new ByteArrayOutputStream();
			bitmap.getBitmap().compress(
					Bitmap.CompressFormat.JPEG, 85, outputStream);
			image = new SerializedNSData(new NSData(outputStream.toByteArray()));
		} else {
			image = null;
		}
		mNewImageSet = true;
	}

	/**
	 * Requires a signed-in user. Ownership is then checked by comparing entity ids: getCreatedBy()
	 * of this point first, then the creator of the active group.
	 */
	@Override
	public boolean signedInUserIsAllowedToEdit() {
	    // If the user is not signed in, we don't allow editing
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager ().getUser ();
		if(user == null){
			return false;
		}

		HCEntity group = HuntDataManager.sharedInstance().getActiveGroup();

		// The animal is created by the user
		// or the animal is created by someone else in the group AND the active group is owned by the user
		if(getCreatedBy () != null && getCreatedBy ().equals (user.getEntityId ())){
			return true;
		}
		if(group != null && group.getCreatedBy().equals(user.getEntityId())) {
			return true;
		}
		return false;
	}


	/*
	 * Update a local image on server
	 *
	 *
	 */
	// Set when a new image has been chosen locally,
	// cleared once the entity has been saved
	private boolean mNewImageSet = false;
	/**
	 * JPEG bytes of the animal image, either downloaded by loadAnimalImageIfNeeded or set by
	 * setNewImage; null means not loaded yet or removed. Being transient, it is null after
	 * deserialization, so the image is fetched again.
	 */
	public transient SerializedNSData image = null;

	/**
	 * Static setter for the private flag; finishSave and the upload path use it to clear the flag
	 * once the save completes.
	 */
	public static void setNewImageSetFlag(HuntPoI poI, boolean flag) {
		poI.mNewImageSet = flag;
	}

	/**
	 * SAX handler that returns the text of the last url element in a response, matched by local
	 * name ignoring case, or null if none appears.
	 */
	public static class UrlParser extends DefaultHandler {
		public boolean inUrl;
		public StringBuffer urlBuffer;

		/**
		 * Resets the state before parsing, so the handler can be reused. External general and
		 * parameter entities are switched off on the reader, and parse errors propagate to the
		 * caller as exceptions.
		 */
		public String parseUrl(InputStream inputStream) throws Exception
		{
			// Use the default (non-validating) parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Parse the input
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// Do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setContentHandler(this);
			InputStreamReader inputStreamReader =
					new InputStreamReader(
							inputStream,
							StandardCharsets.UTF_8);
			InputSource is = new InputSource(inputStreamReader);
			is.setEncoding("UTF-8");
			inUrl = false;
			urlBuffer = null;
			xmlReader.parse(is);

			// Null when no url element was seen, since the buffer is only created in startElement.
			return urlBuffer != null ? urlBuffer.toString() : null;
		}

		/**
		 * SAX may deliver one element's text in several chunks, so the chunks are appended while
		 * inside url.
		 */
		public void characters(char ch[], int start, int length)
				throws SAXException
		{
			if (inUrl && urlBuffer != null)
			{
				urlBuffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName,
		                       String qName) throws SAXException
		{
			// Leaving url stops collecting text; the buffer keeps what was already read.
			if ("url".equalsIgnoreCase(localName))
			{
				inUrl = false;
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName,
		                         String qName, Attributes atts) throws SAXException
		{
			if ("url".equalsIgnoreCase(localName))
			{
				inUrl = true;
				urlBuffer = new StringBuffer();
			}
		}
	}

	/**
	 * Same pattern as UrlParser, returning the text of the last objectidentifier element, or null.
	 */
	public static class ObjectIdentifierParser extends DefaultHandler {

		public boolean inObjectIdentifier;
		public StringBuffer objectIdentifierBuffer;

		public String parseObjectIdentifier(InputStream inputStream) throws Exception
		{
			// Use the default (non-validating) parser
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Parse the input
			SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// Do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setContentHandler(this);
			InputStreamReader inputStreamReader =
					new InputStreamReader(
							inputStream,
							StandardCharsets.UTF_8);
			InputSource is = new InputSource(inputStreamReader);
			is.setEncoding("UTF-8");
			inObjectIdentifier = false;
			objectIdentifierBuffer = null;
			xmlReader.parse(is);

			return objectIdentifierBuffer != null ? objectIdentifierBuffer.toString() : null;
		}

		public void characters(char ch[], int start, int length)
				throws SAXException
		{
			if (inObjectIdentifier && objectIdentifierBuffer != null)
			{
				objectIdentifierBuffer.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName,
		                       String qName) throws SAXException
		{
			if ("objectidentifier".equalsIgnoreCase(localName))
			{
				inObjectIdentifier = false;
			}
		}

		@Override
		public void startElement(String namespaceURI, String localName,
		                         String qName, Attributes atts) throws SAXException
		{
			if ("objectidentifier".equalsIgnoreCase(localName))
			{
				inObjectIdentifier = true;
				objectIdentifierBuffer = new StringBuffer();
			}
		}
	}

	/**
	 * Uploads one image in two requests: fetchUploadLink gets a target URL, then uploadImage posts
	 * the bytes and keeps the returned object identifier in uploadResult.
	 */
	public static class ImageUploadRequestHandler
			extends NetworkRequestHandler {
		public final NSData data;
		public final String imageName;
		/**
		 * Object identifier parsed from the upload response; it stays null if either step does not
		 * reach the parse.
		 */
		public String uploadResult;

		public ImageUploadRequestHandler(NSData data,
		                                 String name,
		                                 NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.data = data;
			this.imageName = name;
		}

		/*
		 * Requests an upload URL from forms/uploadlink
		 *
		 */
		private String fetchUploadLink() throws Exception
		{
			// UrlBuilder fills the builder and returns the full URL for forms/uploadlink. On an
			// error status or an IOException this method calls handleError and returns null.
			// Exceptions thrown by the XML parser are not caught here and reach doWork.
			StringBuilder urlBuilder = new StringBuilder();
			String urlString = UrlBuilder.buildUrl(
					urlBuilder,
					"forms/uploadlink");

			InputStream inputStream = null;
			HttpURLConnection connection = null;
			try {
				connection = getConnection(urlString, true);
				connection.setRequestMethod("POST");
				// Empty request body
				connection.setFixedLengthStreamingMode(0);
				prepareURLRequest(connection);

				mResultStatus = connection.getResponseCode();
				if (!handleResponseStatusCode(mResultStatus)) {
					// Parse the results.
					inputStream = getInputStream(connection);
					UrlParser parser = new UrlParser();
					return parser.parseUrl(inputStream);
				} else {
					handleError(null, mResultStatus);
				}
			} catch (IOException e) {
				handleError(connection.getErrorStream(), mResultStatus);
			} catch (SearchDataParserException e) {
				handleError(null, mResultStatus);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {

					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return null;
		}


		// Just a random boundary name used while uploading image
		private static final String UPLOADBOUNDARY = "0xKhTmLbOuNdArY";

		/**
		 * Builds a single-part multipart/form-data body by hand: a part header naming the file
		 * imageName plus ".jpg", then the raw JPEG bytes, then the closing boundary.
		 */
		private String uploadImage(String uploadUrl) throws Exception
		{
			// Hack to work locally.
			// The server does not return localhost, but rather the name of the machine
			// and that leads to fail access on internal networks
			uploadUrl = uploadUrl.replace("dev-machine.example", "localhost");

			InputStream inputStream = null;
			HttpURLConnection connection = null;
			String objectId = null;
			try {
				connection = getConnection(uploadUrl, true);
				connection.setRequestMethod("POST");

				// Tell the server about our credentials
				addCredentials(connection);

				// We are using form-data encoding
				connection.setRequestProperty(
						"Content-Type", "multipart/form-data; boundary=" + UPLOADBOUNDARY);

				// Part header: opening boundary, form field "file" with the file name, the JPEG
				// content type, and the blank line that must precede the bytes.
				String preStreamData =
				        "--" +
						UPLOADBOUNDARY +
						"\r\n" +
						"Content-Disposition: form-data; name=\"file\"; filename=\"" +
						imageName +
						".jpg\"" +
						"\r\n"+
						"Content-Type: image/jpeg" +
						"\r\n"+
						"\r\n";

				// Closing boundary; the trailing "--" marks the end of the multipart body.
				String postStreamData =
						"\r\n" +
						"--" +
						UPLOADBOUNDARY +
						"--";

				// The exact byte count is needed because fixed-length streaming makes the
				// connection fail on a body of any other length. The header strings are measured
				// as UTF-8 bytes rather than characters, so a non-ASCII imageName is still counted
				// correctly.
				int bytesToSend =
						preStreamData.getBytes(StandardCharsets.UTF_8).length +
						data.length() +
						postStreamData.getBytes(StandardCharsets.UTF_8).length;

				connection.setFixedLengthStreamingMode(bytesToSend);

				// The output stream is closed before the response code is read.
				OutputStream outputStream = null;
				try {
					outputStream = connection.getOutputStream();
					outputStream.write(preStreamData.getBytes(StandardCharsets.UTF_8));
					outputStream.write(data.bytes());
					outputStream.write(postStreamData.getBytes(StandardCharsets.UTF_8));
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException ignored) {

						}
					}
				}

				// On a status that needs no error handling, the response XML is parsed for the
				// object identifier; otherwise objectId stays null.
				mResultStatus = connection.getResponseCode();
				if (!handleResponseStatusCode(mResultStatus)) {
					// Parse the results.
					inputStream = getInputStream(connection);
					ObjectIdentifierParser parser = new ObjectIdentifierParser();
					objectId = parser.parseObjectIdentifier(inputStream);
				} else {
					handleError(null, mResultStatus);
				}
			} catch (IOException e) {
				handleError(connection.getErrorStream(), mResultStatus);
			} catch (SearchDataParserException e) {
				handleError(null, mResultStatus);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {

					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return objectId;
		}


			/**
			 * A null upload link, and any exception from either step including XML parse failures,
			 * leaves mError set to an unknown server error.
			 */
			@Override
		public void doWork() {
			try {
				String uploadUrl = fetchUploadLink();
				if (uploadUrl != null) {
					uploadResult = uploadImage(uploadUrl);
				} else {
					mError = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
				}
			} catch (Exception e) {
				mError = ErrorManager.briririxServerError(com.briririx.connect.errorhandling.Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
			}
		}

		public String getUploadResult()
		{
			return uploadResult;
		}

		@Override
		public String getDescription() {
			return "ImageUploadRequestHandler";
		}
	}



	/**
	 * Clears the new-image flag before passing the result on, so a later save does not upload the
	 * same image again.
	 */
	public final void finishSave(final HCEntity.HCEntityRequestCompletedDelegate entityRequestCompletedDelegate,
							final HCEntity entity, final boolean success) {
		setNewImageSetFlag(this, false);
		entityRequestCompletedDelegate.requestCompleted(entity, success);
	}

	/**
	 * Without a pending new image the entity is saved directly, and if the new image was a removal
	 * (flag set, image null) the image property is cleared first. Otherwise the image is uploaded
	 * under the name "image", its returned identifier is stored with setAnimalImage, and only then
	 * is the entity saved. An upload error goes to the error delegate with no save, and the flag
	 * stays set, so a retry uploads again.
	 */
	public void saveWithImageAndOptions(final EnumSet<HCEntity.HCEntityOptions> options,
	                 final HCEntity.HCEntityRequestCompletedDelegate entityRequestCompletedDelegate,
	                 final HCEntity.HCEntityRequestErrorDelegate entityRequestErrorDelegate) {
		// See if we should upload a new image for this object to the server
		if (!mNewImageSet || image == null) {
			if (mNewImageSet) {
				setAnimalImage(null);
			}
			saveWithOptions(options,
							(entity, success) -> finishSave(entityRequestCompletedDelegate, entity, success),
					entityRequestErrorDelegate);
			return;
		}

		(new ImageUploadRequestHandler(
				image.getData(),
				"image",
				new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
					@Override
					public void doOnProgressUpdate(
							NetworkRequestHandler networkRequestHandler,
							Float... values) {
						// Not used.
					}

					@Override
					public void doOnExecutionFinished(
							NetworkRequestHandler networkRequestHandler,
							com.briririx.connect.errorhandling.Error executionError) {
						if (executionError != null) {
							entityRequestErrorDelegate.requestError(
									HuntPoI.this,
									executionError);
							return;
						}

						// Now save the pseudo pointer to the image,
						// the object identifier returned by the upload
						ImageUploadRequestHandler uploadRequestHandler =
								(ImageUploadRequestHandler) networkRequestHandler;
						String newImageId = uploadRequestHandler.getUploadResult();
						setAnimalImage(newImageId);

						// Continue save
						saveWithOptions(options,
								(entity, success) -> {
									setNewImageSetFlag(HuntPoI.this, false);
									entityRequestCompletedDelegate.requestCompleted(entity, success);
								},
								entityRequestErrorDelegate);
					}
				}
		)).asyncExecute();
	}
}
