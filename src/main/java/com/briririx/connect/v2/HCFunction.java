/*
 * Runs a named server function and hands its raw bytes to a callback. executeFunctionWithName
 * wraps the caller's FunctionDelegate in a NetworkRequestHandlerDelegate, builds an
 * ExecuteFunctionRequestHandler and schedules it on the shared NetworkRequestQueue at the given
 * priority, or at normal priority. When the queue runs doWork, the parameters are posted as a JSON
 * object and the reply is taken in binary form through handleBinaryResult. On completion the
 * adapter calls either functionExecutionError or functionExecutionSuccessful with those bytes.
 */
package com.briririx.connect.v2;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.wotonomy.foundation.NSData;

import org.json.JSONObject;

public class HCFunction {

  public interface FunctionDelegate {

    public void functionExecutionSuccessful(String functionName, byte[] result);

    public void functionExecutionError(Error error);

  }

  public static class ExecuteFunctionRequestHandler extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler {

    public final String functionName;
    /**
     * Each entry becomes a string member of the JSON body; for example, a mapped to 1 is sent as
     * {"a":"1"}.
     */
    public final HashMap<String, String> parameters;

    public NSData result;

    public ExecuteFunctionRequestHandler(String functionName, HashMap<String, String> parameters, NetworkRequestHandlerDelegate delegate) {
      super(delegate);
      this.functionName = functionName;
      this.parameters = parameters;
    }

    @Override
    public void doWork() {

      // The URL is the server URL, then functions/execute/, then the name; for example, the name
      // resize ends the URL with functions/execute/resize.
      StringBuilder builder = new StringBuilder();
      ServerUrlUtils.appendServerUrl(builder, "functions/execute/");
      builder.append(functionName);
      String url = builder.toString();

      JSONObject data = new JSONObject(parameters);

      try {
        // Asking for BINARY routes the reply to handleBinaryResult, which is why handleJSONResult
        // is empty. Exceptions are only printed; this method sets no error for them.
        doJSONRequest(url, "POST", data.toString(), null, this, JSONReturnFormat.BINARY);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    public String getFunctionName() {
      return functionName;
    }

    @Override
    public String getDescription() {
      return "ExecuteFunctionRequestHandler:fname=" + functionName;
    }

    public Map<String, String> getParameters() {
      return parameters;
    }

    @Override
    public void handleJSONResult(JSONObject result, HttpURLConnection connection) {}

    @Override
    public void handleBinaryResult(NSData result, HttpURLConnection connection) {
      this.result = result;
    }

    /**
     * Returns the raw bytes of the function result, or null if none was received.
     */
    public byte[] getResultBytes() {
      // Null when no binary reply arrived; the success callback passes that null on unchanged.
      if (result != null) {
        return result.bytes();
      }
      return null;
    }

  }

  public static void executeFunctionWithName(final String functionName, HashMap<String, String> parameters, final FunctionDelegate delegate) {
    executeFunctionWithName(functionName, parameters, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL, delegate);
  }

  public static void executeFunctionWithName(final String functionName, HashMap<String, String> parameters, NetworkRequestQueue.NetworkRequestPriority priority, final FunctionDelegate delegate) {

    ExecuteFunctionRequestHandler executeFunctionRequestHandler = new ExecuteFunctionRequestHandler(functionName, parameters, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {

      @Override
      public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error errorIfAny) {

        if (errorIfAny != null) {
          delegate.functionExecutionError(errorIfAny);
        } else {
          // The cast holds because this delegate is attached only to the handler created in this
          // method.
          ExecuteFunctionRequestHandler handler = (ExecuteFunctionRequestHandler) networkRequestHandler;
          delegate.functionExecutionSuccessful(functionName, handler.getResultBytes());
        }
      }
      @Override
      public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... progress) {}
    });

    NetworkRequestQueue.instance().scheduleRequestHandler(executeFunctionRequestHandler, priority);
  }

}
