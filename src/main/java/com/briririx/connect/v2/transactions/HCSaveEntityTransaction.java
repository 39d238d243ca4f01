/*
 * Saves an entity to the server as a queued transaction, creating it with POST when it is not yet
 * persistent and updating it with PUT otherwise. The request handler captures the reply body, the
 * ETag header and the Last-Modified time. doOnExecutionFinished passes them to updateEntity, which
 * either adopts the returned JSON or patches ETag, update date and updater. updateEntity then
 * clears the dirty flag, and the transaction finishes with HCEntitySaved. A failed request
 * finishes with the error without touching the entity here.
 */
package com.briririx.connect.v2.transactions;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.JSONResultHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCEntity.HCEntityRequestCompletedDelegate;
import com.briririx.connect.v2.HCEntity.HCEntityRequestErrorDelegate;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.EnumSet;

import net.wotonomy.foundation.NSData;

import org.json.JSONObject;

public class HCSaveEntityTransaction extends HCEntityTransaction implements NetworkRequestHandlerDelegate {

	public HCSaveEntityTransaction(HCEntity entity, EnumSet<HCEntityOptions> options, HCEntityRequestCompletedDelegate handler, HCEntityRequestErrorDelegate errorHandler) {
		super(entity, options, handler, errorHandler);
	}

	/**
	 * Records the signed-in user's id as the updater; with no current user the field keeps its
	 * value.
	 */
	public final void assignUpdatedBy() {
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		if (user != null) {
			mEntity.setUpdatedBy(user.getEntityId());
		}
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler that, Error error) {
		if (error != null) {
			finishFailedTransactionWithError(error);
			return;
		}
		SaveEntityRequestHandler handler = (SaveEntityRequestHandler) that;
		updateEntity(handler.getData(), handler.getServerETag(), handler.getLastModified());
		finishCompletedTransactionWithNotification("HCEntitySaved");
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler that, Float... values) {
		// nothing to do to :)
	}

	@Override
	public void execute() {
		executeRequest(new SaveEntityRequestHandler(mEntity, mOptions, this));
	}

	/**
	 * A returned body takes precedence over the header values: it replaces the whole JSON data,
	 * and ETag, date and updater are not set separately. Without a body, each header value is
	 * applied only if present. Either way the entity ends up not dirty.
	 */
	public void updateEntity(JSONObject entityJObject, String serverETag, Date lastModified) {
		if (entityJObject != null) {
			// if the save created a JSON reponse, set it in the entity
			mEntity.setJSONData(entityJObject);
		} 
		else {
			if (serverETag != null) {
				mEntity.setETag(serverETag);
			}

			if (lastModified != null) {
				mEntity.setUpdated(lastModified);
			}

			this.assignUpdatedBy();
		}

		mEntity.setDirty(false);
	}

	public static class SaveEntityRequestHandler extends NetworkRequestHandler implements JSONResultHandler {
		protected HCEntity mEntity;
		protected EnumSet<HCEntityOptions> mOptions;
		//
		protected JSONObject mData;
		/**
		 * Unquoted ETag and Last-Modified from the reply headers, alongside mData; each stays null
		 * when the reply lacks it.
		 */
		protected String mServerETag;
		protected Date mLastModified;

		public SaveEntityRequestHandler(HCEntity entity, EnumSet<HCEntityOptions> options, NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			mEntity = entity;
			mOptions = options;
		}

		@Override
		public void doWork() {
			// build URL and method
			StringBuilder sb;
			String httpMethod;
			sb = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
			sb.append(mEntity.getEntityType());
			// Persistent entities are updated at type/id with PUT; new ones are posted to the bare
			// type path. With HC_ENTITY_SAVE_ALLOW_OVERWRITE no ETag is passed to the request.
			if (mEntity.isPersistent()) {
				httpMethod = "PUT";
				sb.append("/");
				sb.append(mEntity.getEntityId());
			} else {
				httpMethod = "POST";
			}

			// check if we want to overwrite on concurent updates
			String serverETag = (mOptions.contains(HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE) ? null : mEntity.getETag());

			// save data
			doJSONRequest(sb.toString(), httpMethod, mEntity.toJson(false), serverETag, this, JSONReturnFormat.JSON);

		}

		public JSONObject getData() {
			return mData;
		}

		@Override
		public String getDescription() {
			return "SaveEntityRequestHandler";
		}

		public Date getLastModified() {
			return mLastModified;
		}

		public String getServerETag() {
			return mServerETag;
		}

		@Override
		public void handleBinaryResult(NSData midata, HttpURLConnection urlconn) {
			// not used here
		}

		@Override
		public void handleJSONResult(JSONObject data, HttpURLConnection urlconn) {
			mData = data;
			// obtain etag from returned header info
			String eTag = urlconn.getHeaderField("ETag");
			if (eTag != null) {
				// Strips the first and last character, the quotes around the ETag, so a header
				// value of "abc" in quotes becomes abc; values shorter than two characters are
				// ignored.
				if (eTag.length() >= 2)
					mServerETag = eTag.substring(1, eTag.length() - 1);
			}
			// obtain lastModified from returned header info
			long l = urlconn.getLastModified();
			// HttpURLConnection returns 0 when Last-Modified is absent or unparsable, so only
			// positive values become a date.
			if (l > 0) {
				mLastModified = new Date(l);
			}
		}

	}
}
