/*
 * HCObject is a server entity kept under the "objects" entity type, whose required "type" property
 * names its object type. loadById fills it from a JSON file in the app cache directory named by
 * the id, or, when that file is missing, from a LoadEntityRequestHandler run on the shared
 * NetworkRequestQueue, then writes the fetched data back to that file. getAll runs an HCQuery with
 * one equality filter and follows every further page before giving the callback one combined list.
 * LoadFileDataRequestHandler downloads a binary property into its local file unless the file
 * already exists, unzipping gzip bodies found by their first two bytes.
 */
package com.briririx.connect.v2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.wotonomy.foundation.NSData;

import org.json.JSONException;
import org.json.JSONObject;

public class HCObject extends HCEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * setProperty throws for any of these keys, so callers cannot overwrite entity metadata
	 * through it.
	 */
	public static final List<String> reservedPropertyNames = Collections
			.unmodifiableList(Arrays.asList("id", "entityId", "links", "type",
					"properties", "etag", "created", "createdBy", "updated",
					"updatedBy"));

	protected static final String ENTITY_TYPE = "objects";

	/**
	 * getAll calls result once, with the results of all pages merged, or error when a page request
	 * fails.
	 */
	public interface HCObjectCallback {
		public <T extends HCObject> void result(ArrayList<T> array);

		public void error(Error e);
	}

	/**
	 * Fetches the raw bytes of one property of one object and stores them in the file that HCFile
	 * gives for that property.
	 */
	public static class LoadFileDataRequestHandler extends
			NetworkRequestHandler {
		public final HCObject object;
		public final String propertyName;
		public final Context context;

		public LoadFileDataRequestHandler(Context context, HCObject object,
				String propertyName,
				NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.object = object;
			this.propertyName = propertyName;
			this.context = context;
		}

		@Override
		@SuppressLint("RESOURCE_LEAK")
		public void doWork() {
			// An existing file means doWork returns before any network work, so no error and no
			// new data are produced.
			File imageFile = this.getImageFile();
			if (imageFile != null && imageFile.exists()) {
				return; // already have a file - we don't need more.
			}
			StringBuilder builder = new StringBuilder();
			// Gives the server URL followed by objects/<entityId>/<propertyName>, for example
			// entity 42 and property photo give .../objects/42/photo.
			ServerUrlUtils.appendServerUrl(builder, "objects/");
			builder.append(this.object.getEntityId());
			builder.append("/");
			builder.append(propertyName);

			String url = builder.toString();
			NSData result = null;

			HttpURLConnection conn = null;
			InputStream in = null;

			try {
				conn = getConnection(url, false);
				conn.setRequestMethod("GET");

				this.prepareURLRequest(conn);
				// request raw binary data
				conn.setRequestProperty("Accept", "application/octet-stream");

				mResultStatus = conn.getResponseCode();
				// When handleResponseStatusCode returns true the body is not read, and the error
				// is raised with no error stream.
				if (handleResponseStatusCode(mResultStatus)) {
					this.handleError(null, mResultStatus);
				} else {
					in = gunzipIfNeeded(conn.getInputStream());
					// The whole body is held in memory first, so an empty body writes no file and
					// the next call downloads again.
					result = new NSData(in, 1024);
					// Save data to file
					if (imageFile != null && result.length() > 0) {
						try (FileOutputStream fos = new FileOutputStream(
									imageFile)) {
							fos.write(result.bytes());
						} catch (Exception e) {
							e.printStackTrace();
							// A partly written file is removed so the exists check on a later call
							// does not skip the download.
							imageFile.delete();
							this.handleError(null, mResultStatus);
						}
					}
				}

			} catch (IOException ioe) {
				this.handleError(conn.getErrorStream(), mResultStatus);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
					}
				}

				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@SuppressLint("RESOURCE_LEAK")
		public static InputStream gunzipIfNeeded(final InputStream in0)
				throws IOException {

			// A pushback buffer of two bytes lets the peeked bytes go back, so the returned stream
			// always starts at the first byte.
			PushbackInputStream pb = new PushbackInputStream(in0, 2);

			int b0 = pb.read();
			if (b0 != -1) {
				int b1 = pb.read();
				// A one-byte body cannot carry the gzip header, so that byte goes back and the
				// stream is returned unwrapped; an empty stream is returned as is.
				if (b1 == -1) {
					pb.unread(b0);
				} else {
					pb.unread(new byte[] { (byte) b0, (byte) b1 });

					// The two bytes are read as a little-endian short: 0x1f then 0x8b give 0x1f |
					// 0x8b << 8 = 0x8b1f, the value of GZIP_MAGIC.
					int cheapEndianSwap = b0 | (b1 << 8);

					if (cheapEndianSwap == GZIPInputStream.GZIP_MAGIC) {
						return (new GZIPInputStream(pb));
					}
				}
			}

			return (pb);
		}

		@Override
		public String getDescription() {
			return "LoadFileDataRequestHandler";
		}

		public HCObject getObject() {
			return this.object;
		}

		public String getPropertyName() {
			return this.propertyName;
		}

		/**
		 * Returns null when the object or its entity id is missing; otherwise the property value
		 * must be a JSONObject for the cast to succeed.
		 */
		public File getImageFile() {
			File imageFile = null;
			if (this.object != null && this.object.getEntityId() != null) {
				imageFile = new HCFile((JSONObject) object.get(propertyName))
						.getImageFile(context, null);
			}
			return imageFile;
		}
	}

	/**
	 * A null or blank type is rejected before it is stored under the "type" key of the data.
	 */
	public HCObject(String type) {
		if (type == null || type.trim().length() == 0) {
			throw new IllegalArgumentException("Object type can not be empty");
		}
		JSONObject data = this.getData();
		try {
			data.put("type", type);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Unable to set ObjectType: "
					+ type);
		}
	}

	public static <T extends HCObject> void getAll(final Class<T> cls,
			final String queryField, final String queryString,
			HCEntityOptions options, final HCObjectCallback callback) {		
		// The object type queried is the class's simple name, and only one equality filter is
		// added.
		HCQuery<T> query = new HCQuery<T>(HCObject.ENTITY_TYPE,
				cls.getSimpleName());
		query.wherePropertyEqualToValue(queryField, queryString);

		final ArrayList<T> entities = new ArrayList<T>();

		// The caller's option is sent together with the option that allows execution to start in
		// the background.
		query.executeWithOptions(cls, EnumSet.of(
				HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, 
				options), 
				(query1, results, loadMore) -> {
			// entities is shared by every page's call, so results build up across pages in server
			// order.
			if (results != null && results.size() > 0) {
				entities.addAll(results);
			}
			// Setting loadMore makes HCQuery request the next URL and call this lambda again;
			// result runs only after the last page.
			if (query1.moreResultsAvailable()) {
				loadMore.setLoadMore(true);
				return;
			}
			callback.result(entities);

		}, (query1, error) -> callback.error(error));

	}

	@Override
	public String getEntityType() {
		return HCObject.ENTITY_TYPE;
	}

	public String getObjectType() {
		return this.getPropertyAsString("type");
	}

	public void loadById(Context context, String objectId,
			EnumSet<HCEntityOptions> options,
			HCEntityRequestCompletedDelegate successDelegate, HCLoadEntityRequestErrorDelegate failDelegate) {

		// The cache file is named by the bare object id directly inside the cache directory.
		final File cacheFile = new File(context.getCacheDir(), objectId);
		if (cacheFile.exists()) {

			StringBuffer fileContent = new StringBuffer();

			try {
				FileInputStream fin = new FileInputStream(cacheFile);
				try (InputStreamReader in = new InputStreamReader(fin)) {
					BufferedReader reader = new BufferedReader(in);
					String line = null;
					while ((line = reader.readLine()) != null) {
						fileContent.append(line + "\n");
					}
				}
				fin.close();
				setData(new JSONObject(fileContent.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when reading or parsing fails, so the caller gets success with a null
				// entity and false, and the data may be left unchanged.
				successDelegate.requestCompleted(null, false);
			}

			return;
		} else {
			NetworkRequestHandler.NetworkRequestHandlerDelegate networkDelegate = new NetworkRequestHandler.NetworkRequestHandlerDelegate() {

				@SuppressWarnings("unchecked")
				@Override
				public void doOnExecutionFinished(NetworkRequestHandler requestHandler, Error error) {
					if(error != null) {
						failDelegate.requestError(objectId, error);
						return;
					}
					LoadEntityRequestHandler<HCObject> loadRequestHander = (LoadEntityRequestHandler<HCObject>) requestHandler;

					if (loadRequestHander == null
							|| loadRequestHander.getEntity() == null) {
						// nothing to cache
					} else {
						// Data is copied in first, then saved as JSON indented by four spaces so
						// the next loadById can read it from the cache.
						copyDataFrom(loadRequestHander.getEntity());

						if (getData() != null && getData().length() > 0) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(cacheFile);
								fos.write(getData().toString(4).getBytes());
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}

					}

					// On this path the second argument is true, while the cache path passes false.
					successDelegate.requestCompleted(loadRequestHander.getEntity(), true);
				}

				@Override
				public void doOnProgressUpdate(NetworkRequestHandler requestHandler, Float... perc) {
				}
			};

			NetworkRequestQueue.instance().scheduleRequestHandler(
					new LoadEntityRequestHandler<HCObject>(HCObject.class,
							objectId, ENTITY_TYPE, options, networkDelegate),
					HCNetwork.networkPriorityForOptions(options));
		}
	}

	public void setProperty(String key, Object object) {
		if (key == null) {
			throw new IllegalArgumentException("Property Name can not be null");
		}

		// Only exact, case-sensitive matches are rejected; other keys go straight to put.
		if (reservedPropertyNames.contains(key)) {
			throw new IllegalArgumentException("Property Name " + key
					+ " is reserved");
		}
		this.put(key, object);
	}

	public HCObject(JSONObject jsonObject) {
		super(jsonObject);
	}

	public HCObject(HCObject rawObject, String forType) {
		super(rawObject.getData());
		// The data is adopted before the type is checked; a null forType or a different type
		// throws.
		if (forType == null || rawObject.getObjectType().equals(forType) != true) {
			throw new IllegalArgumentException(
					"Could not create HCObject. RawObject was wrong or not of the right objectType");
		}
	}
}
