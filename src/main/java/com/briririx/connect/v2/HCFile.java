/*
 * Models a server-side file record and uploads raw bytes as a new one. HCFile keeps the record's
 * name, mime type and size in the JSON data inherited through HCEntity, and can map the record to
 * a file in the app cache directory. UploadFileRequestHandler uploads in two calls that run in
 * order inside doWork: a POST to the files endpoint returns an upload URL, then a multipart POST
 * sends the bytes there and the JSON reply becomes uploadedFile. Failures end up in mError rather
 * than being thrown, so callers learn the outcome through the delegate and getFile.
 */
package com.briririx.connect.v2;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.RandomString;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.wotonomy.foundation.NSData;

import org.json.JSONObject;

/*
 * A class representing a file stored on the server
 */
public class HCFile extends HCEntity {
    public static final String MIME_TYPE = "mimeType";
    public static final String SIZE = "size";
    public static final String FILE_NAME = "fileName";
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not kept when the entity is serialized; getImageFile sets it on first
     * use and returns it on later calls.
     */
    public transient File imageFile;

    public HCFile(JSONObject data) {
        super(data);
    }

	@Override
	public String getEntityType() {
		return "files";
	}

    public String getFileName() {
        return (String)get(FILE_NAME);
    }

	/**
	 * Returns a file in the cache directory of the app.
	 * If no file name is given, the name is built from the file id and
	 * the extension matching the mime type.
	 * 
	 * @param context
	 *            context used to construct the current cache directory of your app
	 * @param fileName
	 *            the name of the file
	 * @return File representing the call
	 */
	public File getImageFile(Context context, String fileName) {
		// Once a file is held here, later calls return it and ignore the fileName argument.
		if (imageFile == null) {
			if (fileName != null) {
				imageFile = new File(context.getCacheDir(), fileName);
			} else {
				// Without a name, the server's fileId plus an extension found from the mime type
				// is used; for example, fileId "abc" with mime type "image/png" gives "abc.png".
				// If fileId is null or empty, nothing is assigned and null is returned, so a later
				// call can try again.
				String fileId = getPropertyAsString("fileId");
				if (fileId != null && !fileId.equals("")) {
					String mimeType = getMimeType();
					if (mimeType != null) {
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String extension = mime.getExtensionFromMimeType(mimeType);
						// A mime type that MimeTypeMap has no extension for leaves the bare fileId
						// as the name.
						if (extension != null) {
							fileId = fileId.concat(".").concat(extension);
						}
					}
					imageFile = new File(context.getCacheDir(), fileId);
				}
			}
		}
		return imageFile;
	}

    public String getMimeType() {
        return (String)get(MIME_TYPE);
    }

    public Long getSize() {
        return getPropertyAsLong(SIZE);
    }

    public void setFileName(String name) {
        put(FILE_NAME, name);
    }

	public void setMimeType(String mimeType) {
		put(MIME_TYPE, mimeType);
	}

    public void setSize(Long size) {
        put(SIZE, size);
    }

	/*
	 * Requests an upload url from the server and posts the file data to it
     */
	public static class UploadFileRequestHandler extends NetworkRequestHandler {
        /**
         * Payload and metadata are fixed at construction; uploadedFile is filled in by doWork.
         */
        public final NSData data;
        public final String fileName;
        public final String mimeType;
        public HCFile uploadedFile;

		/**
		 * Without an explicit mime type, the upload is sent as image/jpeg.
		 */
		public UploadFileRequestHandler(NSData data, String fileName,NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.data = data;
			this.fileName = fileName;
            this.mimeType = "image/jpeg";
		}
		public UploadFileRequestHandler(NSData data, String fileName,String mimeType,NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.data = data;
			this.fileName = fileName;
			this.mimeType = mimeType;
		}

		public static String convertStreamToString(java.io.InputStream is) {
		    // The \A delimiter matches only at the start of input, so the single token is the
		    // whole stream; an empty stream yields an empty string.
		    java.util.Scanner s = new java.util.Scanner(is,"UTF-8").useDelimiter("\\A");
		    return s.hasNext() ? s.next() : "";
		}

