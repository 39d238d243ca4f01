package com.briririx.connect.utils.network;

import android.content.Context;
import android.os.AsyncTask;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.Base64;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.JSONUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * You can subclass this class to create a network request handler. 
 */
public abstract class NetworkRequestHandler
{
	public static final String NetworkRequestHandlerErrorUserInfoKey = "Error";
	public static NetworkRequestHandlerConnection connection;
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	static
	{
		// Runs when the class loads, so doJSONRequest works without setup. Registering another
		// connection replaces it for every handler, because the field is static.
		NetworkRequestHandler.registerNetworkRequestHandlerConnection(new DefaultNetworkRequestHandlerConnection());
	}
	
	/**
	 * Subclasses should implement this method to perform the actual work on a background Thread.
	 */
	public abstract void doWork();

	/**
	 * Subclasses should implement this method to return a String describing the request. 
	 */	
	public abstract String getDescription();
	
	/**
	 * Returns handler's delegate.
	 */
	public NetworkRequestHandlerDelegate getDelegate()
	{
		return mDelegate;
	}

	/**
	 * Sets handler's delegate.
	 */
	public void setDelegate(NetworkRequestHandlerDelegate delegate)
	{
		mDelegate = delegate;
	}

	protected NetworkRequestHandlerDelegate mDelegate;
	protected boolean mStartedAsynch = false;
	protected boolean mCanceled = false;
	protected int mResultStatus;
	protected Error mError = null;
	protected boolean mForceRun = false;

	/**
	 * Delegate that can be provided via setDelegate() for a NetworkRequestHandler, 
	 * providing hooks to be called back into for progress and when the handler's execution finishes.
	 */
	public interface NetworkRequestHandlerDelegate
	{
		/**
		 * Delegate method for progress updates of a NetworkRequestHandler.
		 */
		public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progress);

		/**
		 * Delegate method. This method will be called by a NetworkRequestHandler when its asynchronous execution finishes;
		 * the error is null if the execution succeeded.
		 */
		public void doOnExecutionFinished(NetworkRequestHandler handler, Error error);

