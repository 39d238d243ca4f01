/*
 * Defines the singleton "image" form field type and its field class, which holds an image as a
 * server object identifier String, as raw bytes (SerializedNSData) or as a decoded
 * SerializedBitmap. Loading fetches a field's bytes with a GET request on a background handler and
 * then notifies the waiting delegates. Saving compresses a bitmap to JPEG, asks the server for an
 * upload link, posts the bytes there as multipart data and keeps the returned object identifier.
 * When caching is enabled, low-memory and app-stopped notifications move loaded bytes into a cache
 * and leave only the identifier, and getData pulls the bytes back; two SAX handlers read the link
 * and the identifier out of the XML responses.
 */
package com.briririx.connect.datalayer.forms.fielddatatypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.UrlBuilder;
import com.briririx.connect.datalayer.forms.FieldDescriptor;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.forms.FormFieldDelegate;
import com.briririx.connect.datalayer.forms.FormFieldType;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.SerializedBitmap;
import com.briririx.connect.utils.SerializedNSData;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Type object for image fields; it holds only static state, and per-field data lives in
 * ImageFormField.
 */
public class ImageDataType extends FormFieldType {

    public static final String IMAGE_NAME = "image";
    public static ImageDataType instance = null;

    /**
     * Creates the shared instance on the first call; synchronized so two threads calling at the
     * same time get the same object.
     */
    public static synchronized ImageDataType getType() {
        if (instance == null) {
            instance = new ImageDataType();
        }
        return instance;
    }
    
    @Override
    public boolean validate(FormField iField, Object iValue) {
        // Accepts no value, a decoded Bitmap, raw NSData bytes, or a String taken as a server
        // object identifier; any other type is rejected.
        return (iValue == null ||
                (iValue instanceof Bitmap) ||
                (iValue instanceof NSData) ||
                (iValue instanceof String));
    }

    @Override
    public String toXml(FormField iField, Object iValue) {
        // Returns null for every value, so the type itself writes no XML; the field's
        // getDataXMLValue exposes the object identifier.
        return null;
    }

    @Override
    public boolean convertRequiredForData(Object iData) {
        // Only a non-null value that is not already a Bitmap needs convertData; for example a
        // SerializedNSData or an identifier String gives true, and null gives false.
        return (iData != null) && !(iData instanceof Bitmap);
    }

    @Override
    public Serializable convertData(FormField iField, Serializable iData) {
        // the data is already in the right format.
        if (iData instanceof SerializedBitmap) {
            return iData;
        }

        SerializedBitmap bitmap = null;
        // Only SerializedNSData with non-null bytes is decoded; any other input, such as an
        // identifier String or null, returns null, and bytes that BitmapFactory cannot decode give
        // a SerializedBitmap wrapping null.
        if (iData instanceof SerializedNSData && iData != null) {
            SerializedNSData data = (SerializedNSData) iData;
            if (data.getData() != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asks the decoder for a purgeable bitmap that may share the input bytes, so the
                // system can reclaim pixel memory under pressure.
                options.inInputShareable = true;
                options.inPurgeable = true;

                bitmap = new SerializedBitmap(BitmapFactory.decodeByteArray(data.getData().bytes(), 0, data.getData().length(), options));
            }
        }
        return bitmap;
    }



    @Override
    public String getName() {
        return IMAGE_NAME;
    }

    @Override
    public FormField createField(FieldDescriptor descriptor) {
        // Every field of this type is an ImageFormField, and copyDataFromField relies on that when
        // it casts.
        return new ImageFormField(descriptor);
    }

    /**
     * Per-field image state: mData is an identifier String (not yet loaded), SerializedNSData
     * bytes or a SerializedBitmap (loaded). mObjectId comes from a String passed to setData or
     * from a finished upload, so non-null data with a null mObjectId means an upload is still
     * pending.
     */
    public static class ImageFormField extends FormField implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