		private String requestUploadUrl() throws Exception {
            HttpURLConnection connection = getConnection(BriririxConnect.instance().serverBaseUrl() + "files", true);
            String uploadUrl = null;

            InputStream in = null;
			try {
				connection.setRequestMethod("POST");
				// The request carries no body, so the fixed streaming length of zero matches the
				// declared Content-Length.
				connection.setRequestProperty("Content-Length", "0");
	            connection.setFixedLengthStreamingMode(0);
				connection.setRequestProperty("Content-Type", "application/json; charset='UTF-8'");
				connection.setRequestProperty("Accept", "application/json; charset='UTF-8'");
		        addCredentials(connection);

		        // Reading the response code sends the request; it is kept in mResultStatus so the
		        // error path can report it.
		        mResultStatus = connection.getResponseCode();

		        in = getInputStream(connection);
                String rawResult = convertStreamToString(in);
                JSONObject resultData = new JSONObject(rawResult);
                // getString throws if the reply has no uploadUrl; that exception is not an
                // IOException and so reaches the catch in doWork.
                uploadUrl = resultData.getString("uploadUrl");

            } catch (IOException e) {
                // On I/O failure the error stream goes to handleError and null is returned, which
                // doWork turns into an unknown server error.
                handleError(connection.getErrorStream(), mResultStatus);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return uploadUrl;
		}

		public final HCFile uploadJpegFile(String uploadUrl) throws Exception {
			return uploadFile(uploadUrl, "image/jpeg");
		}

		public final HCFile uploadFile(String uploadUrl, String mimeType) throws Exception {

            // Opens uploadUrl

			HttpURLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;

			try {
				connection = getConnection(uploadUrl, true);

				connection.setRequestMethod("POST");
				addCredentials(connection);
				System.out.println(connection.getRequestMethod());

				// A fresh random boundary per request separates the part header and trailer from
				// the payload.
				String boundary = new RandomString().nextString();
         		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            	connection.setRequestProperty("Accept", "application/json; charset='UTF-8'");

				StringBuilder urlFile = new StringBuilder();
				urlFile.append("--" + boundary + "\r\n");
				urlFile.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + ".jpg\"" + "\r\n");
				urlFile.append("Content-Type: " + mimeType + "\r\n\r\n");

				StringBuilder urlEnd = new StringBuilder();
				urlEnd.append("\r\n--" + boundary + "--");

				// Fixed-length mode needs the exact total: the UTF-8 bytes of the part header,
				// plus data.length(), plus the trailer, which is the boundary length plus 6 bytes
				// for the CRLF and two pairs of dashes. For a boundary of n characters the trailer
				// is therefore n+6 bytes, and a wrong total makes HttpURLConnection reject the
				// body.
				connection.setFixedLengthStreamingMode(urlFile.toString().getBytes(StandardCharsets.UTF_8).length + data.length() + urlEnd.toString().getBytes(StandardCharsets.UTF_8).length);

				// The output stream is closed before the response code is read, which ends the
				// body.
				try{
					out = connection.getOutputStream();

					out.write(urlFile.toString().getBytes(StandardCharsets.UTF_8));
					out.write(data.bytes());
					out.write(urlEnd.toString().getBytes(StandardCharsets.UTF_8));

				} finally{
					if (out != null) {
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
				}

				// The reply body is parsed into a new HCFile only when handleResponseStatusCode
				// returns false; otherwise handleError gets the stored status with no stream.
				if (handleResponseStatusCode(mResultStatus = connection.getResponseCode()) == false) {
					for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
						System.out.println("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
					}
					in = getInputStream(connection);
					String rawResult = convertStreamToString(in);
					// This local data hides the payload field of the same name.
					JSONObject data = new JSONObject(rawResult);
					uploadedFile = new HCFile(data);
				} else {
					handleError(null, mResultStatus);
				}
            } catch (IOException e) {
                handleError(connection.getErrorStream(), mResultStatus);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Returns the field, which stays null unless a reply body was parsed.
            return uploadedFile;
		}


		@Override
		public void doWork() {
			try {
				// The upload URL must be obtained first; a null URL means that step failed, so the
				// upload is skipped and mError is set.
				String uploadUrl = requestUploadUrl();
				if (uploadUrl == null) {
					mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
					return;
				}
				uploadedFile = uploadFile(uploadUrl,this.mimeType);
			} catch (Exception error) {
				mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
			}
		}

		@Override
		public String getDescription() {
			return "UploadFileRequestHandler:fileName=" + fileName;
		}

		public HCFile getFile() {
			return uploadedFile;
		}

	}
}