		public abstract boolean equals(Object object);
		public abstract int hashCode();
	}

	/**
	 * AcceptFormat 
	 * Used in prepareURLRequest with or without a ContentFormat.
	 * JSON - Sets all Accept headers as application/json; charset=UTF-8
	 * XML - Sets all Accept headers as application/vnd.kompazz+xml; charset='UTF-8'; version=1.0
	 * XML is default and will be used if no AcceptFormat is set.
	 * If ContentFormat is not set when using JSON, ContentFormat will be set to JSON as well.
	 */
	public enum AcceptFormat
	{
		XML,
		JSON;
		public static AcceptFormat[] getAll()
		{
			return new AcceptFormat[] {XML, JSON};
		}
	}
	
	/**
	 * ContentFormat 
	 * Used in prepareURLRequest with or without a AcceptFormat.
	 * JSON - Sets all Content-Type headers as application/json; charset=UTF-8
	 * XML - Sets all Content-Type headers as application/vnd.kompazz+xml; charset='UTF-8'; version=1.0 and add xml header
	 * XML is default and will be used if no ContentFormat is set.
	 */
	public enum ContentFormat
	{
		XML,
		JSON;
		public static ContentFormat[] getAll()
		{
			return new ContentFormat[] {XML, JSON};
		}
	}
	
	/**
	 * JSONReturnFormat 
	 * Format in which doJSONRequest hands the response to the JSONResultHandler.
	 */
	public enum JSONReturnFormat
	{
		JSON,
		BINARY,
		STRING;
		public static JSONReturnFormat[] getAll()
		{
			return new JSONReturnFormat[] {JSON, BINARY, STRING};
		}
	}
	
	/**
	 * JSONResultHandler 
	 */
	public interface JSONResultHandler
	{
		public void handleJSONResult(JSONObject response, HttpURLConnection connection);
		public void handleBinaryResult(NSData data, HttpURLConnection conn);
	}
	
	/**
	 * NetworkRequestHandlerConnection 
	 */
	public interface NetworkRequestHandlerConnection
	{
		public void doJSONRequest(NetworkRequestHandler networkHandler, String endPoint, String method, String url,
				String etag, JSONResultHandler resultHandler, JSONReturnFormat returnFormat);
		HttpURLConnection getConnection(NetworkRequestHandler networkRequestHandler, String url, boolean doOutput);
		InputStream getInputStream(HttpURLConnection con) throws IOException;
	}

	/**
	 * Register network handler connection.
	 */
	public static void registerNetworkRequestHandlerConnection(
			NetworkRequestHandlerConnection networkhandler)
	{
        connection = networkhandler;
    }		
	/*
	 * Default connection, based on HttpURLConnection.
	 */
	public static class DefaultNetworkRequestHandlerConnection implements NetworkRequestHandler.NetworkRequestHandlerConnection
	{
		public void doJSONRequest(NetworkRequestHandler handler,
				String endPoint, String method, String url, String etag,
				JSONResultHandler resultHandler, JSONReturnFormat returnFormat)
		{
			boolean doOutput = url != null;
			HttpURLConnection con = null;
			final int BUFFER_SIZE = 1024;		
			InputStream is = null;
							
			try
			{
				con = handler.getConnection(endPoint, doOutput);
				con.setRequestMethod(method);
				String requestFormat = handler.prepareURLRequest(con, AcceptFormat.JSON, ContentFormat.JSON);
				
				if (url != null)
				{
					// The body is inserted into the template from prepareURLRequest. For POST and
					// PUT that template is "{0}", or the XML header plus "{0}". For any other
					// method it is empty, so the formatted body is empty.
					String requestString = MessageFormat.format(requestFormat, url);
					byte[] requestBytes = requestString.getBytes(java.nio.charset.StandardCharsets.UTF_8);					
					if (method.equalsIgnoreCase("PUT"))
					{
						if (etag != null)
						{
							// The ETag is sent quoted and only on PUT with a body. For example,
							// abc becomes If-Match: "abc".
							con.setRequestProperty("If-Match", "\"" + etag + "\"");
						}
					}
					// The length is a byte count taken after UTF-8 encoding, not a char count ("é"
					// is 2 bytes). It must be set before getOutputStream.
					con.setFixedLengthStreamingMode(requestBytes.length);	
					OutputStream out = null;
					try
					{
						out = con.getOutputStream();
						out.write(requestBytes);
					}
					finally
					{
						try
						{
							if (out != null)
							{
								out.close();
							}
						}
						catch (IOException e)
						{
							/* NOOP */
						}
					}
				}
				
				handler.mResultStatus = con.getResponseCode();
				is = getInputStream(con);
				if (!handler.handleResponseStatusCode(handler.mResultStatus))
				{
					// A null format is treated as JSON. STRING matches no branch, so the result
					// handler gets no call for it.
					if (returnFormat == null || returnFormat == JSONReturnFormat.JSON)
					{
						JSONObject jsonObject = null;
						try
						{
							jsonObject = JSONUtil.getJSONFromInputStream(is);
							resultHandler.handleJSONResult(jsonObject, con);
						}
						catch (JSONException e)
						{
							// An unparseable body is passed on as a null object rather than
							// recorded as an error.
							resultHandler.handleJSONResult(null, con);
						}
					}
					else if (returnFormat == JSONReturnFormat.BINARY)
					{
						NSData data = new NSData(is, BUFFER_SIZE);
						resultHandler.handleBinaryResult(data, con);
					}
				}
				else
				{
					handler.handleError(is, handler.mResultStatus);
				}
			}
			catch (IOException e)
			{
				// If the failure happens before getResponseCode, mResultStatus keeps its earlier
				// value, which is 0 for a new handler.
				handler.handleError(con.getErrorStream(), handler.mResultStatus);
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e) { /* NOOP */}
				}
				if (con != null)
				{
		            con.disconnect();
				}
			}				
		}
		/**
		 * Retrieves a connection with additional settings based on type of request URLs.
		 */
		public HttpURLConnection getConnection(NetworkRequestHandler networkRequestHandler, String requestURL, boolean requestHasBodyData)
		{
			String url;
			// URLs containing "/_ah/" are used exactly as given, with no clientversion or locale
			// parameters.
			if(!requestURL.contains("/_ah/"))
			{
				url = networkRequestHandler.addCommonParametersToUrl(requestURL);
			}
			
			else
			{
				url = requestURL;
			}
			try
			{
				URL serverURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection)serverURL.openConnection();
				// Fixed timeouts: 20 s to connect and 60 s per read. They are not taken from
				// ConnectionSettings.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(60000);
				conn.setDoOutput(requestHasBodyData);
				return conn;
			}
			catch (IOException e)
			{
				// Wraps a malformed URL or open failure as unchecked, so the IOException catch in
				// doJSONRequest does not handle it.
				throw new RuntimeException(e);
			}		
		}
		/**
		 * Retrieves the input stream from a connection, unzipping it if it is gzip encoded.
		 */
		public InputStream getInputStream(HttpURLConnection con) throws IOException
		{
			// Only the exact value "gzip" is unwrapped. prepareURLRequest asks for gzip only on
			// GET.
			if(con.getHeaderField("Content-Encoding") != null && con.getHeaderField("Content-Encoding").equals("gzip"))
			{
				return new GZIPInputStream(con.getInputStream());
			}
			else
			{
				return con.getInputStream();
			}
		}
	}	

	// constructors
	public NetworkRequestHandler(NetworkRequestHandlerDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	/**
	 * Creates a handler that, when forceRun is true, is started even if the network is currently unavailable.
	 */
	public NetworkRequestHandler(NetworkRequestHandlerDelegate delegate, boolean forceRun)
	{
		mDelegate = delegate;
		mForceRun = forceRun;
	}
	
	public static void finishRequest(NetworkRequestHandler networkRequest)
	{
		networkRequest.finish();
	}
	
	/**
	 * Non-null only while a background task is attached, so publishProgress does nothing outside a
	 * running async execution.
	 */
	private BackgroundTask mAsyncTask;
	
	public class BackgroundTask extends AsyncTask<Void, Float, Void>
	{	
		public Void doInBackground(Void... v)
		{
			return runInBackground(v);
		}
		public Void runInBackground(Void... v)
		{
			doWork();
			return null;
		}

		public void publishProgressValues(Float... progress)
		{
			publishProgress(progress);
		}
		
		public void onProgressUpdate(Float... progress)
		{
			doOnProgressUpdate(progress);
		}
		
        public void onPostExecute(Void v)
        {          
        	// Runs on the main thread after doWork returns, so the delegate and notifications are
        	// delivered there.
        	finishRequest(NetworkRequestHandler.this);
        }
	}
	
	/**
	 * You can override this method to get progress callbacks. These will be triggered 
	 * by the NetworkRequestHandler when you call the publishProgress() method on the background Thread.
	 */
	public void doOnProgressUpdate(Float... progress)
	{
	}
	
	/** 
	 * Convenience wrapper method to allow long running network requests to publish their progress. This should only be called on a background thread.
	 */
	public void publishProgress(Float... progress)
	{
		if (mAsyncTask != null)
		{
			mAsyncTask.publishProgressValues(progress);
		}
	}
	
	public void asyncExecute()
	{
		// Once started, further calls do nothing. A handler that was queued or rescheduled keeps
		// mStartedAsynch false, so it can be started again later.
		if (!mStartedAsynch)
		{
			// Without forceRun and with no network, the handler waits in PendingRequestQueue until
			// a network status change starts it.
			if(!mForceRun && !NetworkStatus.instance().networkAvailable())
			{
				PendingRequestQueue.getInstance().enqueue(this);
				return;
			}
	        setAsyncTask(new BackgroundTask());
	        try
	        {
	        	// Uses the shared pool so handlers run in parallel. When the pool refuses the
	        	// task, the handler is handed to NetworkRequestQueue at low priority and the task
	        	// reference is dropped.
	        	mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
	        }
	        catch (RejectedExecutionException ex)
	        {
	        	clearAsyncTask();
	        	NetworkRequestQueue.instance().scheduleRequestHandler(this, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_LOW);
	        	return;
	        }
	        // Set only after the task was accepted, so a rejected handler can be executed again.
	        mStartedAsynch = true;
			if (!mCanceled)
			{
				NSNotificationCenter.defaultCenter().postNotification("NetworkRequestHandlerStarted", this);
			}			
		}
	}

	// Holds handlers started while the network was unavailable until it becomes available again
	public static class PendingRequestQueue
	{
		public final ArrayList<NetworkRequestHandler> pending = new ArrayList<>();
		public static PendingRequestQueue instance;

		public PendingRequestQueue()
		{
			// The observer is bound by method name, so renaming
			// handleNetworkStatusChangedNotification silently stops queued handlers from ever
			// starting. Every instance subscribes, so create instances only through getInstance.
			NSNotificationCenter.defaultCenter().addObserver(
					this,
					new NSSelector("handleNetworkStatusChangedNotification",
					new Class[]{NSNotification.class}),
					"NetworkStatusChangedNotification",
					null);
		}

		public static synchronized PendingRequestQueue getInstance()
		{
			if(instance == null)
			{
				instance = new PendingRequestQueue();
			}
			return instance;
		}
		
		public synchronized void enqueue(NetworkRequestHandler networkRequest)
		{
			pending.add(networkRequest);
		}
		
		/**
		 * Starts the queued handlers in the order they were enqueued, then empties the list.
		 * Nothing happens while the network is still unavailable.
		 */
		public synchronized void handleNetworkStatusChangedNotification(NSNotification notification)
		{
			if (NetworkStatus.instance().networkAvailable())
			{
				HLog.i(getClass().getName(), "Network available, starting queued handlers: "
						+ pending.size());
				for (NetworkRequestHandler handler : pending)
				{
					handler.asyncExecute();
				}
				pending.clear();
			}
		}
	}

	public final void setAsyncTask(BackgroundTask task)
	{
		mAsyncTask = task;
	}
	
	public final void clearAsyncTask()
	{
		mAsyncTask = null;
	}
	
	/**
	 * The task is cleared first, so late publishProgress calls are ignored. The delegate is called
	 * before the notification. On error, the notification's user info carries the Error under the
	 * "Error" key.
	 */
	public final void finish()
	{
		clearAsyncTask();
		if (mDelegate != null)
		{
			mDelegate.doOnExecutionFinished(this, mError);
		}
		if (mError == null)
		{
			NSNotificationCenter.defaultCenter().postNotification("NetworkRequestHandlerFinishedNotification", this);
		}
		else
		{
			HashMap<String, Error> errorUserInfo = new HashMap<>();
			errorUserInfo.put(NetworkRequestHandlerErrorUserInfoKey, mError);
			NSNotificationCenter.defaultCenter().postNotification("NetworkRequestHandlerErrorNotification", this, errorUserInfo);
		}
	}

	/**
	 * Runs doWork on the calling thread and rethrows any recorded error as BriririxConnectException.
	 * This is not allowed once the handler was started asynchronously.
	 */
	public void execute() throws BriririxConnectException
	{
		if (mStartedAsynch)
		{
			throw new IllegalStateException("Already stared asynchronously");
		}
		
		doWork();
		if(mError != null)
		{
		    throw new BriririxConnectException(mError);
		}
	}
	
	/**
	 * Only sets a flag; doWork has to check canceled() itself. It has no effect before an async
	 * start.
	 */
	public void cancel()
	{
		if (mStartedAsynch)
		{
			mCanceled = true;
			NSNotificationCenter.defaultCenter().postNotification("NetworkRequestHandlerCanceledNotification", this);
		}
	}
	
	public boolean canceled()
	{
		return mCanceled;
	}
	
	public void setError(Error error)
	{
		mError = error;
	}
	
	public void setForceRun(boolean forceRun)
	{
		mForceRun = forceRun;
	}
	
	public void doJSONRequest(String endPoint, String method, String url,
			String etag, JSONResultHandler resultHandler, JSONReturnFormat returnFormat)
	{
		this.connection.doJSONRequest(this, endPoint, method, url, etag, resultHandler, returnFormat);
	}
	
	public HttpURLConnection getConnection(String url, boolean doOutput)
	{
		return connection.getConnection(this, url, doOutput);
	}
	
	public InputStream getInputStream(HttpURLConnection con) throws IOException
	{
		return connection.getInputStream(con);
	}
	
	/**
	 * Appends the client version and locale parameters unless the URL already contains them.
	 */
	public String addCommonParametersToUrl(String url)
	{
		// This is a substring test, so "clientversion=" anywhere in the URL skips the step.
		// Example: "/items" becomes "/items?clientversion=android_1.2&locale=en_US".
		if (!url.contains("clientversion="))
		{
			String prefix = !url.contains("?") ? url.concat("?") : url.concat("&");
			Context appContext = BriririxConnect.instance().getAppContext();
			String appVersion;
			if (appContext != null)
			{
				appVersion = BriririxConnect.instance().getAppVersion(appContext);
			}
			else
			{
				appVersion = null;
			}
			url = prefix + "clientversion=" + (appVersion == null ? "android_unknownversion" : "android_".concat(appVersion));
		}
		if (!url.contains("locale="))
		{
			return (!url.contains("?") ? url.concat("?") : url.concat("&")) + "locale=" + ConnectionSettings.LOCALE;
		}
		return url;
	}
	
	/**
	 * The builder should hold only the query part. From empty, adding "a=1" then "b=2" gives
	 * "?a=1&b=2".
	 */
	public void addParameterToURL(String parameter, StringBuilder url)
	{
		if (url.length() > 0)
		{
			url.append("&");
		}
		else
		{
			url.append("?");
		}
		url.append(parameter);
	}
	
	public String prepareURLRequest (HttpRequestBase request)
	{
		return prepareURLRequest(request, AcceptFormat.XML, ContentFormat.XML);
	}
	
	public String prepareURLRequest (HttpRequestBase request,  AcceptFormat acceptFormat)
	{
		// JSON accept implies a JSON body. Null or XML accept implies an XML body.
		return prepareURLRequest(request, acceptFormat, ((acceptFormat == null || acceptFormat == AcceptFormat.XML) ? ContentFormat.XML : ContentFormat.JSON));
	}	
	
	public String prepareURLRequest(HttpRequestBase request, AcceptFormat acceptFormat, ContentFormat contentFormat)
	{	
		StringBuilder requestFormat = new StringBuilder();

		if (acceptFormat != null && acceptFormat != AcceptFormat.XML)
		{
			request.setHeader("Accept", "application/json; charset=UTF-8");
		}
		else
		{
			request.setHeader("Accept", "application/vnd.kompazz+xml; charset='UTF-8'; version=1.0");
		}
		
		// Compared ignoring case here. The HttpURLConnection overload compares exactly, relying on
		// its upper-case method names.
		if (request.getMethod().equalsIgnoreCase("GET"))
		{
			request.setHeader("Accept-Encoding", "gzip");
			request.setHeader("User-Agent", "gzip");
		}

		if (request.getMethod().equalsIgnoreCase("POST") || request.getMethod().equalsIgnoreCase("PUT"))
		{
			if (contentFormat != null && contentFormat != ContentFormat.XML)
			{
				request.setHeader("Content-Type", "application/json; charset=UTF-8");
			}
			else
			{
				request.setHeader("Content-Type", "application/vnd.kompazz+xml; charset='UTF-8'; version=1.0");
				requestFormat.append(XML_HEADER);
			}

			// The returned template is filled with MessageFormat by the caller. It is empty unless
			// the method carries a body.
			requestFormat.append("{0}");
		}

		addCredentials(request);

		String application = getApplication();
		if (application != null)
		{
			request.setHeader("X-Briririx-Application", application);
		}
		
		return requestFormat.toString();
	}
	
	public void addCredentials(HttpRequestBase request)
	{
		User signedInUser = SecurityManager.defaultSecurityManager().getUser();
		// The app key and secret take precedence. Otherwise an authorized user, or a forced
		// request, sends Basic credentials. The override email and password are used only when
		// both are non-null. The appkey and appsecret headers are always added.
		if (signInWithAppKeyUser())
		{
			// Encoded as ISO-8859-1, so characters outside that set become '?' before Base64.
			request.setHeader("Authorization", "Basic " + Base64.encodeBytes((BriririxConnect.instance().getAppKey() + ":" + BriririxConnect.instance().getAppSecret()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
		}
		else if ((signedInUser != null && signedInUser.isAuthorized()) || forceAddCredentialsToRequest() == true)
		{
			String email = credentialsOverrideEmail();
			String password = credentialsOverridePassword();
			if (email == null || password == null)
			{
				email = signedInUser.getEmail();
				password = signedInUser.getPassword();
			}
			
			request.setHeader("Authorization", "Basic " + Base64.encodeBytes((email + ":" + password).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1))); 
		}
		
        request.setHeader("appkey", BriririxConnect.instance().getAppKey());
        request.setHeader("appsecret", BriririxConnect.instance().getAppSecret());
	}
	
	public String prepareURLRequest (HttpURLConnection con)
	{
		return prepareURLRequest(con, AcceptFormat.XML, ContentFormat.XML);
	}
	
	public String prepareURLRequest (HttpURLConnection con,  AcceptFormat acceptFormat)
	{
		return prepareURLRequest(con, acceptFormat, ((acceptFormat == null || acceptFormat == AcceptFormat.XML) ? ContentFormat.XML : ContentFormat.JSON));
	}	
	
	public String prepareURLRequest(HttpURLConnection connection, AcceptFormat acceptFormat, ContentFormat contentFormat)
	{
		StringBuilder requestFormat = new StringBuilder();

		if (acceptFormat != null && acceptFormat != AcceptFormat.XML)
		{
			connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
		}
		else
		{
			connection.setRequestProperty("Accept", "application/vnd.kompazz+xml; charset='UTF-8'; version=1.0");
		}

		final String requestMethod = connection.getRequestMethod();
		if (requestMethod.equals("GET"))
		{
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "gzip");
		}

		if (requestMethod.equals("POST") || requestMethod.equals("PUT"))
		{
			if (contentFormat != null && contentFormat != ContentFormat.XML)
			{
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			}
			else
			{
				connection.setRequestProperty("Content-Type", "application/vnd.kompazz+xml; charset='UTF-8'; version=1.0");
				requestFormat.append(XML_HEADER);
			}

			requestFormat.append("{0}");
		}

		addCredentials(connection);

		String application = getApplication();
		if (application != null)
		{
			connection.setRequestProperty("X-Briririx-Application", application);
		}
		
		return requestFormat.toString();
	}
	
	public void addCredentials(HttpURLConnection connection)
	{
		User signedInUser = SecurityManager.defaultSecurityManager().getUser();
		if (signInWithAppKeyUser())
		{
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((BriririxConnect.instance().getAppKey() + ":" + BriririxConnect.instance().getAppSecret()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
		}
		else if ((signedInUser != null && signedInUser.isAuthorized()) || forceAddCredentialsToRequest() == true)
		{
			String email = credentialsOverrideEmail();
			String password = credentialsOverridePassword();
			if (email == null || password == null)
			{
				email = signedInUser.getEmail();
				password = signedInUser.getPassword();
			}
			
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((email + ":" + password).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
		}
		
        connection.setRequestProperty("appkey", BriririxConnect.instance().getAppKey());
        connection.setRequestProperty("appsecret", BriririxConnect.instance().getAppSecret());
	}
	
	/**
	 * Override this method to send an X-Briririx-Application header with the request.
	 */
	public String getApplication()
	{
		return null;
	}
	
	/** 
	 * Returns true if the status code should be handled as an error.
	 * @param resultStatus
	 * The HTTP status code of the response
	 */
	public boolean handleResponseStatusCode(int resultStatus)
	{
	    // Everything below 400, including 3xx, is treated as success. Subclasses can override this
	    // to widen or narrow it.
	    if (resultStatus < 400)
	    {
	        return false;
	    }
	    return true;
	}
	
	public void handleError(InputStream response, int resultCode)
	{
		// The first error recorded wins. An error parsed from the server body is preferred over
		// the status-code mapping.
		if (mError == null)
		{
			List<Error> errors = ErrorManager.briririxServerErrorsFromXMLData(response);
			
			if (errors != null && errors.size() > 0 )
			{
				mError = errors.get(0);
			}
			
			
			if (mError == null)
			{
				 /* Unauthorized */
				
			    if (resultCode == 401)
			    {
			    	// A 401 also refreshes the signed-in user, besides recording the error.
			    	mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_AUTHENTICATION_FAILED);
			        SecurityManager.defaultSecurityManager().refreshSignedInUser();
			    }
			    
			    /* Forbidden */
			    else if (resultCode == 403)
			    {
			        mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_NOT_ALLOWED);
			    }
			    
			    /* Not found */
			    else if (resultCode == 404)
			    {
			    	mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_OBJECT_NOT_FOUND);
			    }
			    
			    /* Precondition Failed */
			    else if (resultCode == 412)
			    {
			    	mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_CONFLICT);
			    }
			    			    
			    /* Something bad happened */
			    else
			    {
			    	mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
			    }

			}
		}
	}
	
	// Signing In Can Be Performed With The App Key & Secret
	// Subclasses That Override And Return True Will Be Using
	// The Application's Key And Secret To Authenticate Instead
	// Of Signing In As A User
	
	public boolean signInWithAppKeyUser()
	{
		return false;
	}
	// Subclasses That Return True Send User Credentials Even
	// When No Authorized User Is Signed In
	
	public boolean forceAddCredentialsToRequest()
	{
		return false;
	}
	// Subclasses That Want To Override The Email Or Password
	// Should Override These Methods
	
	
	public String credentialsOverrideEmail()
	{
		return null;
	}
	
	public String credentialsOverridePassword()
	{
		return null;
	}
}