        /**
         * Delegates waiting for the current load; the list is created on the first loadData that
         * needs the network and emptied when that load finishes.
         */
        private List<FormFieldDelegate> mLoadDataDelegates;

        /**
         * True while the image bytes sit in the cache instead of in memory; set by
         * updateCacheState and cleared by getData and setData.
         */
        private boolean mCachedDataExists;
        /**
         * Last loaded or uploaded bytes, kept so updateCacheState can move them to the cache; null
         * once they are cached or the data is replaced.
         */
        private Serializable mLoadedImageData;

        /**
         * Stops a second load request from starting while one is already in flight.
         */
        private boolean mIsLoadingData;
        /**
         * True while prepareForSave converts and uploads; it is only read and written inside
         * synchronized(this) blocks.
         */
        private Boolean mUploadingImage = false;
        private String mObjectId;

        public ImageFormField(FieldDescriptor iFieldDescriptor) {
            super(iFieldDescriptor);
        }

        public String getObjectId() {
            return mObjectId;
        }

        /**
         * Called by name through the NSSelector that setData registers for the low-memory
         * notification, so renaming it breaks that registration.
         */
        public void handleMemoryWarningNotification(NSNotification iNotification) {
            this.updateCacheState();
        }

        /**
         * Hooked up the same way, through a selector, for the app-stopped notification.
         */
        public void handleApplicationStoppedNotification(NSNotification iNotification) {
            this.updateCacheState();
        }

        @Override
        public void copyDataFromField(FormField iField) {
            // Throws ClassCastException unless iField is an ImageFormField. Data is copied only
            // when both fields have identifiers and they differ: "a1" against "b2" makes this
            // field take "b2", while a field with no identifier, or with an equal one, keeps its
            // own data.
            ImageFormField imgField = (ImageFormField) iField;
            if (imgField.getObjectId() != null) {
                if (this.mObjectId != null && !imgField.getObjectId().equals(this.mObjectId)) {
                    setData(imgField.getObjectId());
                }
            }
        }

        /**
         * Moves image bytes out of memory when caching is enabled. Bytes from a load or an upload
         * go to the cache, and mData falls back to the identifier. Bytes not held in
         * mLoadedImageData are dropped only when an identifier exists to fetch them again;
         * otherwise they stay in memory.
         */
        public final void updateCacheState() {
            if (BriririxConnect.instance().cachingEnabled) {
                // Skipped while prepareForSave is replacing mData and mLoadedImageData, so a
                // half-finished upload is not swapped out. The field itself is the lock, so an
                // upload cannot start while the swap below runs.
                synchronized (this) {
                    if (mUploadingImage) {
                        return;
                    }

                    if (mData instanceof SerializedNSData ||
                            mData instanceof SerializedBitmap) {
                        if (mLoadedImageData != null) {
                            // The flag is cleared before the write and set only after
                            // addDataToCache returns, so if caching throws, getData does not try
                            // to read a missing entry.
                            this.mCachedDataExists = false;

                            // mData becomes the identifier, or null if there is none; getData
                            // restores the bytes from the cache in either case, since both null
                            // and a String trigger that read.
                            this.mData = this.getObjectId();

                            this.addDataToCache(mLoadedImageData, BriririxConnect.instance().getAppContext());
                            this.mCachedDataExists = true;

                            // Dropping the in-memory copy is the purpose of the swap; from here on
                            // the cache holds the bytes.
                            mLoadedImageData = null;
                        } else if (this.mObjectId != null) {
                            this.mCachedDataExists = false;

                            // We can still retrieve it by reference.
                            this.mData = this.mObjectId;
                        }
                    }
                }
            }
        }

        @Override
        public void doOnProgressUpdate(NetworkRequestHandler iHandler, Float... values) {
        }

