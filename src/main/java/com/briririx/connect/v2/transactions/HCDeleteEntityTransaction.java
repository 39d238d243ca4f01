/*
 * Deletes an entity on the server as a queued transaction and marks the local entity deleted once
 * the request succeeds. execute hands a DeleteEntityRequestHandler to the inherited
 * executeRequest, with this transaction as its delegate. When the request ends,
 * doOnExecutionFinished either finishes the transaction with the error, or flags the entity and
 * finishes with the HCEntityDeleted notification. The reply body is ignored.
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

public class HCDeleteEntityTransaction extends HCEntityTransaction implements NetworkRequestHandlerDelegate {

  public HCDeleteEntityTransaction(HCEntity entity, EnumSet<HCEntityOptions> options, HCEntityRequestCompletedDelegate handler, HCEntityRequestErrorDelegate errorHandler) {
    super(entity, options, handler, errorHandler);
  }

  @Override
  public void doOnExecutionFinished(NetworkRequestHandler that, Error error) {
    if (error != null) {
      finishFailedTransactionWithError(error);
      return;
    }
    // Flagging before finishing means code that runs on completion already sees the entity as
    // deleted.
    mEntity.setDeleted(true);
    finishCompletedTransactionWithNotification("HCEntityDeleted");
  }

  @Override
  public void doOnProgressUpdate(NetworkRequestHandler that, Float... values) {
    // nothing to do to :)
  }

  @Override
  public void execute() {
    executeRequest(new DeleteEntityRequestHandler(mEntity, mOptions, this));
  }

  public static class DeleteEntityRequestHandler extends NetworkRequestHandler implements JSONResultHandler {

    public final HCEntity entity;
    public final EnumSet<HCEntityOptions> options;

    public DeleteEntityRequestHandler(HCEntity entity, EnumSet<HCEntityOptions> options, NetworkRequestHandlerDelegate delegate) {
      super(delegate);

      this.entity = entity;
      this.options = options;
    }

    @Override
    public void doWork() {
      // build URL
      String url = BriririxConnect.instance().serverBaseUrl() + entity.getEntityType() + "/" + entity.getEntityId();

      doJSONRequest(url, "DELETE", null, null, this, JSONReturnFormat.JSON);

    }

    @Override
    public String getDescription() {
      return "DeleteEntityRequestHandler";
    }

    @Override
    public void handleBinaryResult(NSData midata, HttpURLConnection urlconn) {
      // not used here
    }

    /**
     * Success is judged only by the absence of an error in doOnExecutionFinished, so any reply
     * body is dropped.
     */
    @Override
    public void handleJSONResult(JSONObject data, HttpURLConnection urlconn) {
      // not used here
    }

  }
}
