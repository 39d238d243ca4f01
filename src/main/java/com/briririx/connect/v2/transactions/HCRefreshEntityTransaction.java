/*
 * Reloads an entity from the server as a queued transaction and replaces its local JSON with the
 * fetched copy. execute queues a RefreshEntityRequestHandler that issues a GET, and
 * handleJSONResult keeps the reply on the handler. doOnExecutionFinished then copies the reply
 * into the entity, clears the dirty flag and finishes with HCEntityRefreshed. If the request
 * failed, it finishes with the error instead.
 */
package com.briririx.connect.v2.transactions;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.JSONResultHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCEntity.HCEntityOptions;
import com.briririx.connect.v2.HCEntity.HCEntityRequestCompletedDelegate;
import com.briririx.connect.v2.HCEntity.HCEntityRequestErrorDelegate;

import java.net.HttpURLConnection;
import java.util.EnumSet;

import net.wotonomy.foundation.NSData;

import org.json.JSONObject;

public class HCRefreshEntityTransaction extends HCEntityTransaction implements NetworkRequestHandlerDelegate {

  public HCRefreshEntityTransaction(HCEntity entity, EnumSet<HCEntityOptions> options, HCEntityRequestCompletedDelegate handler, HCEntityRequestErrorDelegate errorHandler) {
    super(entity, options, handler, errorHandler);
  }

  @Override
  public void doOnExecutionFinished(NetworkRequestHandler that, Error error) {
    if (error != null) {
      finishFailedTransactionWithError(error);
      return;
    }

    RefreshEntityRequestHandler handler = (RefreshEntityRequestHandler) that;

    // A success with no parsed body leaves the entity untouched and its dirty flag as it was, yet
    // the transaction still completes.
    if (RefreshEntityRequestHandler.getFetchedData(handler) != null) {
      mEntity.setJSONData(handler.fetchedData);
      // Any unsaved local edits are overwritten by setJSONData, so the entity is marked clean.
      mEntity.setDirty(false);
    }
    finishCompletedTransactionWithNotification("HCEntityRefreshed");
  }

  @Override
  public void doOnProgressUpdate(NetworkRequestHandler that, Float... values) {
    // nothing to do to :)
  }

  @Override
  public void execute() {
    executeRequest(new RefreshEntityRequestHandler(mEntity, mOptions, this));
  }

  public static class RefreshEntityRequestHandler extends NetworkRequestHandler implements JSONResultHandler {

    public final HCEntity entity;
    public final EnumSet<HCEntityOptions> options;
    /**
     * Null until handleJSONResult stores the reply; the transaction reads it after the request
     * finishes.
     */
    public JSONObject fetchedData;

    public RefreshEntityRequestHandler(HCEntity entity, EnumSet<HCEntityOptions> options, NetworkRequestHandlerDelegate delegate) {
      super(delegate);

      this.entity = entity;
      this.options = options;
    }

    public static JSONObject getFetchedData(RefreshEntityRequestHandler handler) {
      return handler.fetchedData;
    }

    @Override
    public void doWork() {
      // build URL
      String url = BriririxConnect.instance().serverBaseUrl() + entity.getEntityType() + "/" + entity.getEntityId();

      doJSONRequest(url, "GET", null, null, this, JSONReturnFormat.JSON);

    }

    @Override
    public String getDescription() {
      return "RefreshEntityRequestHandler:entityId=" + (entity != null ? entity.getEntityId() : "null");
    }

    @Override
    public void handleBinaryResult(NSData midata, HttpURLConnection urlconn) {
      // not used here
    }

    @Override
    public void handleJSONResult(JSONObject data, HttpURLConnection urlconn) {
      fetchedData = data;
    }

  }
}