        @Override
        public void doOnExecutionFinished(NetworkRequestHandler iHandler, com.briririx.connect.errorhandling.Error iError) {
            // Only load completions are handled here; the upload handler in prepareForSave is
            // created without a delegate.
            if (iHandler instanceof LoadImageRequestHandler) {
                this.mIsLoadingData = false;

                // Keep the data as a buffer.
                if (iError == null && ((LoadImageRequestHandler) iHandler).getLoadedData() != null) {
                    // On failure mData keeps the identifier, so a later loadData tries again.
                    this.mLoadedImageData = this.mData = new SerializedNSData(((LoadImageRequestHandler) iHandler).getLoadedData());
                }

                // The delegates are copied and the list cleared before the callbacks run, so a
                // delegate that calls loadData again joins a fresh list instead of changing the
                // one being iterated.
                ArrayList<FormFieldDelegate> array = new ArrayList<>(this.mLoadDataDelegates);
                this.mLoadDataDelegates.clear();

                for (FormFieldDelegate delegate : array) {
                    delegate.formFieldDataLoadFinished(this);
                }
            }
        }

        @Override
        public Serializable getData() {

            // With caching on, reading the data pulls cached bytes back into memory and removes
            // the cache entry, so a cached image stays in memory again until the next
            // updateCacheState.
            if (BriririxConnect.instance().cachingEnabled) {
                if ((this.mData == null || this.mData instanceof String) && this.mCachedDataExists) {
                    this.mLoadedImageData = this.mData = this.getDataFromCache(BriririxConnect.instance().getAppContext());
                }

                // Runs on every call while caching is on, even when nothing was cached.
                this.deleteCachedData(BriririxConnect.instance().getAppContext());

                this.mCachedDataExists = false;

                if (this.mData == null) {
                    // Pass on the object identifier.
                    this.mData = this.getObjectId();
                }
            }

            return super.getData();
        }

        @Override
        public String getDataXMLValue() {
            // The form XML carries only the server identifier, which stays null until the image is
            // uploaded or set by identifier.
            return mObjectId;
        }

        @Override
        public boolean isLoaded() {
            // Gives false for an identifier String with no cached copy, which loadData must fetch;
            // null counts as loaded because there is nothing to fetch.
            return (mCachedDataExists ||
                    this.mData == null ||
                    this.mData instanceof SerializedBitmap ||
                    this.mData instanceof SerializedNSData);
        }

        @Override
        public boolean isPreparedForSave() {
            // Needs prepareForSave only when the field is dirty and holds data without an
            // identifier, for example a newly set bitmap.
            return (!this.isDirty() ||
                    this.mData == null ||
                    this.mObjectId != null);
        }

        @Override
        public void loadData(FormFieldDelegate iDelegate) {
            // Nothing needs fetching, so the delegate is called back at once on the calling
            // thread.
            if (this.mData == null ||
                    this.mData instanceof SerializedNSData ||
                    this.mData instanceof SerializedBitmap) {
                if (iDelegate != null) {
                    iDelegate.formFieldDataLoadFinished(this);
                }
                return;
            }

            if (!this.mIsLoadingData) {
                // The field is both the data source and the completion delegate, so
                // doOnExecutionFinished receives the result.
                LoadImageRequestHandler handler = new LoadImageRequestHandler(this, this);
                handler.asyncExecute();
                this.mIsLoadingData = true;
            }

            if (this.mLoadDataDelegates == null) {
                this.mLoadDataDelegates = new ArrayList<FormFieldDelegate>();
            }

            // Each delegate is notified at most once per load, even when loadData is called
            // several times while the request runs.
            if (iDelegate != null && !this.mLoadDataDelegates.contains(iDelegate)) {
                this.mLoadDataDelegates.add(iDelegate);
            }
        }

        @Override
        public void prepareForSave() throws BriririxConnectException {
            // Uploads only when there is data and no identifier yet; an image set by identifier or
            // already uploaded is left as it is.
            if (this.mData != null) {
                if (this.mObjectId == null) {
                    // The flag is set under the lock, and the upload runs outside it, so
                    // updateCacheState skips instead of waiting for the upload.
                    synchronized (this) {
                        if (mUploadingImage) {
                            // Another thread is already uploading, so this call returns without
                            // waiting for that upload or repeating it.
                            return;
                        }
                        mUploadingImage = true;
                    }
                    try {
                        if (mData instanceof SerializedBitmap) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            Bitmap bitmap = ((SerializedBitmap) mData).getBitmap();
                            // Bitmaps are sent as JPEG at quality 50, and the bytes replace the
                            // bitmap in mData, so both the upload and the cache work on the
                            // compressed form.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                            mData = new SerializedNSData(new NSData(stream.toByteArray()));
                        }

                        // The field descriptor name becomes the upload file name, with .jpg added
                        // in postImage. At this point mData must be SerializedNSData, or the cast
                        // throws.
                        ImageUploadRequestHandler handler = new ImageUploadRequestHandler(((SerializedNSData)mData).getData(), this.mFieldDescriptor.getName(), null);
                        // execute is used here rather than asyncExecute, and the identifier is
                        // read straight after it, so the upload result must be ready when execute
                        // returns.
                        handler.execute();

                        // This is null if the upload failed, which leaves the field not prepared
                        // for save, so the next prepareForSave tries again.
                        this.mObjectId = handler.getUploadedObjectId();
                        // Keeping the uploaded bytes lets updateCacheState move them to the cache
                        // later.
                        this.mLoadedImageData = this.mData;
                    } finally {
                        // Also cleared when the upload throws, so the next save uploads again.
                        synchronized (this) {
                            mUploadingImage = false;
                        }
                    }
                }
            }
        }

        @Override
        public void setData(Serializable iData) {
            super.setData(iData);
            // The selectors name the handler methods above by string, so they must match those
            // method names and their single NSNotification parameter.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemoryWarningNotification", new Class[]{NSNotification.class}), "AppLifeCycleManager_lowMemory", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleApplicationStoppedNotification", new Class[]{NSNotification.class}), "AppLifeCycleManager_appStopped", null);

            // A String is taken as a server identifier; any other value, such as new image bytes,
            // clears it so that prepareForSave will upload.
            if (iData instanceof String) {
                this.mObjectId = (String) iData;
            } else {
                this.mObjectId = null;
            }

            // Drops the cache flag and any previously loaded bytes, so getData does not bring back
            // the old image.
            this.mCachedDataExists = false;
            this.mLoadedImageData = null;
        }
    }



    /**
     * Fetches the JPEG bytes of one form field and leaves loadedData null on any error, which the
     * delegate treats as a failed load.
     */
    public static class LoadImageRequestHandler extends NetworkRequestHandler {

        public NSData loadedData;
        public final FormField field;

        public LoadImageRequestHandler(FormField iField, NetworkRequestHandlerDelegate iCallbackDelegate) {
            super(iCallbackDelegate);
            this.field = iField;
        }

        @Override
        public void doWork() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                // The URL is the server base plus forms/<form id>/<field name>; for example, form
                // id 42 and field "photo" give base + "forms/42/photo".
                connection = getConnection(BriririxConnect.instance().serverBaseUrl() +
                        "forms/" + field.getForm().getFormId() + "/" + field.getFieldDescriptor().getName(), false);

                connection.setRequestMethod("GET");
                prepareURLRequest(connection);

                connection.setRequestProperty("Accept", "image/jpeg");

                mResultStatus = connection.getResponseCode();
                // A true result signals an error status.
                if (this.handleResponseStatusCode(this.mResultStatus)) {
                    this.handleError(null, this.mResultStatus);
                }
                else {
                    inputStream = connection.getInputStream();

                    loadedData = new NSData(inputStream, 1024);
                }
            }
            catch (IOException exception) {
                // IOExceptions pass the connection's error stream to handleError; other exceptions
                // pass none.
                this.handleError(connection != null ? connection.getErrorStream() : null, this.mResultStatus);
            }
            catch (Exception exception) {
                this.handleError(null, this.mResultStatus);
            }
            finally {
                // The stream is closed and the connection dropped whether the load succeeded or
                // failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // nothing to do here.
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public NSData getLoadedData() {
            return loadedData;
        }

        @Override
        public String getDescription() {
            return "LoadDataRequestHandler";
        }
    }

    /**
     * SAX handler that returns the text of a url element in an XML response, matching the element
     * by local name and ignoring case. With several url elements the last one wins, and with none
     * parseUrl returns null.
     */
    public static class UrlParser extends DefaultHandler {
        public StringBuffer m_buff;
        public boolean m_inUrl;

        /**
         * Parser the url passed in from the returned data.
         */
        public String parseUrl(InputStream iInputStream) throws Exception {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which the element callbacks
            // compare.
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(this);
            // Ignore external entities.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource src = new InputSource(new InputStreamReader(iInputStream, StandardCharsets.UTF_8));
            src.setEncoding("UTF-8");

            // State is reset on each call, so one parser can be reused for parses that follow each
            // other but not for parses that run at the same time.
            m_inUrl = false;
            m_buff = null;

            reader.parse(src);

            String url = null;

            if (m_buff != null) {
                url = m_buff.toString();
            }
            return url;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_inUrl && m_buff != null) {
                // The parser may split one text node across several calls, so text is appended
                // rather than replaced.
                m_buff.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("url".equalsIgnoreCase(localName)) {
                m_inUrl = false;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("url".equalsIgnoreCase(localName)) {
                m_inUrl = true;
                // A fresh buffer drops text from any earlier url element.
                m_buff = new StringBuffer();
            }
        }
    }

    /**
     * Works the same way as UrlParser, for an objectidentifier element, and yields the identifier
     * that a finished upload returns.
     */
    public static class ObjectIdentifierParser extends DefaultHandler {
        public StringBuffer m_buff;
        public boolean m_inObjectIdentifier;

        /**
         * Parser the object identifier passed in from the returned data.
         */
        public String parseObjectId(InputStream iInputStream) throws Exception {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader reader = saxParser.getXMLReader();
            reader.setContentHandler(this);
            // Ignore external entities.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource src = new InputSource(new InputStreamReader(iInputStream, StandardCharsets.UTF_8));
            src.setEncoding("UTF-8");

            m_inObjectIdentifier = false;
            m_buff = null;

            reader.parse(src);

            String identifier = null;

            if (m_buff != null) {
                identifier = m_buff.toString();
            }
            return identifier;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_inObjectIdentifier && m_buff != null) {
                m_buff.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("objectidentifier".equalsIgnoreCase(localName)) {
                m_inObjectIdentifier = false;
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if ("objectidentifier".equalsIgnoreCase(localName)) {
                m_inObjectIdentifier = true;
                m_buff = new StringBuffer();
            }
        }
    }

    /**
     * Uploads image bytes in two requests: fetchUploadLink gets a target URL, then postImage sends
     * the bytes there and returns the new object identifier. On failure uploadedObjectId stays
     * null and the error is set in mError or passed to handleError.
     */
    public static class ImageUploadRequestHandler extends NetworkRequestHandler {
        public final String fileName;
        public final NSData imageData;
        public String uploadedObjectId;

        public ImageUploadRequestHandler(NSData iImageData, String iFileName, NetworkRequestHandlerDelegate iCallbackDelegate) {
            super(iCallbackDelegate);

            this.imageData = iImageData;
            this.fileName = iFileName;
        }

        @Override
        public String getDescription() {
            return "ImageUploadRequestHandler";
        }

        @Override
        public void doWork() {
            try {
                String uploadLink = this.fetchUploadLink();
                // A null link means the first request failed, so the error is recorded and no post
                // is tried.
                if (uploadLink == null) {
                    this.mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
                    return;
                }

                this.uploadedObjectId = this.postImage(uploadLink);
            } catch (Exception iException) {
                // Any exception from either step, parser failures included, ends in the same
                // unknown-error result.
                this.mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
            }
        }

        public final String fetchUploadLink() throws Exception {
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                String urlStr = UrlBuilder.buildUrl(new StringBuilder(), "forms/uploadlink");

                connection = getConnection(urlStr, true);
                connection.setRequestMethod("POST");
                // The request has an empty body, declared as a fixed length of zero.
                connection.setFixedLengthStreamingMode(0);

                prepareURLRequest(connection);

                mResultStatus = connection.getResponseCode();
                // A true result signals an error status.
                if (this.handleResponseStatusCode(this.mResultStatus)) {
                    this.handleError(null, this.mResultStatus);

                    return null;
                }
                else {
                    // read it
                    inputStream = this.getInputStream(connection);
                    UrlParser parser = new UrlParser();

                    return parser.parseUrl(inputStream);
                }
            }
            catch (IOException exception) {
                this.handleError(connection != null ? connection.getErrorStream() : null, this.mResultStatus);

                return null;
            }
            catch (SearchDataParserException exception) {
                // Other parser exceptions are not caught here and reach the catch in doWork.
                this.handleError(null, this.mResultStatus);

                return null;
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        // nothing to do
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public final String postImage(String iUrl) throws Exception {

            // Redirect links pointing at the development host to localhost.
            iUrl = iUrl.replace("dev-workstation.example", "localhost");

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            String identifier = null;

            try {
                connection = getConnection(iUrl, true);
                connection.setRequestMethod("POST");

                addCredentials(connection);

                String boundary = "0xKhTmLbOuNdArY";
                // The boundary string separates the parts of the multipart body and has to match
                // the one used in the header and footer below.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                String header = "--" + boundary + "\r\nContent-Disposition: form-data; " +
                        "name=\"" + "file" + "\"; filename=\"" + this.fileName + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";

                String footer = "\r\n--" + boundary + "--";
                // Fixed-length streaming needs the exact byte count, so the header and footer are
                // measured as UTF-8 bytes, not characters, and a non-ASCII fileName adds more
                // bytes than characters. The footer is 21 bytes, so a 1000-byte image with a
                // 150-byte header gives 1171.
                int totalContentLength = header.getBytes(StandardCharsets.UTF_8).length + this.imageData.length() + footer.getBytes(StandardCharsets.UTF_8).length;

                connection.setFixedLengthStreamingMode(totalContentLength);

                OutputStream outStream = null;
                try {
                    // The header, image and footer are written in this order, and together they
                    // must come to totalContentLength or the request fails.
                    outStream = connection.getOutputStream();
                    // Write things out to the data stream.
                    outStream.write(header.getBytes(StandardCharsets.UTF_8));
                    outStream.write(this.imageData.bytes());
                    outStream.write(footer.getBytes(StandardCharsets.UTF_8));
                }
                finally {
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            // nothing to worry about.
                        }
                    }
                }

                mResultStatus = connection.getResponseCode();
                // A true result signals an error status.
                if (this.handleResponseStatusCode(this.mResultStatus)) {
                    this.handleError(null, this.mResultStatus);
                }
                else {
                    // read it
                    inputStream = this.getInputStream(connection);
                    ObjectIdentifierParser parser = new ObjectIdentifierParser();

                    // The identifier stays null after an error status or a parse failure that goes
                    // through handleError.
                    identifier = parser.parseObjectId(inputStream);
                }
            }
            catch (IOException exception) {
                this.handleError(connection != null ? connection.getErrorStream() : null, this.mResultStatus);
            }
            catch (SearchDataParserException exception) {
                this.handleError(null, this.mResultStatus);
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException exception) {
                        // nothing to do
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Null unless the server answered with an objectidentifier element.
            return identifier;
        }

        public String getUploadedObjectId() {
            return uploadedObjectId;
        }
    }
}
